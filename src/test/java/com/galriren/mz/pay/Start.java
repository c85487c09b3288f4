/*
 * Each test builds a launcher activity through its whole lifecycle and hands it to show(). show()
 * runs pending main-looper work, lays the window's view tree out at a fixed 480 by 800 and draws
 * it into a bitmap saved as a PNG under target/. It then prints every visible non-empty text,
 * found by a depth-first walk of the tree. The only assertion is that the PNG file is not empty.
 */
package com.galriren.mz.pay;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric does the host's part. It opens a launcher activity (the wallet's home
 * screen against the payment server stand-in, or the device test menu), saves a screenshot to
 * target/ and prints the screen's texts. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppRun {

	@Test
	public void wallet() throws Exception {
		show(Robolectric.buildActivity(MenuActivity.class).setup().get(), "start-wallet.png");
	}

	@Test
	public void deviceTests() throws Exception {
		show(Robolectric.buildActivity(com.landicorp.andcomlib.MainActivity.class).setup().get(),
				"start-device-tests.png");
	}

	private void show(Activity activity, String png) throws Exception {
		// A condition that holds at once makes waitFor idle the main looper a single time, running
		// what is already due, and return without sleeping.
		waitFor(new Condition() {
			public boolean holds() {
				return true;
			}
		});
		View root = activity.getWindow().getDecorView();
		// The measure and layout are done explicitly at exactly the bitmap's size, so the drawing
		// has known bounds and fills the 480 by 800 image.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", png);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(activity.getClass().getName() + " -> " + file);
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.print(texts);
		assertTrue(file.length() > 0);
	}

	private static void collect(View view, StringBuilder texts) {
		// A view that is invisible or gone is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
