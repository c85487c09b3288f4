package com.landicorp.andcomlib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.util.Log;

import com.galriren.mz.pay.R;

/**
 * Logs whether the device has Bluetooth and whether it is on, once, at creation.
 */
public class BluetoothActivity extends Activity {

	private static final String TAG = "landi_tag_andcomlib_bluetooth";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landi_check);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Log.i(TAG, "Bluetooth:" + (adapter == null ? "none" : adapter.isEnabled() ? "on" : "off"));
	}
}
