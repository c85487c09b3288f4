/*
 * Shows the landi_check layout, logs the name of each sensor the SensorManager lists and then logs
 * how many there are.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import com.galriren.mz.pay.R;

/**
 * Logs the device's sensors, once, at creation.
 */
public class SensorActivity extends Activity {

	private static final String TAG = "landi_tag_andcomlib_sensor";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landi_check);
		SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// TYPE_ALL asks for sensors of every type; the list is fetched a second time for the count
		// line, so the names and the count come from separate calls.
		for (Sensor sensor : sensors.getSensorList(Sensor.TYPE_ALL)) {
			Log.i(TAG, "sensor:" + sensor.getName());
		}
		Log.i(TAG, "sensor count:" + sensors.getSensorList(Sensor.TYPE_ALL).size());
	}
}
