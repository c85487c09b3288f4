package com.galriren.mz.pay;

import static org.junit.Assert.assertTrue;

import com.galriren.mz.pay.fragment.CheckstandFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest extends AppRun {

	@Test
	public void opensOnTheCheckstandAndSendsAGatedTapToLogin() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CheckstandFragment);

		menu.findViewById(R.id.tv1).performClick();
		started(menu, LoginActivity.class);
	}
}
