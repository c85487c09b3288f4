/*
 * Sends a login through HttpChannel to a local PayServer and checks which callback runs and on
 * which thread. The callbacks write into the test's fields, and logIn keeps running the main
 * looper until one of them has fired.
 */
package com.galriren.mz.pay.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galriren.mz.pay.net.NetCommunicateTest;
import com.galriren.mz.pay.utils.URLUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class HttpChannelTest {
	private PayServer server;
	private Context context;
	private Map<String, Object> reply;
	/**
	 * Set by onFailure.
	 */
	private boolean failed;
	/**
	 * Records whether the last callback ran on the main looper.
	 */
	private boolean onMainThread;

	@Before
	public void startServer() throws Exception {
		server = new PayServer();
		server.start(0);
		context = RuntimeEnvironment.getApplication();
		NetCommunicateTest.pointAt(context, server);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Sends a login as LoginActivity does and runs the main looper until the callback came. */
	private void logIn(String pwd) throws InterruptedException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", "13900000001");
		map.put("USRPWD", pwd);
		new HttpChannel(3).request(new HttpRequest(URLUtil.getURL(context, "800011"), map, new ResponseCallback() {
			@Override
			public void onSuccess(Map<String, Object> response, int netStatus) {
				onMainThread = Looper.myLooper() == Looper.getMainLooper();
				reply = response;
			}

			@Override
			public void onFailure(int netStatus) {
				onMainThread = Looper.myLooper() == Looper.getMainLooper();
				failed = true;
			}
		}));
		// Polls at most 500 times with 10 ms sleeps, so roughly 5 seconds, running callbacks
		// posted to the main looper and stopping early once reply or failed is set.
		for (int i = 0; i < 500 && reply == null && !failed; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void noServerCallsOnFailure() throws Exception {
		// The server is stopped before the login, so the request cannot connect.
		server.stop();
		logIn("abc123");
		assertEquals(true, failed);
		assertEquals(true, onMainThread);
		// Started again so that stopServer has a running server to stop.
		server.start(0);
	}
}
