/*
 * Serializes the I_AM_CLIENT message as five big-endian bytes: the int magic number first, then
 * the type byte (11). Unlike the other outgoing messages shown, the type comes after the payload.
 * On an IOException it returns null.
 */
package com.welrorel.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ImClientMessage extends OutgoingMessage {
	
	private int mMagicNumber;
	
	public ImClientMessage(int magicNumber){
		super(OutgoingMessageConstants.I_AM_CLIENT);
		mMagicNumber = magicNumber;
	}
	
	public int getMagicNumber(){
		return mMagicNumber;
	}
	
	@Override
	public byte[] writeToBytes(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream oos;
		byte[] returnBytes;
		
		try {
			
			oos = new DataOutputStream(baos);
			
			oos.writeInt(mMagicNumber);		//byte0~3
			oos.writeByte(this.getMsgType());	//byte4
			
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
