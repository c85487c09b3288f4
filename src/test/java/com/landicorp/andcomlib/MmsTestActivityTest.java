/*
 * Builds MmsTestActivity directly and checks its two buttons. The SMS button is read back from the
 * shadow SmsManager's last sent message. The MMS button starts an ACTION_SEND intent whose
 * address, body and stream extras are compared.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.Callable;

/** MmsTestActivity is reached only by its own intent (no menu label leads to it). */
@RunWith(RobolectricTestRunner.class)
public class MmsTestActivityTest {

	/**
	 * Holds the intent found inside the wait so the assertions after it can read it.
	 */
	private Intent started;

	@Test
	public void sendsSmsAndHandsTheMmsToTheMessagingApp() throws Exception {
		final MmsTestActivity screen = Robolectric.buildActivity(MmsTestActivity.class).setup().get();

		screen.sendSmsButton.performClick();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10086", sms.getDestinationAddress());
		assertEquals("hello", sms.getText());

		screen.sendMmsButton.performClick();
		// The MMS intent may start later, so the looper is pumped until an intent appears.
		Launcher.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started = shadowOf(screen).getNextStartedActivity();
				return started != null;
			}
		});
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("15500000000", started.getStringExtra("address"));
		assertEquals("彩信测试", started.getStringExtra("sms_body"));
		// The stream extra is compared by the string form of its URI.
		assertEquals("file://mnt/sdcard//readCharacteristicNotification.jpg",
				started.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}
}
