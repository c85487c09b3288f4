package com.galriren.mz.pay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galriren.mz.pay.net.AppContext;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;
import payserver.User;

/**
 * What the wallet's job tests share: the payment server stand-in on a free port with the app
 * pointed at it, a user the server knows, and ways to wait for the app's background work and to
 * follow the screens it starts.
 */
public abstract class AppRun {
	protected PayServer server;
	protected AppContext app;

	@Before
	public void startServer() throws Exception {
		server = new PayServer();
		server.start(0);
		app = (AppContext) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("server_url", "http://127.0.0.1:" + server.port() + "/").commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A registered user with an open session, logged in on the app as LoginActivity leaves it. */
	protected User loggedIn(String mobile) {
		User user = new User(mobile);
		user.loginPwd = "abc123";
		user.payPwd = "";
		user.name = "张三";
		user.idType = "0";
		user.idNo = "11010519491231002X";
		user.pinKey = server.state.hex(32);
		server.state.users.put(mobile, user);
		server.state.sessions.add(mobile);
		app.setUserMobileNumber(mobile);
		app.setCustName(user.name);
		app.setPinKey(user.pinKey);
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("username", mobile)
				.putString("custName", user.name).putString("pinkey", user.pinKey).commit();
		return user;
	}

	/** Runs the main looper (and so the results of background tasks) until done() or 10 s pass. */
	protected void waitFor(Condition done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.holds()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** The screen that activity started last, checked to be of that class. */
	protected Intent started(Activity from, Class<?> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		if (!screen.getName().equals(intent.getComponent().getClassName())) {
			fail("started " + intent.getComponent().getClassName() + ", not " + screen.getName());
		}
		return intent;
	}

	/** Opens the screen the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the activity starts a screen of that class, then opens it. */
	protected <T extends Activity> T follow(final Activity from, Class<T> screen) {
		final Intent[] next = new Intent[1];
		waitFor(new Condition() {
			public boolean holds() {
				next[0] = shadowOf(from).peekNextStartedActivity();
				return next[0] != null;
			}
		});
		return open(started(from, screen));
	}

	/** Runs what is due on the main looper. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected void waitForToast(final String text) {
		waitFor(new Condition() {
			public boolean holds() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Draws a stroke on the signature pad (the first view in R.id.tablet_view). */
	protected static void drawSignature(Activity a) {
		View pad = ((ViewGroup) a.findViewById(R.id.tablet_view)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 50, 0));
	}

	public interface Condition {
		boolean holds();
	}
}
