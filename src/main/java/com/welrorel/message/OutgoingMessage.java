/*
 * Base for sent messages; its writeToBytes returns null until overridden.
 */
package com.welrorel.message;

public class OutgoingMessage extends AbstractMessage {

	public OutgoingMessage(byte msgType){
		super(msgType);
	}
	
	@Override
	public byte[] writeToBytes(){
		return null;
	}
}
