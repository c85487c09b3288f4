package com.landicorp.com.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The test app's saved settings (e.g. the FTP server address), kept in SharedPreferences.
 */
public class SettingsStore {

	public static final String PREFS_NAME = "andcomlib_settings";
	private SharedPreferences prefs;

	public SettingsStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
}
