package com.galriren.mz.pay.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities, in the order they were opened (BaseActivity and
 * BaseFragmentActivity add and remove themselves).
 */
public class AppManager {
	private static final AppManager instance = new AppManager();
	private final List<Activity> activities = new ArrayList<Activity>();

	private AppManager() {
	}

	public static AppManager getAppManager() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** Forgets the activity and finishes it if it is not finishing yet. */
	public synchronized void finishActivity(Activity activity) {
		activities.remove(activity);
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	/** Finishes every tracked activity except the first one. */
	public synchronized void finishActivityExceptFirst() {
		while (activities.size() > 1) {
			activities.remove(activities.size() - 1).finish();
		}
	}

	/** Finishes every tracked activity. */
	public synchronized void AppExit(Context context) {
		while (!activities.isEmpty()) {
			activities.remove(activities.size() - 1).finish();
		}
	}
}
