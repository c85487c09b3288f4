package com.galriren.mz.pay.utils;

import android.content.Context;

/**
 * Screen size helpers.
 */
public class Common {

	/** dp to pixels on this screen. */
	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
