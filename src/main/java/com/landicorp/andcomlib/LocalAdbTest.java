/*
 * Shows the landi_check layout and writes one log line saying whether the global adb setting
 * equals 1.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.galriren.mz.pay.R;

/**
 * Logs whether adb (USB debugging) is on, once, at creation.
 */
public class LocalAdbTest extends Activity {

	private static final String TAG = "landi_tag_andcomlib_localAdb";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landi_check);
		// A setting that was never written reads as the default 0, which logs false.
		Log.i(TAG, "adb enabled:" + (Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1));
	}
}
