/*
 * Shows a fixed layout and nothing more; the activity has no behaviour beyond setting its content
 * view.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;

import com.galriren.mz.pay.R;

public class DialTestActivity extends Activity {
	private static final String LOG_TAG = "landi_tag_dialTestActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_message_detail);
	}
}
