package com.welrorel.transport;

import android.util.Log;

import com.illposed.osc.OSCMessage;
import com.welrorel.common.PresentationStatus;
import com.welrorel.message.KeyboardMessage;
import com.welrorel.message.MouseMessage;
import com.welrorel.message.OutgoingMessageConstants;
import com.welrorel.message.PasswordMessage;
import com.welrorel.message.SetPointerMessage;

/**
 * A class that encapsulates the sending of commands to the server.
 * 
 */
public class RemoteCommander
{
    private static final String TAG = "RemoteCommander";
    private static final boolean DEBUG = true;

    /**
     * Held by every send below, so a command and its follow-up requests enter the queue with no
     * other message from this class in between.
     */
    private static Object mAccessLock = new Object();

    public static void send(OSCMessage msg)
    {

    }

    public static void end()
    {
        // Does nothing if the manager never created a connection.
        TcpConnectionManager.getInstance().closeTcpConnection();
    }

    /**
     * Send a presentation option message.
     * 
     * @param msg
     *            The command you send to computer to command presentation.
     * @return A boolean value of the status of sending, true on success, false
     *         otherwise.
     */
    public static boolean sendPresentationMessage(byte msg)
    {
        boolean ret = false;

        // Only codes 0 to 23 are accepted. Anything else returns false and changes no state.
        if (msg < 0 || msg > 23) {
            return ret;
        }

        synchronized (mAccessLock) {

            // This is recorded before sending, so it changes even when the send fails.
            PresentationStatus.mLastServiceOption = msg;
            // sendRequest queues a copy, so this one-byte buffer can be overwritten for the
            // follow-up requests.
            byte[] bytes = new byte[1];
            bytes[0] = msg;
            boolean isSuccess;
            try {
                // true only means the byte was queued, not that it reached the server.
                isSuccess = TransportSenderThread.sendRequest(bytes);
            }
            catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
                return ret;
            }

            if (!isSuccess) {
                return ret;
            }

            switch (msg)
            {
                case OutgoingMessageConstants.SHOW_FROM_FIRST_SLIDE:
                case OutgoingMessageConstants.SHOW_FROM_CURRENT_SLIDE:
                case OutgoingMessageConstants.FIRST_SLIDE:
                case OutgoingMessageConstants.LAST_SLIDE:
                case OutgoingMessageConstants.PREVIOUS_SLIDE:
                case OutgoingMessageConstants.NEXT_SLIDE:
                case OutgoingMessageConstants.SPECIFIC_SLIDE:
                    // Slide changes also request the slide image and the note
                    try
                    {
                        // The note is requested only if the image request was queued. ret becomes
                        // true only when both were queued.
                        bytes[0] = OutgoingMessageConstants.GET_SLIDE_IMAGE;
                        if (TransportSenderThread.sendRequest(bytes))
                        {
                            bytes[0] = OutgoingMessageConstants.GET_SLIDE_NOTE;
                            if (TransportSenderThread.sendRequest(bytes))
                            {
                                ret = true;
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        // Reports success, since the command itself was already queued before the
                        // interrupt.
                        ret = true;
                    }
                    break;

                default:
                    // Other commands succeed once the command byte is queued.
                    ret = true;
                    break;
            }

        }
        return ret;
    }

    public static boolean showFromFirstSlide()
    {
        return false;
    }

    public static boolean showFromCurrentSlide()
    {
        boolean ret = sendPresentationMessage(OutgoingMessageConstants.SHOW_FROM_CURRENT_SLIDE);
        // Presentation state changes only on success. For slide commands that includes both
        // follow-ups.
        if(ret)
        {
            PresentationStatus.mSlideState = PresentationStatus.SLIDE_SHOW_STARTED;
        }
        
        return ret;
    }

    public static boolean escapeSlideShow()
    {
        boolean ret = sendPresentationMessage(OutgoingMessageConstants.ESCAPE_SHOW);
        if(ret)
        {
            PresentationStatus.mSlideState = PresentationStatus.SLIDE_SHOW_NOT_START;
        }
        return ret;
    }

    public static boolean showFirstSlide()
    {
        return false;
    }

    public static boolean showLastSlide()
    {
        return false;
    }

    public static boolean showPreviousSlide()
    {
        return sendPresentationMessage(OutgoingMessageConstants.PREVIOUS_SLIDE);
    }

    public static boolean showNextSlide()
    {
        return sendPresentationMessage(OutgoingMessageConstants.NEXT_SLIDE);
    }

    public static boolean showSpecificSlide()
    {
        return false;
    }

    public static boolean getSlideImage()
    {
        return false;
    }

    public static boolean getSlideNote()
    {
        return false;
    }

    public static boolean redSpotOn()
    {
        boolean ret = sendPresentationMessage(OutgoingMessageConstants.RED_SPOT_ON);
        if(ret)
        {
            PresentationStatus.mRedSpotState = PresentationStatus.RED_SPOT_ON;
        }
        return ret;
    }

    public static boolean redSpotOff()
    {
        boolean ret = sendPresentationMessage(OutgoingMessageConstants.RED_SPOT_OFF);
        if(ret)
        {
            PresentationStatus.mRedSpotState = PresentationStatus.RED_SPOT_OFF;
        }
        return ret;
    }

    public static boolean blackScreen()
    {
        boolean ret = false;

        synchronized (mAccessLock)
        {
            // This goes out as a keyboard message rather than a command code, so it skips the 0 to
            // 23 check and the follow-up requests.
            KeyboardMessage msg = new KeyboardMessage(KeyboardMessage.KEY_B, (byte) 0, (byte) 0);
            byte[] sendBuf = msg.writeToBytes();
            
            // If writeToBytes gives null, nothing is sent and false is returned.
            if(null != sendBuf) {
            	
                try
                {
                    ret = TransportSenderThread.sendRequest(sendBuf);
                }
                catch (InterruptedException e)
                {
                    Log.d(TAG, e.getMessage());
                }
            	
            }
            
            return ret;
        }
    }

    public static boolean sendPasswordMessage(PasswordMessage msg)
    {
        boolean ret = false;

        synchronized (mAccessLock)
        {
            // msg must not be null, or this throws NullPointerException while holding the lock.
            byte[] sendBuf = msg.writeToBytes();
            if (null != sendBuf)
            {
                try
                {
                    ret = TransportSenderThread.sendRequest(sendBuf);
                }
                catch (InterruptedException e)
                {
                    Log.d(TAG, e.getMessage());
                }
            }
            return ret;
        }
    }

    public static boolean sendMouseMessage(MouseMessage msg)
    {
        boolean ret = false;
        synchronized (mAccessLock)
        {
            byte[] sendBuf = msg.writeToBytes();
            if(null != sendBuf) {
                
                try
                {
                    ret = TransportSenderThread.sendRequest(sendBuf);
                }
                catch (InterruptedException e)
                {
                    Log.d(TAG, e.getMessage());
                }
            }
            return ret;
        }
    }

    public static void sendKeyboardMessage(KeyboardMessage msg)
    {
    }
    
    public static boolean sendSetPointerMessage(SetPointerMessage msg) {
        
        boolean ret = false;
        synchronized (mAccessLock)
        {
            byte[] sendBuf = msg.writeToBytes();
            if(null != sendBuf) {
                
                try
                {
                    ret = TransportSenderThread.sendRequest(sendBuf);
                }
                catch (InterruptedException e)
                {
                    Log.d(TAG, e.getMessage());
                }
            }
            return ret;
        }
    }

}
