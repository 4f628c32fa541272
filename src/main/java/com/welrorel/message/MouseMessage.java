/*
 * Serializes a mouse event as nine bytes: type 20, then flags, data, x and y as big-endian 16-bit
 * values. The flag constants are bit values that can be ORed into dwFlags. The setters let one
 * instance be changed and serialized again.
 */
package com.welrorel.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MouseMessage extends OutgoingMessage {

	private short mFlags;
	private short mData;
	private short mX;
	private short mY;
	
	public static final short MOUSEEVENTF_MOVE = 0x0001;			/* move */
	public static final short MOUSEEVENTF_LEFTDOWN = 0x0002;     /* leftbutton down */
	public static final short MOUSEEVENTF_LEFTUP = 0x0004;       /* leftbutton up */
	public static final short MOUSEEVENTF_RIGHTDOWN = 0x0008;     /* rightbutton down */
	public static final short MOUSEEVENTF_RIGHTUP = 0x0010;        /* rightbutton up */
	/**
	 * The cast is needed because 0x8000 is outside the short range; the stored value is -32768,
	 * which writeShort still emits as bytes 0x80 0x00.
	 */
	public static final short MOUSEEVENTF_ABSOLUTE = (short) 0x8000;        /* absolute position */
	
	public MouseMessage(short dwFlags, short mouseData, short dx, short dy){
		super(OutgoingMessageConstants.MOUSE_EVENT);
		
		mFlags = dwFlags;
		mData = mouseData;
		mX = dx;
		mY = dy;

	}
	
	@Override
	public byte[] writeToBytes(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream oos;
		byte[] returnBytes;
		
		try {
			
			oos = new DataOutputStream(baos);
			
			oos.writeByte(this.getMsgType());	//byte0
			oos.writeShort(mFlags);
			oos.writeShort(mData);
			// dx and dy are signed shorts, so each is limited to -32768..32767; for example, dx =
			// -1 is sent as bytes 0xFF 0xFF.
			oos.writeShort(mX);
			oos.writeShort(mY);

			returnBytes = baos.toByteArray();
			
			oos.close();
			baos.close();
			
			return returnBytes;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public short getFlags() {
		return mFlags;
	}

	public void setFlags(short mFlags) {
		this.mFlags = mFlags;
	}

	public short getData() {
		return mData;
	}

	public void setData(short mData) {
		this.mData = mData;
	}

	public short getX() {
		return mX;
	}

	public void setX(short mX) {
		this.mX = mX;
	}

	public short getY() {
		return mY;
	}

	public void setY(short mY) {
		this.mY = mY;
	}
}
