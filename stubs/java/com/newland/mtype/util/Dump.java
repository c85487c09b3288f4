/* Stand-in for the Newland ME3x reader SDK (com.newland.mtype.util): hex dumps. */
package com.newland.mtype.util;

public class Dump {

	/** Upper-case hex, the bytes separated by spaces. */
	public static String getHexDump(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			sb.append(i == 0 ? "" : " ").append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}
}
