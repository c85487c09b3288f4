/*
 * Gives the folder for taken pictures: a folder named after the package on mounted external
 * storage, otherwise "pic" under the app's files directory. Creates it when absent.
 */
package com.galriren.mz.pay.loader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 图片文件目录。拍照的相机程序要写入这里，所以放在外部存储上；没有外部存储时用程序自己的目录。
 */
public class Files {

	public static File mkdir(Context context) {
		File dir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		} else {
			dir = new File(context.getFilesDir(), "pic");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
