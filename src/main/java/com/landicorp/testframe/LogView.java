package com.landicorp.testframe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view a test screen shows its log in.
 */
public class LogView extends TextView {

	public LogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
