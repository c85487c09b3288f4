/*
 * Checks the pattern-lock view by feeding it synthetic touches on a 300x300 layout and reading the
 * password string it hands to its completion listener. setUp lays out the view and registers a
 * listener that stores the password in drawn. Each test then sends a down, any moves and an up
 * through touch before checking drawn.
 */
package com.galriren.mz.pay.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocusPassWordViewTest {

	private LocusPassWordView view;
	private String drawn;

	@Before
	public void setUp() {
		view = new LocusPassWordView(RuntimeEnvironment.getApplication(), null);
		// The test's touch coordinates assume these 300x300 bounds, so the layout must happen
		// before any touch.
		view.layout(0, 0, 300, 300);
		view.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String password) {
				drawn = password;
			}
		});
	}

	/**
	 * Down time and event time are the same and meta state is 0; the event goes back to the pool
	 * after the view has handled it.
	 */
	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	@Test
	public void pointsPassedOverMakeThePasswordInOrderEachOnce() {
		// points sit at the centres of a 3x3 grid of 100px cells: 50, 150, 250
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		// (100, 50) lies on the border between the first two cells, so no point is added here.
		touch(MotionEvent.ACTION_MOVE, 100, 50);
		touch(MotionEvent.ACTION_MOVE, 150, 50);
		// Coming back to point 0 must not add it a second time.
		touch(MotionEvent.ACTION_MOVE, 50, 50);
		touch(MotionEvent.ACTION_MOVE, 250, 50);
		touch(MotionEvent.ACTION_MOVE, 250, 150);
		// The up at (150, 250) still adds point 7 before completing, which gives 0,1,2,5,7 when
		// points are numbered row by row from 0.
		touch(MotionEvent.ACTION_UP, 150, 250);
		assertEquals("01257", drawn);
	}

	@Test
	public void aTouchOutsideEveryPointGivesNoPassword() {
		// (100, 100) and (200, 200) are cell corners, away from every centre, so drawn stays null.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_UP, 200, 200);
		assertNull(drawn);
	}
}
