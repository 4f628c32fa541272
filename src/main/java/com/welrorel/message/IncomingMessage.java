/*
 * Base for received messages; the no-argument form leaves the type at 0.
 */
package com.welrorel.message;

public class IncomingMessage extends AbstractMessage {

	public IncomingMessage(byte msgType){
		super(msgType);
	}
	
	public IncomingMessage(){
		
	}
}
