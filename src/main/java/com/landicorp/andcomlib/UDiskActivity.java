/*
 * Shows the landi_check layout and walks the StorageManager's volumes. It logs each removable
 * volume with its description and state, then logs how many it found.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.galriren.mz.pay.R;

/**
 * Logs each removable storage volume (U disk or card) and its state, once, at creation.
 */
public class UDiskActivity extends Activity {

	private static final String TAG = "landi_tag_andcomlib_udisk";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landi_check);
		StorageManager storage = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		int count = 0;
		for (StorageVolume volume : storage.getStorageVolumes()) {
			// Built-in storage that is not removable is skipped; when no removable volume is
			// present, the only line logged is "U disk count:0".
			if (volume.isRemovable()) {
				count++;
				Log.i(TAG, "U disk " + volume.getDescription(this) + ":" + volume.getState());
			}
		}
		Log.i(TAG, "U disk count:" + count);
	}
}
