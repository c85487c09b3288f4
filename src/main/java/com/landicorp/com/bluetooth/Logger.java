/*
 * Maps each downloader log level to the android.util.Log call of the same level and passes the tag
 * and message unchanged; exception also hands the Throwable to Log.e, which logs its stack trace.
 */
package com.landicorp.com.bluetooth;

import android.util.Log;

/** The log of the Bluetooth downloader, written to android.util.Log. */
public class Logger {

	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void exception(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
