package com.landicorp.com.stress;

import com.landicorp.com.common.LogUtil;
import com.landicorp.com.storage.FileHelper;

/**
 * One round of the loop stress test: allocates and sums a 1 MB block the given number of times.
 */
public class StressTester {

	private static final String TAG = "landi_tag_StressTester";

	public static void execute(int times) {
		long sum = 0;
		for (int i = 0; i < times; i++) {
			for (byte b : FileHelper.createData(1024 * 1024, i)) {
				sum += b;
			}
		}
		LogUtil.log(TAG, "execute " + times + ": " + sum);
	}
}
