package com.landicorp.server.test;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.landicorp.com.common.LogUtil;

/**
 * The service of the service test: logs each step of its life; binding returns a binder.
 */
public class MyTestServer extends Service {

	private static final String TAG = "landi_tag_MyTestServer";
	private final IBinder binder = new Binder();

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.log(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.log(TAG, "onStartCommand");
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.log(TAG, "onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.log(TAG, "onUnbind");
		return false;
	}

	@Override
	public void onDestroy() {
		LogUtil.log(TAG, "onDestroy");
		super.onDestroy();
	}
}
