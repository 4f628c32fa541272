package com.welrorel.transport;

import android.util.Log;

import com.welrorel.setting.Preferences;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;

/**
 * Send thread for client\server transport.
 * 
 */
public class TransportSenderThread extends Thread
{
    private static final String TAG = "TcpConnectionSenderThread";
    private static final boolean DEBUG = true;

    private DataOutputStream mDataOutputStream;
    private TransportSenderListener mTransportSenderListener;
    private boolean mIsThreadRunToCompletion = false;

    public interface TransportSenderListener
    {
        void onSocketClosed();
    }

    public TransportSenderThread(TransportSenderListener transportSenderListener)
    {
        mTransportSenderListener = transportSenderListener;
    }

    /**
     * Send a request message to server.
     * 
     * @param msg
     *            The request message need to send to server.
     * @return True on success, false otherwise.
     */
    public static boolean sendRequest(byte[] msg) throws InterruptedException
    {
        boolean status = false;

        // When not connected, nothing is queued and false is returned.
        if (Preferences.getConnectionStatus())
        {

            // The copy lets callers reuse their array right after the call.
            byte[] msgCopy = new byte[msg.length];
            System.arraycopy(msg, 0, msgCopy, 0, msg.length);
            // Does not block; returns false when the queue already holds 200 messages.
            status = OutgoingMessageQueue.offer(msgCopy);
        }

        return status;
    }

    /**
     * Send message to server.
     * 
     * @return The message type.
     */
    public byte sendMessage() throws SocketException, IOException
    {
        byte status = 0;
        // Polls every 100 ms. If the sleep is interrupted, 0 is returned and nothing is sent.
        while (OutgoingMessageQueue.isEmpty())
        {
            try
            {
                sleep(100);
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, e.getMessage());
                return status;
            }
        }
        byte[] msg = OutgoingMessageQueue.take();
        this.mDataOutputStream.write(msg);
        this.mDataOutputStream.flush();
        // An empty array throws ArrayIndexOutOfBoundsException here, after it was written.
        Log.i(TAG, "Send a msg to server. It is " + String.valueOf(msg[0]));

        status = msg[0];

        return status;
    }

    @Override
    public void run()
    {

        // The stream is read once. A later reconnect creates new streams that this thread never
        // uses.
        this.mDataOutputStream = TcpConnectionManager.getInstance().getTcpConnection().getDataOutputStream();
        if (null == this.mDataOutputStream)
        {
            Log.e(TAG, "DataOutputStream is null.");
            mIsThreadRunToCompletion = true;
        }
        else
        {
            try
            {
                while (true)
                {
                    sendMessage();
                }

            }
            catch (SocketException e)
            {
                // SocketException is a subclass of IOException, so it must be caught first. Only
                // this case notifies the listener.
                this.mTransportSenderListener.onSocketClosed();
                mIsThreadRunToCompletion = true;
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage());
                mIsThreadRunToCompletion = true;
            }
        }
    }

    /**
     * Test whether this thread run to complete or not
     * 
     * @return if this thread run run to complete, return true, else return
     *         false
     */
    public boolean isThreadRunToCompletion()
    {
        return mIsThreadRunToCompletion;
    }
}
