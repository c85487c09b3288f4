/*
 * Shows the landi_check layout and logs the music stream's current volume over its maximum, for
 * example "media volume:7/15".
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.galriren.mz.pay.R;

/**
 * Logs the media volume and its maximum, once, at creation.
 */
public class MediaActivity extends Activity {

	private static final String TAG = "landi_tag_andcomlib_media";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landi_check);
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Both values count STREAM_MUSIC volume steps, so the line shows current steps over
		// maximum steps, not a percentage.
		Log.i(TAG, "media volume:" + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + "/"
				+ audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}
}
