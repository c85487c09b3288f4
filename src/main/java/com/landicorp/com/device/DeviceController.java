package com.landicorp.com.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.landicorp.com.common.LogUtil;

/**
 * The GPS test: start() asks the GPS provider for location updates and logs each fix, stop()
 * ends them. The test screens hand it the application context through init() when they start.
 */
public class DeviceController {

	private static final String TAG = "landi_tag_DeviceController";
	private static DeviceController instance;
	private static Context appContext;
	private boolean started;

	private LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			LogUtil.log(TAG, "GPS: " + location.getLatitude() + "," + location.getLongitude());
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
			LogUtil.log(TAG, "GPS enabled");
		}

		public void onProviderDisabled(String provider) {
			LogUtil.log(TAG, "GPS disabled");
		}
	};

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static synchronized DeviceController getInstance() {
		if (instance == null) {
			instance = new DeviceController();
		}
		return instance;
	}

	/** Starts GPS updates (one a second); false when there is no context or no permission. */
	public synchronized boolean start() {
		if (started) {
			return true;
		}
		if (appContext == null) {
			return false;
		}
		try {
			locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
					listener, Looper.getMainLooper());
			started = true;
		} catch (RuntimeException e) {
			LogUtil.log(TAG, "GPS start: " + e);
		}
		LogUtil.log(TAG, "GPS start: " + started);
		return started;
	}

	public synchronized void stop() {
		if (started) {
			locationManager().removeUpdates(listener);
			started = false;
			LogUtil.log(TAG, "GPS stop");
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
	}
}
