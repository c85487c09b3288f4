package com.landicorp.com.util;

import android.util.Log;

/**
 * Log output of the AndComLib screens: every line goes to logcat at info level.
 */
public class AndComLibUtil {

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}
}
