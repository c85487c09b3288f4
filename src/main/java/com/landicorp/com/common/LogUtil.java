package com.landicorp.com.common;

import android.util.Log;

/**
 * Log output of the test app: every line goes to logcat at info level.
 */
public class LogUtil {

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}
}
