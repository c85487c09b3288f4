package com.landicorp.system;

import android.os.Build;

public class SystemInfo {

	/** The device's serial number, as the system shows it to apps. */
	@SuppressWarnings("deprecation")
	public static String getSerialNumber() {
		return Build.SERIAL;
	}
}
