/*
 * A single shared LogUtil sends each debug message to the Android log under the tag "pay".
 */
package com.galriren.mz.pay.utils;

import android.util.Log;

/**
 * The wallet's debug log.
 */
public class LogUtil {
	private static final LogUtil instance = new LogUtil();

	public static LogUtil getInstance() {
		return instance;
	}

	public void debug(String msg) {
		Log.d("pay", msg);
	}
}
