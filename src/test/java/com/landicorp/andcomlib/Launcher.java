package com.landicorp.andcomlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * Test helper: opens the second launcher, taps its menu labels and waits for worker threads.
 */
final class Launcher {

	private Launcher() {
	}

	static MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps the row at position and returns the activity it started, or null. */
	static Intent tap(Activity activity, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Taps the menu row with this label. */
	static Intent tap(MainActivity main, String label) {
		ListView list = main.listView;
		for (int i = 0; i < list.getCount(); i++) {
			if (label.equals(list.getItemAtPosition(i))) {
				return tap(main, list, i);
			}
		}
		throw new AssertionError("no menu label " + label);
	}

	/** Opens the screen that the label starts. */
	static <T extends Activity> T openScreen(MainActivity main, String label, Class<T> screen) {
		Intent intent = tap(main, label);
		if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError(label + " started " + intent);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
