/*
 * Paints four mask rectangles around a square that it leaves unpainted, so whatever lies behind
 * the view shows through the square.
 */
package com.galriren.mz.pay.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galriren.mz.pay.R;

/**
 * The scanner overlay: the view darkened outside a centred square frame, where a code is aimed.
 */
public class ViewfinderView extends View {

	private final Paint paint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(getResources().getColor(R.color.viewfinder_mask));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// The side is two thirds of the shorter edge. On a 1080 by 1920 view the side is 720, left
		// is 180 and top is 600.
		int side = Math.min(width, height) * 2 / 3;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		canvas.drawRect(0, 0, width, top, paint);
		// The side bands cover only the square's height, while the top and bottom bands span the
		// full width, so no area is painted twice.
		canvas.drawRect(0, top, left, top + side, paint);
		canvas.drawRect(left + side, top, width, top + side, paint);
		canvas.drawRect(0, top + side, width, height, paint);
	}
}
