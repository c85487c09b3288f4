package com.galriren.mz.pay.utils;

/**
 * String helpers for reply values and for masking card numbers, ID numbers and names.
 */
public class StringUtils {

	/** The value as text; null gives "". */
	public static String object2String(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * Keeps the first keepHead and the last keepTail characters and puts one '*' for each one
	 * between them; a string no longer than keepHead + keepTail stays as it is.
	 */
	public static String hideString(String s, int keepHead, int keepTail) {
		if (s == null || s.length() <= keepHead + keepTail) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.substring(0, keepHead));
		for (int i = keepHead + keepTail; i < s.length(); i++) {
			sb.append('*');
		}
		return sb.append(s.substring(s.length() - keepTail)).toString();
	}
}
