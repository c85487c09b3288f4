package com.landicorp.bluetooth.test;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.util.Log;

import com.galriren.mz.pay.R;

/**
 * Bluetooth connection test: logs the paired devices it could connect to, once, at creation.
 */
public class BluetoothTransTest extends Activity {

	private static final String TAG = "landi_tag_andcomlib_bluetoothTrans";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landi_check);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Log.i(TAG, "paired devices:" + (adapter == null || !adapter.isEnabled() ? 0 : adapter.getBondedDevices().size()));
	}
}
