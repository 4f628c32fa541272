package com.welrorel.transport;

import android.util.Log;

import com.welrorel.common.NetworkConstants;
import com.welrorel.message.IncomingMessageConstants;
import com.welrorel.util.ByteIntStringUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;

/**
 * 
 * A thread to handle incoming data from server in TCP connection.
 *
 */
public class TcpConnectionReceiverThread extends Thread
{
  private static final String TAG = "TcpConnectionReceiverThread";
  private static final boolean DEBUG = true;

  private DataInputStream mDataInputStream;

  private int mMsgHeaderSize = 0;
  private byte mMsgTypeHandlingNow = 0;
  private int mMsgPayloadSize = 0;
  private int mMsgPayloadSizeInTotal = 0;

  private ServerConnectionListener mServerConnectionListener;
  byte[] mReceiveBuffer;
  /**
   * One row per buffer-length chunk, reused for every message. The listener must copy what it
   * keeps before returning, since the next message overwrites the rows.
   */
  byte[][]  mBytesTwoArray;
  
  public interface ServerConnectionListener
  {
    void onServerResponse(byte msgType, int firstDimensionSize, int payloadLength, byte[][] payload);
    int onServerNotResponse();
  }

  public TcpConnectionReceiverThread(ServerConnectionListener serverConnectionListener)
  {
    mServerConnectionListener = serverConnectionListener;
    mReceiveBuffer = new byte[NetworkConstants.RECEIVING_BUFFER_LENGTH];
    mBytesTwoArray = new byte [NetworkConstants.RECEIVING_IMAGE_KILO_BYTE_SIZE][NetworkConstants.RECEIVING_BUFFER_LENGTH];
  }

 
  public void run()
  {
    try
    {
      // The manager must already hold a connection; this loop only waits for its input stream.
      mDataInputStream = TcpConnectionManager.getInstance().getTcpConnection().getDataInputStream();
      while(null == mDataInputStream)
      {
        try
        {
          Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        mDataInputStream = TcpConnectionManager.getInstance().getTcpConnection().getDataInputStream();
      }
      // Ends only through an exception.
      while (true)
      {
        receiveMessage();
      }
    }
    catch (CharacterCodingException e)
    {
      e.printStackTrace();
      TcpConnectionManager.getInstance().closeTcpConnection();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      TcpConnectionManager.getInstance().closeTcpConnection();
    }
    // Also runs after either catch, so close is called twice. The second call does nothing because
    // the socket is already closed.
    TcpConnectionManager.getInstance().closeTcpConnection();
  }
  

  
  /**
   * Receive data came from server.
   * 
   * @throws CharacterCodingException
   * @throws IOException
   */
  private void receiveMessage() throws IOException
  {
    // A one-byte read blocks until a byte arrives or returns -1 when the stream ends.
    mMsgHeaderSize = mDataInputStream.read(mReceiveBuffer, 0, 1); // Wait for input: the type byte alone.
    if (mMsgHeaderSize < 0)
    {
      throw new EOFException("Server closed the connection.");
    }
         
    if (0 < mMsgHeaderSize)
    {
      mMsgTypeHandlingNow = mReceiveBuffer[0];
 

      // For a type outside this range no length or payload is read. The following bytes are then
      // read as new type bytes.
      if(mMsgTypeHandlingNow >= 0 && mMsgTypeHandlingNow < IncomingMessageConstants.MAX_MSG_TYPE )
      {

        byte[] bytesPayloadLength = new byte[NetworkConstants.PAYLOAD_LENGTH];
        // Blocks until all length bytes arrive, and throws EOFException if the stream ends first.
        mDataInputStream.readFully(bytesPayloadLength);
        
        mMsgPayloadSizeInTotal = ByteIntStringUtil.byte2int(bytesPayloadLength);

        // The maximum must not exceed RECEIVING_IMAGE_KILO_BYTE_SIZE rows times
        // RECEIVING_BUFFER_LENGTH, or the copies below run past mBytesTwoArray.
        if(mMsgPayloadSizeInTotal > NetworkConstants.RECEIVING_PAYLOAD_MAX_BYTE_SIZE)
        {
          if(DEBUG)
          {
            Log.d(TAG,"Receive too big data, ignore it."+
              "Payload size is " + String.valueOf(mMsgPayloadSizeInTotal)+".");
          }
          
          //skip this message's payload
          for (int left = mMsgPayloadSizeInTotal; left > 0; left -= mReceiveBuffer.length)
          {
            // Reading the bytes instead of dropping them keeps the stream aligned on the next type
            // byte. No listener call is made.
            mDataInputStream.readFully(mReceiveBuffer, 0, Math.min(left, mReceiveBuffer.length));
          }
        }
        else
        {
          if(mMsgPayloadSizeInTotal > NetworkConstants.RECEIVING_BUFFER_LENGTH)
          {
            int timesRemained = 0;
            // This is a rounding-up division. With L = RECEIVING_BUFFER_LENGTH, a payload of 2·L +
            // 5 bytes needs 3 chunks and exactly 2·L needs 2.
            if(mMsgPayloadSizeInTotal % NetworkConstants.RECEIVING_BUFFER_LENGTH > 0)
            {
              timesRemained = mMsgPayloadSizeInTotal / NetworkConstants.RECEIVING_BUFFER_LENGTH + 1;
            }
            else
            {
              timesRemained = mMsgPayloadSizeInTotal / NetworkConstants.RECEIVING_BUFFER_LENGTH;
            }
            int totalBytesRead = 0;
            // Every chunk except the last is full length.
            for(int i = 0; i < timesRemained - 1; i++)
            {  
              int count = mReceiveBuffer.length;
              this.mDataInputStream.readFully(mReceiveBuffer);
              totalBytesRead += count;
              System.arraycopy(mReceiveBuffer, 0, mBytesTwoArray[i], 0, count);
              
            }//for
            
            // The last chunk holds from 1 to L bytes.
            int bytesRemainedForLastRead = mMsgPayloadSizeInTotal - totalBytesRead;
            int count = bytesRemainedForLastRead;
            this.mDataInputStream.readFully(mReceiveBuffer, 0, count);
            System.arraycopy(mReceiveBuffer, 0, mBytesTwoArray[timesRemained - 1], 0, count);
            
            // Only the first timesRemained rows belong to this message. Later rows may still hold
            // earlier data.
            handleMessage(mMsgTypeHandlingNow ,timesRemained, mMsgPayloadSizeInTotal, mBytesTwoArray);
 
          }
          else
          {
            if (mMsgPayloadSizeInTotal > 0)
            {
              //read the payload from TCP socket to mBytesTwoArray[0]
              int count = mMsgPayloadSizeInTotal;
              this.mDataInputStream.readFully(mReceiveBuffer, 0, count);
              System.arraycopy(mReceiveBuffer, 0, mBytesTwoArray[0], 0, count);
              // The whole payload fits in row 0.
              handleMessage(mMsgTypeHandlingNow ,1, count, mBytesTwoArray);
            }
            else
            {
              // A zero or negative length arrives here. The listener gets a null payload and sizes
              // of 0.
              handleMessage(mMsgTypeHandlingNow ,0 ,0 , null);           
            }             
          }//else            
        }//else 
      }
      else
      {
        if(DEBUG)
        {
          Log.d(TAG,"Receive wrong msg");
        }
      }            
    }    
  }//receive_message   


  
  

  /**
   * Process the messages received from server.
   * 
   * @param msgType
   *          The message type.
   * @param firstDimensionSize
   *          message payload size in first dimension.
   * @param payloadLength
   *          message payload size in total, in bytes.
   * @param payload
   *          message payload
   */
  private void handleMessage(byte msgType, int firstDimensionSize, int payloadLength, byte[][] payload)
  {
    mServerConnectionListener.onServerResponse(msgType, firstDimensionSize, payloadLength, payload);
  }
  
}
