/*
 * Serializes a password as the type byte 12, then a 4-byte big-endian length, then the raw bytes;
 * for example, a 3-byte password gives 8 bytes.
 */
package com.welrorel.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PasswordMessage extends OutgoingMessage {

	private int mPayloadLength;
	private byte[] mPassword;
	
	public PasswordMessage(byte[] password){
		super(OutgoingMessageConstants.PASSWORD);
		
		// A null password throws NullPointerException here, and the array is kept by reference,
		// not copied.
		mPayloadLength = password.length;
		mPassword = password;
	}
	
	public byte[] getPassword(){
		return mPassword;
	}
	
	@Override
	public byte[] writeToBytes(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream oos;
		byte[] returnBytes;
		
		try {
			
			oos = new DataOutputStream(baos);
			
			oos.writeByte(this.getMsgType());	//byte0
			oos.writeInt(mPayloadLength);		//byte1~4
			oos.write(mPassword);				//byte5~
			
			returnBytes = baos.toByteArray();
			
			oos.close();
			baos.close();
			
			return returnBytes;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
