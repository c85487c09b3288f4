package com.landicorp.com.util;

import com.landicorp.com.common.PathUtil;
import com.landicorp.com.storage.FileHelper;
import com.landicorp.system.TimeUtil;

/**
 * Appends log lines, with time and tag, to LandiTest/log.txt on the SD card.
 */
public class LogFileWriter {

	public static void write(String tag, String msg) {
		String path = PathUtil.getFilePath() + "/log.txt";
		FileHelper helper = new FileHelper();
		helper.createFile(path);
		helper.writeFile(path, TimeUtil.getCurrentTime() + " " + tag + ": " + msg + "\r\n", true);
	}
}
