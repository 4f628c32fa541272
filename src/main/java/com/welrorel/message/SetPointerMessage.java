/*
 * Serializes a pointer-mode change as two bytes: the DRAW_PEN type code (8) and one of the
 * POINTER_ constants. The constructor does not check the value, so any byte is sent as given.
 */
package com.welrorel.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetPointerMessage extends OutgoingMessage {
	
	private byte mPointerType;
	
	/**
	 * The pointer mode is written as byte1; for example, POINTER_ERASER yields the bytes 8, 5.
	 */
	public static final byte POINTER_NONE = 0;
	public static final byte POINTER_ARROW = 1;
	public static final byte POINTER_PEN = 2;
	public static final byte POINTER_ALWAYS_HIDDEN = 3;
	public static final byte POINTER_AUTO_ARROW = 4;
	public static final byte POINTER_ERASER = 5;
	
	public SetPointerMessage(byte pointerType){
		super(OutgoingMessageConstants.DRAW_PEN);
		
		mPointerType = pointerType;
	}
	
	@Override
	public byte[] writeToBytes(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream oos;
		byte[] returnBytes;
		
		try {
			
			oos = new DataOutputStream(baos);
			
			oos.writeByte(this.getMsgType());	//byte0
			oos.writeByte(mPointerType);			//byte1
			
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
