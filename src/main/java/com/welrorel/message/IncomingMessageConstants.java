/*
 * Type codes 0 to 6 for received messages; MAX_MSG_TYPE, 7, is one past the highest code.
 */
package com.welrorel.message;

public class IncomingMessageConstants {
	
	public static final byte SERVER_INFO = 0;
	public static final byte SLIDE_BASIC_INFO = 1;
	public static final byte NOTE_TEXT = 2;
	public static final byte IMAGE_FILE = 3;
	public static final byte CHALLENGE = 4;
	public static final byte ACCEPT = 5;
	public static final byte REJECT = 6;
	public static final byte MAX_MSG_TYPE = 7;
}
