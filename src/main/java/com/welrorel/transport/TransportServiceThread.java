/*
 * Runs a background thread that reads messages from the shared TCP connection held by
 * TcpConnectionManager, one message at a time, for as long as that connection reports itself
 * active. Each message starts with a type byte. validateMessage drops out-of-range types, and
 * receiveMessage sends known types to a handler. Note and image messages carry a length prefix of
 * PAYLOAD_LENGTH bytes and then the payload, read in buffer-sized chunks. Notes are decoded as
 * UTF-8 and put on NoteTextBlockingQueue; images are written to a file and put on
 * SlideImageBlockingQueue; then the listener is called. All handlers share mReceiveBuffer, so
 * reads must stay sequential on this thread.
 */
package com.welrorel.transport;

import android.util.Log;

import com.welrorel.common.NetworkConstants;
import com.welrorel.message.IncomingMessageConstants;
import com.welrorel.notepad.NotepadActivity;
import com.welrorel.setting.Preferences;
import com.welrorel.util.ByteIntStringUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class TransportServiceThread extends Thread {
	private static final String TAG = "TransportServiceThread";
	private static final boolean DEBUG = true;

	/**
	 * Every callback is called on this receiving thread, after the bytes for that message have
	 * been read from the stream.
	 */
	public interface ServerConnectionListener {
		void onServerResponse(byte bMsgType, int nPayloadLength, byte[] pPayloadBytes);
		void onSlideNoteReceived();
		void onSlideImageReceived(File file);
		void onSocketReadTimeout();
		void onServerNotResponse();
		void onStartRun();
		void onAccept();
		void onChallenge(int bytesRead, byte[] payload);
		void onReject();
	}

	private ServerConnectionListener mServerConnectionListener;

	private DataOutputStream mDataOutputStream;
	private DataInputStream mDataInputStream;

	// Buffer used to receive a message.
	byte[] mReceiveBuffer;
	byte[] mSlideNoteBuffer;

	// Used to handle case when a received message is interrupted.
	private int mMsgBytesFirstReceived = 0;
	private byte mMsgTypeReceivedNow = 0;
	private int mMsgPayloadSizeInTotal = 0;
	byte[] mPayloadBytesTotal;


	private byte mLastOutgoingMsgType = 0;
	private boolean mIsThreadRunToCompletion = false;
	/**
	 * Scratch space for the raw length prefix before ByteIntStringUtil turns it into an int.
	 */
	private byte[] mBytesOfPayloadLength;

	/**
	 * The buffers are allocated once here and reused and zeroed for every message, so no array is
	 * allocated per message.
	 */
	public TransportServiceThread(ServerConnectionListener connectionListener) {
		mServerConnectionListener = connectionListener;
		mReceiveBuffer = new byte[NetworkConstants.RECEIVING_BUFFER_LENGTH];
		mSlideNoteBuffer = new byte[NetworkConstants.RECEIVING_BUFFER_LENGTH];
		mPayloadBytesTotal = new byte[NetworkConstants.RECEIVING_BUFFER_LENGTH];
		mBytesOfPayloadLength = new byte[NetworkConstants.PAYLOAD_LENGTH];
	}

	@Override
	public void run() {
		try {
			// Get DataInputStream of current TCP connection.
			mDataInputStream = TcpConnectionManager.getInstance().getTcpConnection().getDataInputStream();
			// If either stream is missing, the thread ends without closing the connection.
			if (mDataInputStream == null) {
				if (DEBUG)
					Log.e(TAG, "DataInputStream is null.");

				mIsThreadRunToCompletion = true;
				return;
			}

			// Get DataOutputStream of current TCP connection.
			mDataOutputStream = TcpConnectionManager.getInstance().getTcpConnection().getDataOutputStream();
			if (mDataOutputStream == null) {
				if (DEBUG)
					Log.e(TAG, "DataOutputStream is null");

				mIsThreadRunToCompletion = true;
				return;
			}

			if (DEBUG)
				Log.i(TAG, "TcpConnectionThread is running now.");

			// Keep receiving message until connection is disconnected.
			while (TcpConnectionManager.getInstance().getTcpConnection().isTcpConnectionActive()) {
				receiveMessage();
			}

			if (DEBUG)
				Log.i(TAG, "Connection is disconnected.");

			// The normal disconnect path returns here without calling closeTcpConnection.
			mIsThreadRunToCompletion = true;
			return;
		} catch (CharacterCodingException e) {
			e.printStackTrace();
			TcpConnectionManager.getInstance().closeTcpConnection();
		} catch (IOException e) {
			e.printStackTrace();
			TcpConnectionManager.getInstance().closeTcpConnection();
		}

		TcpConnectionManager.getInstance().closeTcpConnection();
		mIsThreadRunToCompletion = true;
	}

	public boolean isThreadRunToCompletion() {
		return mIsThreadRunToCompletion;
	}

	/**
	 * Helper to receive a message.
	 * @throws IOException
	 */
	private void receiveMessage() throws IOException {
		// Reset class members, regard the coming message as a totally new one.
		mMsgBytesFirstReceived = 0;
		mMsgTypeReceivedNow = 0;
		mMsgPayloadSizeInTotal = 0;

		resetByteArray(mReceiveBuffer);

		// Read first byte.
		byte byteOfMsgType = mDataInputStream.readByte();

		// An invalid type ends this call only; run's loop then reads the next type byte.
		if (!validateMessage(byteOfMsgType)) {
			return;
		}

		switch (byteOfMsgType) {
		case IncomingMessageConstants.NOTE_TEXT:
			handleSlideNoteMsg();
			break;
			
		case IncomingMessageConstants.IMAGE_FILE:
			handleSlideImageMsg();
			break;
			
		case IncomingMessageConstants.CHALLENGE:
			handleChallengeMsg();
			break;

		case IncomingMessageConstants.ACCEPT:
			handleAcceptMsg();
			break;

		case IncomingMessageConstants.REJECT:
			handleRejectMsg();
			break;

		// For in-range types with no case here, no payload bytes are read, so any that follow are
		// taken as the next type byte.
		default:
			break;
		}
	}

	/**
	 * Check if received message is valid.
	 * @return receiveMessage() should continue processing this message if
	 * the return value is true, otherwise receiveMessage() should return immediately.
	 * @throws IOException 
	 */
	private boolean validateMessage(byte msgType) throws IOException {
		boolean validMsg = true;
		
		// Java bytes are signed, so a wire value of 0xFF reads as -1 and fails the first test, as
		// does any value from 0x80 up.
		if (msgType < 0 || msgType >= IncomingMessageConstants.MAX_MSG_TYPE) { // Message type is outside the known range.
			if (DEBUG) {
				Log.d(TAG, "Receive a wrong msg outside of scope of my control.");
			}
			validMsg = false;
		}

		if (!validMsg) {
			if (DEBUG)
				Log.d(TAG, "Waiting for response for a " + mLastOutgoingMsgType + ", but receive a " + mMsgTypeReceivedNow + ".");
			
			// Only the bytes that available() reports at that moment are skipped; bytes that
			// arrive later are read as the start of a new message.
			int availableByteCount = this.mDataInputStream.available();
			while (availableByteCount > 0) {
				// Read and skip the invalid message from input stream.
				mDataInputStream.read(mReceiveBuffer);
				availableByteCount = this.mDataInputStream.available();
			}

			return validMsg;
		}
		else {
			return validMsg;
		}
	}

	// Handle case when a received message indicates that the sending client requests to transfer a slide image file.
	private File receiveAllBytesOfSlideImage() {
		if (DEBUG)
			Log.d(TAG, "receiveMorePayloadBytesIfHave()");
		int index = 0;
		resetByteArray(mReceiveBuffer);
		int nPayloadLength = 0;
		try {
			// readFully blocks until exactly PAYLOAD_LENGTH bytes have arrived; byte2int then sets
			// the byte order of the length.
			mDataInputStream.readFully(this.mReceiveBuffer, 0, NetworkConstants.PAYLOAD_LENGTH);
			this.resetByteArray(mBytesOfPayloadLength);
			System.arraycopy(mReceiveBuffer, 0, mBytesOfPayloadLength, 0, NetworkConstants.PAYLOAD_LENGTH);
			nPayloadLength = ByteIntStringUtil.byte2int(mBytesOfPayloadLength);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		String strFilePath = Preferences.getInstallDirPath();
		long nCurSys = System.currentTimeMillis();
		// The timestamp in milliseconds is joined to the install path and the file name with no
		// separator added.
		strFilePath = strFilePath + String.valueOf(nCurSys) + NotepadActivity.SLIDE_IMAGE_FILENAME;
		File file = null;
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		try {
			file = new File(strFilePath);
			fileOutputStream = new FileOutputStream(file);
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
		}catch(Exception e){ 
			if (DEBUG)
				Log.e(TAG, e.getMessage());
			
			// On any failure to open the file, the entry is deleted and null tells
			// handleSlideImageMsg to skip the callback.
			if (file != null)
			{
				file.delete();
			}
			
			if (bufferedOutputStream != null)
			{
				try {
					bufferedOutputStream.close();
				} catch (IOException e1) {
					if (DEBUG)
						Log.e(TAG, e1.getMessage());
				}
			}
			
			return null;
		}

		int nBytesRemained = nPayloadLength;
		int nBytesRead = 0;
		try {
			// read may return fewer bytes than the buffer holds, so the count drops by what was
			// actually read. For example, with a 1024-byte buffer and a 2500-byte payload, two
			// full reads leave 452, which ends this loop.
			while (nBytesRemained >= NetworkConstants.RECEIVING_BUFFER_LENGTH) {
				this.resetByteArray(mReceiveBuffer);
				nBytesRead = mDataInputStream.read(mReceiveBuffer);
				if (nBytesRead < 0)
					throw new EOFException("Stream ended before slide image was complete.");
				if (DEBUG)
					Log.i(TAG, "Read No." + (index + 1) + " times, read " + nBytesRead + " bytes.");
				bufferedOutputStream.write(mReceiveBuffer, 0, nBytesRead);
				nBytesRemained -= nBytesRead;
				index++;
			}
			
			// Each read here asks for at most the remaining bytes, so the bytes of the next
			// message stay in the stream.
			while (nBytesRemained > 0) {
				this.resetByteArray(mReceiveBuffer);
				nBytesRead = mDataInputStream.read(mReceiveBuffer, 0, nBytesRemained);
				if (nBytesRead < 0)
					throw new EOFException("Stream ended before slide image was complete.");
				if (DEBUG)
					Log.i(TAG, "Read No." + (index + 1) + " times, read " + nBytesRead + " bytes.");
				bufferedOutputStream.write(mReceiveBuffer, 0, nBytesRead);
				nBytesRemained -= nBytesRead;
				index++;
			}
		} catch (IOException e) {
			if (DEBUG)
				Log.e(TAG, e.getMessage());
			try {
				bufferedOutputStream.close();
			} catch (IOException e1) {
				if (DEBUG)
					Log.e(TAG, e1.getMessage());
			}
			file.delete();
			return null;
		}
		
		if (bufferedOutputStream != null)
		{
			try {
				bufferedOutputStream.close();
				// close flushes the buffered bytes first, so the file is complete on disk before
				// it is queued.
				SlideImageBlockingQueue.put(file);
			} catch (IOException e1) {
				if (DEBUG)
					Log.e(TAG, e1.getMessage());
				// Returning null here means the listener is not told about this image.
				file = null;
			}
		}

		return file;
	}

	// Handle case when a received message indicates that the sending client requests to transfer a slide note. 
	private boolean receiveAllBytesOfSlideNote() {
		if (DEBUG)
			Log.d(TAG, "receiveAllBytesOfSlideNote()");
		int index = 0;
		resetByteArray(mReceiveBuffer);
		int nPayloadLength = 0;
		try {
			mDataInputStream.readFully(mReceiveBuffer, 0, NetworkConstants.PAYLOAD_LENGTH);
			resetByteArray(mBytesOfPayloadLength);
			System.arraycopy(mReceiveBuffer, 0, mBytesOfPayloadLength, 0, NetworkConstants.PAYLOAD_LENGTH);
			nPayloadLength = ByteIntStringUtil.byte2int(mBytesOfPayloadLength);
			if (DEBUG)
				Log.d(TAG, "Total payload size is " + nPayloadLength);
		} catch (IOException e) {
			if (DEBUG)
				Log.e(TAG, e.getMessage());
			return false;
		}
		
		int nBytesRemained = nPayloadLength;
		int nBytesRead = 0;
		// The whole note is collected before decoding, so a multi-byte UTF-8 character split
		// across two reads still decodes correctly.
		ByteArrayOutputStream noteBytes = new ByteArrayOutputStream();
		while (nBytesRemained >= NetworkConstants.RECEIVING_BUFFER_LENGTH) {
			try {
				resetByteArray(mReceiveBuffer);
				nBytesRead = mDataInputStream.read(mReceiveBuffer);
				if (nBytesRead < 0)
					throw new EOFException("Stream ended before slide note was complete.");
				if (DEBUG)
					Log.i(TAG, "Read No." + (index + 1) + " times, read " + nBytesRead + " bytes.");
				noteBytes.write(mReceiveBuffer, 0, nBytesRead);
				nBytesRemained -= nBytesRead;
				index++;
			} catch (IOException e) {
				if (DEBUG)
					Log.e(TAG, e.getMessage());
				return false;
			}
		}
		
		while (nBytesRemained > 0) {
			try {
				resetByteArray(mReceiveBuffer);
				nBytesRead = mDataInputStream.read(mReceiveBuffer, 0, nBytesRemained);
				if (nBytesRead < 0)
					throw new EOFException("Stream ended before slide note was complete.");
				if (DEBUG)
					Log.i(TAG, "Read No." + (index + 1) + " times, read " + nBytesRead + " bytes.");
				noteBytes.write(mReceiveBuffer, 0, nBytesRead);
				nBytesRemained -= nBytesRead;
				index++;
			} catch (IOException e) {
				if (DEBUG)
					Log.e(TAG, e.getMessage());
				return false;
			}
		}
		
		// Malformed UTF-8 sequences become replacement characters here rather than throwing.
		String strNoteTextTemp = new String(noteBytes.toByteArray(), Charset.forName("UTF-8"));
		// The text is queued before true is returned, so it is already on the queue when
		// handleSlideNoteMsg calls onSlideNoteReceived.
		NoteTextBlockingQueue.put(strNoteTextTemp);
		return true;
	}

	/**
	 * Receives the rest of the payload of the current message and passes it to the listener.
	 * @throws IOException
	 */
	private void receiveMorePayloadBytesIfHave() throws IOException {
		if (DEBUG) {
			Log.d(TAG, "receiveMorePayloadBytesIfHave()");
		}

		resetByteArray(mPayloadBytesTotal);

		if (DEBUG)
			Log.i(TAG, "Total payload size is " + mMsgPayloadSizeInTotal);

		int index = 0;
		int nPayloadReceivedCount = 0;
		// Payload bytes already held are the bytes first received minus the header. For example,
		// header size plus 6 gives 6 bytes that are counted and copied, and any count below the
		// header size gives 0.
		if (mMsgBytesFirstReceived >= NetworkConstants.MESSAGE_FROM_SERVER_HEADER_SIZE) {
			nPayloadReceivedCount = mMsgBytesFirstReceived - NetworkConstants.MESSAGE_FROM_SERVER_HEADER_SIZE;
		}

		// mMsgBytesFirstReceived stands for the number of bytes that have been
		// saved in mReceiveBuffer.
		if (nPayloadReceivedCount > 0) {
			System.arraycopy(mReceiveBuffer, 0, mPayloadBytesTotal, 0, nPayloadReceivedCount);
			++index;
		}

		int nBytesRemained = mMsgPayloadSizeInTotal - nPayloadReceivedCount;
		int nBytesRead = 0;
		while (nBytesRemained > 0) {
			resetByteArray(mReceiveBuffer);
			nBytesRead = mDataInputStream.read(mReceiveBuffer);
			if (nBytesRead < 0)
				throw new EOFException("Stream ended before payload was complete.");
			if (DEBUG)
				Log.i(TAG, "Read No." + (index + 1) + " times, read " + nBytesRead + " bytes.");
			// A read that overruns the remainder or the fixed-size mPayloadBytesTotal is counted
			// but not copied.
			if (nBytesRead <= nBytesRemained
					&& nPayloadReceivedCount + nBytesRead <= mPayloadBytesTotal.length) {
				System.arraycopy(mReceiveBuffer, 0, mPayloadBytesTotal, nPayloadReceivedCount, nBytesRead);
			}
			nPayloadReceivedCount += nBytesRead;
			nBytesRemained -= nBytesRead;
			++index;
		}

		// The read count passed as index is not forwarded by handleMessage; the listener receives
		// the type, declared length and buffer.
		handleMessage(mMsgTypeReceivedNow, index,
				mMsgPayloadSizeInTotal, mPayloadBytesTotal);
	}

	/**
	 * Reset each byte in bytesArray to 0.
	 * @param bytesArray
	 */
	private void resetByteArray(byte[] bytesArray) {
		Arrays.fill(bytesArray, (byte)0);
	}

	private void handleMessage(byte bMsgType, int nPayloadCount, int nPayloadLength, byte[] pPayloadBytes) {
		mServerConnectionListener.
		onServerResponse(bMsgType, nPayloadLength, pPayloadBytes);
	}

	private void handleSlideImageMsg() {
		File file = receiveAllBytesOfSlideImage();
		if (file != null)
			mServerConnectionListener.onSlideImageReceived(file);

		return;
	}

	// Handle case when a received message indicates that the sending client requests to transfer a slide note.	
	private void handleSlideNoteMsg() {
		// The callback fires only when the whole note was read and queued.
		if (receiveAllBytesOfSlideNote())
			mServerConnectionListener.onSlideNoteReceived();
		
		return;
	}

	// Handle an accept message.
	private void handleAcceptMsg() {
		mServerConnectionListener.onAccept();
	}

	// Handle a challenge message: read up to 10 bytes and pass them to the listener.
	private void handleChallengeMsg() {
		int nBytesRead = 0;
		resetByteArray(mReceiveBuffer);
		try {
			// A single read may return fewer bytes than requested, or -1 at end of stream, so the
			// count goes to the listener with the shared buffer. The next message clears and
			// reuses that buffer, so a listener must copy any bytes it keeps beyond the callback.
			nBytesRead = mDataInputStream.read(mReceiveBuffer, 0, NetworkConstants.CHALLENGE_MSG_PAYLOAD_LENGTH);
			mServerConnectionListener.onChallenge(nBytesRead, mReceiveBuffer);
		} catch (IOException e) {
			// The exception is swallowed, so run's loop goes on to read the next type byte.
			e.printStackTrace();
			return;
		}
	}

	// Handle a reject message.
	private void handleRejectMsg() {
		mServerConnectionListener.onReject();
	}
}
