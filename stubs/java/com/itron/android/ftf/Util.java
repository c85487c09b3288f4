/* Stand-in for the itron reader SDK's helpers (com.itron.android.ftf). */
package com.itron.android.ftf;

public class Util {

	/** Upper-case hex of length bytes from offset. */
	public static String BinToHex(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}

	/** A string of 8 binary digits, e.g. "10100101", as a byte. */
	public static byte binaryStr2Byte(String bits) {
		return (byte) Integer.parseInt(bits, 2);
	}
}
