package com.landicorp.test;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;

import com.galriren.mz.pay.R;

/**
 * NFC test: logs whether the device has NFC and whether it is on, once, at creation.
 */
public class Beam extends Activity {

	private static final String TAG = "landi_tag_andcomlib_nfc";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landi_check);
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
		Log.i(TAG, "NFC:" + (nfc == null ? "none" : nfc.isEnabled() ? "on" : "off"));
	}
}
