package com.landicorp.testframe;

import android.app.Activity;
import android.os.Bundle;

import com.landicorp.com.device.DeviceController;

/**
 * Base of the test app's screens: hands the application context to the device controller, which
 * the screens reach without one.
 */
public class AndComLibBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceController.init(this);
	}
}
