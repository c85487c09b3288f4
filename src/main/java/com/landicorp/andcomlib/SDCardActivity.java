/*
 * On creation, shows a layout and logs whether SdCardHelper reports the card as mounted, along
 * with the path it returns. Nothing else happens afterwards.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.galriren.mz.pay.R;
import com.landicorp.com.storage.SdCardHelper;

public class SDCardActivity extends Activity{

	private static final String TAG = "landi_tag_andcomlib_sdcard";
	SdCardHelper sdCard ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landi_check);
		sdCard = new SdCardHelper();
		Log.i(TAG, "SD card mount:"+sdCard.isMounted());
		Log.i(TAG, "sdcard path = "+sdCard.getPath());
	}
	
}
