/*
 * Formats the current moment in the default time zone to the millisecond, creating a new formatter
 * on every call.
 */
package com.landicorp.system;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/** The time now, e.g. 2024-05-01 12:30:05.123. */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
	}
}
