package com.welrorel.util;

public class ByteIntStringUtil {

	/**
	 * Converts 4 bytes, most significant first, to an int.
	 */
	public static int byte2int(byte[] bytes) {
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16)
				| ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}
}
