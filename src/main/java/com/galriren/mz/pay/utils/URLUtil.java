package com.galriren.mz.pay.utils;

import android.content.Context;

import com.galriren.mz.pay.R;

/**
 * Builds the URL of a transaction: the server's base URL followed by the whole code. The base URL
 * is the string resource server_url, unless the "config" preferences hold one under "server_url".
 */
public class URLUtil {

	public static String getURL(Context context, String code) {
		String base = context.getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("server_url", context.getString(R.string.server_url));
		return base + code;
	}
}
