package com.landicorp.com.sdcard;

import android.os.Environment;

/**
 * The external storage (SD card): its mount state and its path, which ends with "/" so callers
 * append file names directly.
 */
public class SdCardUtil {

	public boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public String getPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}
}
