package com.landicorp.system;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.landicorp.com.common.LogUtil;

/**
 * Screen and power for the system test: the keyguard, the screen-off timeout (ms), an alarm that
 * lights the screen after a time (ms), and letting the screen sleep. Changing the timeout needs
 * the user's "modify system settings" grant; without it the call is logged and does nothing.
 */
public class SystemManager {

	private static final String TAG = "landi_tag_SystemManager";
	public static final String ACTION_ALARM = "com.landicorp.system.ALARM";
	/** How long the alarm keeps the screen lit, in ms. */
	public static final int WAKE_MS = 5000;
	private static SystemManager instance;

	private Context context;
	private KeyguardManager.KeyguardLock keyguardLock;
	private PowerManager.WakeLock wakeLock;
	private PendingIntent alarmIntent;

	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			LogUtil.log(TAG, "alarm: screen on");
			wakeLock.acquire(WAKE_MS);
		}
	};

	@SuppressWarnings("deprecation")
	private SystemManager(Context context) {
		this.context = context.getApplicationContext();
		PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		wakeLock.setReferenceCounted(false);
		IntentFilter filter = new IntentFilter(ACTION_ALARM);
		if (Build.VERSION.SDK_INT >= 33) {
			this.context.registerReceiver(alarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(alarmReceiver, filter);
		}
		alarmIntent = PendingIntent.getBroadcast(this.context, 0,
				new Intent(ACTION_ALARM).setPackage(this.context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
	}

	public static synchronized SystemManager getInstance(Context context) {
		// a new application (process) gets its own manager
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new SystemManager(context);
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	public void unlockScreen() {
		if (keyguardLock == null) {
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = km.newKeyguardLock(TAG);
		}
		keyguardLock.disableKeyguard();
	}

	public boolean setSleepTime(int ms) {
		try {
			return Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, ms);
		} catch (SecurityException e) {
			LogUtil.log(TAG, "setSleepTime: " + e);
			return false;
		}
	}

	/** The screen-off timeout in ms; -1 when the system has none. */
	public int getSleepTime() {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
	}

	/** Lights the screen ms from now. */
	public void setAlarm(int ms) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms, alarmIntent);
	}

	public void cancelAlarm() {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmIntent);
	}

	/**
	 * Lets the screen sleep: sets the timeout to time ms, waits up to seconds more for the screen
	 * to go off, then puts the earlier timeout back. True when the screen went off.
	 */
	public boolean sleepScreen(int time, int seconds) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock.release();
		int old = getSleepTime();
		setSleepTime(time);
		boolean off = !pm.isInteractive();
		for (long waited = 0; !off && waited < time + seconds * 1000L; waited += 100) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
			off = !pm.isInteractive();
		}
		if (old >= 0) {
			setSleepTime(old);
		}
		LogUtil.log(TAG, "sleepScreen " + time + ": " + off);
		return off;
	}

	/** Gives back the keyguard, the wake lock, the alarm and the receiver. */
	@SuppressWarnings("deprecation")
	public void release() {
		synchronized (SystemManager.class) {
			if (keyguardLock != null) {
				keyguardLock.reenableKeyguard();
			}
			wakeLock.release();
			cancelAlarm();
			if (instance == this) {
				context.unregisterReceiver(alarmReceiver);
				instance = null;
			}
		}
	}
}
