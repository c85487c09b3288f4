/*
 * Checks for a connected network and offers a way to the system settings when there is none.
 * isConn asks the ConnectivityManager for the active network, while setNetworkMethod shows a
 * two-button dialog whose positive button opens the wireless settings. The two methods share no
 * state, and the dialog does not check the connection again when the user comes back.
 */
package com.galriren.mz.pay.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * Whether the device has a network, and a prompt that leads to the network settings.
 */
public class ConnectionUtil {

	public static boolean isConn(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing system service and a missing active network both end here as null, so the
		// method returns false instead of throwing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void setNetworkMethod(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("网络设置提示");
		builder.setMessage("网络连接不可用，是否进行设置？");
		builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Starts the settings screen from the given context; no result comes back, so the
				// dialog never learns what the user changed there.
				context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
