package com.landicorp.com.util;

import com.landicorp.com.sdcard.SdCardUtil;

/**
 * Paths of the FTP test.
 */
public class PathUtil {

	/** The local file the FTP test uploads: FTP_TEST on the SD card. */
	public static String getUploadFile() {
		return new SdCardUtil().getPath() + "FTP_TEST";
	}
}
