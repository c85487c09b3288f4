/* Stand-in for the Newland ME3x reader SDK (com.newland.mtype.util): hex strings. */
package com.newland.mtype.util;

public class ISOUtils {

	/** Upper-case hex, two characters a byte. */
	public static String hexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
