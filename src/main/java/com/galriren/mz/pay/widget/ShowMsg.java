package com.galriren.mz.pay.widget;

import android.content.Context;
import android.content.Intent;

import com.galriren.mz.pay.ShowMsg2Activity;

/**
 * Shows a success message over the current screen: ShowMsg2Activity, whose confirm button only
 * closes it, so the caller's screen stays.
 */
public class ShowMsg {

	private static ShowMsg instance;

	private ShowMsg() {
	}

	public static synchronized ShowMsg getInstance() {
		if (instance == null) {
			instance = new ShowMsg();
		}
		return instance;
	}

	public void showMsg(String msg, Context context) {
		Intent it = new Intent(context, ShowMsg2Activity.class);
		it.putExtra("code", "000000");
		it.putExtra("msg", msg);
		context.startActivity(it);
	}
}
