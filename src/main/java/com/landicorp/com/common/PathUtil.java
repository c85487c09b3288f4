package com.landicorp.com.common;

import com.landicorp.com.sdcard.SdCardUtil;

/**
 * Paths of the test app's own data.
 */
public class PathUtil {

	/** The folder the tests write to on the SD card (pictures, logs, test files). */
	public static String getFilePath() {
		return new SdCardUtil().getPath() + "LandiTest";
	}
}
