/*
 * Holds a message's one-byte type code; writeToBytes returns null unless a subclass overrides it.
 */
package com.welrorel.message;

public abstract class AbstractMessage {

	private byte mMsgType;
	
	public AbstractMessage(){
		
	}
	
	public AbstractMessage(byte msgType){
		mMsgType = msgType;
	}
	
	public byte getMsgType(){
		return mMsgType;
	}
	
	public byte[] writeToBytes(){
		return null;
	}
}
