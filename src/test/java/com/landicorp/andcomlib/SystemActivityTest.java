/*
 * Walks SystemActivity's buttons in one test: device info, sleep timeout, an alarm and its cancel,
 * then a screen-sleep run. enter types a value into the dialog a button opens and confirms it.
 * output pumps the main looper before reading the log box, so each check sees text posted by the
 * button. The order matters because the 15000 ms timeout set first is what the last check expects
 * to find restored.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SystemActivityTest {

	/**
	 * Set at the start of the test, before output reads it.
	 */
	private SystemActivity screen;

	/** Taps the button, types the value into its dialog and confirms. */
	private void enter(Button button, String value) {
		button.performClick();
		// The dialog's custom view is expected to be the EditText the value goes into.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pumping after confirm lets work posted by the dialog finish before the next step.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private String output() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return screen.logEdit.getText().toString();
	}

	@Test
	public void deviceInfoSleepTimeAlarmAndScreenSleep() throws Exception {
		screen = Launcher.openScreen(Launcher.open(), "系统测试", SystemActivity.class);

		screen.deviceInfoButton.performClick();
		// 35 is the SDK level these tests run at.
		assertTrue(output().contains("SDK 版本：35\r\n"));

		enter(screen.sleepButton, "15000");
		screen.sleepDelayButton.performClick();
		assertTrue(output().endsWith("15000 ms后进休眠\r\n"));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		// The trigger time is taken inside enter, so it must lie between before + 60000 and the
		// time after the call + 60000.
		long before = System.currentTimeMillis();
		enter(screen.alarmButton, "60000");
		long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
		assertTrue(at >= before + 60000 && at <= System.currentTimeMillis() + 60000);
		screen.cancelAlarmButton.performClick();
		// After cancel no alarm remains scheduled.
		assertNull(alarms.peekNextScheduledAlarm());

		// The screen is reported off for the screen-sleep run.
		shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
				.setIsInteractive(false);
		// The wait ends when the activity's newest log line is the dashed separator.
		enter(screen.screenSleepButton, "10");
		Launcher.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowLog.getLogsForTag("landi_tag_andcomlib_systemActivity").isEmpty()
						&& "--------------------".equals(last());
			}
		});
		// each sleep put the earlier timeout back
		screen.sleepDelayButton.performClick();
		assertTrue(output().endsWith("15000 ms后进休眠\r\n"));
		// 10 matches the value entered for the screen-sleep run.
		assertEquals(10, ShadowLog.getLogsForTag("landi_tag_SystemManager").size());
	}

	/**
	 * Callers must first make sure the list is not empty, as the wait does.
	 */
	private static String last() {
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("landi_tag_andcomlib_systemActivity");
		return logs.get(logs.size() - 1).msg;
	}
}
