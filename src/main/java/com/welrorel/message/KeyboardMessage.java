/*
 * Serializes a keyboard event as four bytes in this order: type 19, virtual key, scan code and
 * flags, each written as one byte.
 */
package com.welrorel.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class KeyboardMessage extends OutgoingMessage {
	
	private byte mVKey;
	private byte mScan;
	private byte mFlags;
	
	public static final byte KEY_B = (byte) 0x42;
	
	public KeyboardMessage(byte vKey, byte scan, byte flags){
		super(OutgoingMessageConstants.KEYBOARD_EVENT);
		
		mVKey = vKey;
		mScan = scan;
		mFlags = flags;
	}
	
	@Override
	public byte[] writeToBytes(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream oos;
		byte[] returnBytes;
		
		try {
			
			oos = new DataOutputStream(baos);
			
			oos.writeByte(this.getMsgType());	//byte0
			oos.writeByte(mVKey);
			oos.writeByte(mScan);
			oos.writeByte(mFlags);

			returnBytes = baos.toByteArray();
			
			oos.close();
			baos.close();
			
			return returnBytes;
			
		} catch (IOException e) {
			// The stream writes only to memory, so this path is not expected in practice; if it is
			// taken, callers receive null.
			e.printStackTrace();
		}
		
		return null;
	}

}
