package com.galriren.mz.pay.utils;

import android.content.Context;

/**
 * The update the version check found: where its apk is. The update dialogs open that address.
 */
public class AppUpdateUtil {
	private final Context context;
	private final String apkUrl;

	public AppUpdateUtil(Context context, String apkUrl) {
		this.context = context;
		this.apkUrl = apkUrl;
	}
}
