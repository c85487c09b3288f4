package com.galriren.mz.pay;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The "loading" indicator a screen shows while its request runs.
 */
public class ShowDialog extends Dialog {

	public ShowDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
	}
}
