/*
 * Draws a 3x3 grid of circles and records, in order, which ones a single touch stroke passes
 * through as a string of digits. onSizeChanged lays out the centres and radius. onTouchEvent
 * collects hits through addPoint into the shared selected list, and onDraw renders that list plus
 * a trailing line to the finger while a stroke is active. When the finger lifts with at least one
 * point hit, the listener receives the digit string; the caller can then paint it red with
 * markError or reset it with clearPassword.
 */
package com.galriren.mz.pay.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码。九个点按行编号 0-8，划过的点依次连成密码串，例如 "0125"。
 * 保存的手势在名为本类全名的 SharedPreferences 里，键 "password"，值为用户手机号加密码串。
 */
public class LocusPassWordView extends View {

	/** 手势至少连接的点数 */
	public static final int MIN_LENGTH = 4;

	public interface OnCompleteListener {
		void onComplete(String password);
	}

	private final float[] pointX = new float[9];
	private final float[] pointY = new float[9];
	private float radius;
	/**
	 * Grid indices in the order they were crossed; addPoint rejects repeats, so the list holds at
	 * most 9 entries.
	 */
	private final List<Integer> selected = new ArrayList<Integer>();
	/**
	 * Last touch position: the loose end of the line drawn from the last selected point while
	 * drawing is true.
	 */
	private float moveX, moveY;
	private boolean drawing;
	private boolean error;
	private OnCompleteListener listener;
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(4);
		linePaint.setStrokeWidth(8);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	/** 清除已画的手势 */
	public void clearPassword() {
		selected.clear();
		error = false;
		drawing = false;
		invalidate();
	}

	/** 把已画的手势标成错误（红色） */
	public void markError() {
		error = true;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The grid fills the largest centred square. For a 1080x1920 view, side is 1080, cell 360,
		// left 0, top 420 and radius 90, so each circle spans half its cell's width.
		float side = Math.min(w, h);
		float cell = side / 3;
		float left = (w - side) / 2;
		float top = (h - side) / 2;
		radius = cell / 4;
		for (int i = 0; i < 9; i++) {
			// Index i sits in column i % 3 and row i / 3, so 0-2 form the top row; index 5 maps to
			// column 2, row 1.
			pointX[i] = left + cell * (i % 3) + cell / 2;
			pointY[i] = top + cell * (i / 3) + cell / 2;
		}
	}

	private int hit(float x, float y) {
		for (int i = 0; i < 9; i++) {
			float dx = x - pointX[i];
			float dy = y - pointY[i];
			// Compares squared distances to avoid a square root, and a touch exactly on the rim
			// counts. The radius is a quarter cell, so circles never overlap and at most one index
			// can match.
			if (dx * dx + dy * dy <= radius * radius) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every new stroke starts from an empty, non-error state, which discards any earlier
			// gesture still on screen.
			selected.clear();
			error = false;
			drawing = true;
			addPoint(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (drawing) {
				addPoint(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (drawing) {
				// The lift-off position is tested too, so a point reached only at ACTION_UP still
				// counts.
				addPoint(x, y);
				drawing = false;
				if (!selected.isEmpty() && listener != null) {
					listener.onComplete(getPassword());
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPassword();
			break;
		default:
			break;
		}
		// Stored after every event so that onDraw can draw the line from the last point to the
		// current finger position.
		moveX = x;
		moveY = y;
		invalidate();
		return true;
	}

	private void addPoint(float x, float y) {
		int i = hit(x, y);
		if (i >= 0 && !selected.contains(i)) {
			selected.add(i);
		}
	}

	private String getPassword() {
		StringBuilder sb = new StringBuilder();
		// Appends indices in stroke order; each index is 0-8, so each one becomes exactly one
		// digit.
		for (int i : selected) {
			sb.append(i);
		}
		return sb.toString();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Lines, rings and dots of selected points share this one colour, red after markError and
		// blue otherwise; unselected points stay grey.
		int color = error ? Color.RED : Color.rgb(0x1E, 0x88, 0xE5);
		linePaint.setColor(color);
		for (int k = 1; k < selected.size(); k++) {
			int a = selected.get(k - 1);
			int b = selected.get(k);
			canvas.drawLine(pointX[a], pointY[a], pointX[b], pointY[b], linePaint);
		}
		// The segment that follows the finger is drawn only mid-stroke, so after ACTION_UP only
		// the fixed segments remain.
		if (drawing && !selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(pointX[last], pointY[last], moveX, moveY, linePaint);
		}
		for (int i = 0; i < 9; i++) {
			boolean on = selected.contains(i);
			circlePaint.setColor(on ? color : Color.GRAY);
			canvas.drawCircle(pointX[i], pointY[i], radius, circlePaint);
			dotPaint.setColor(on ? color : Color.GRAY);
			canvas.drawCircle(pointX[i], pointY[i], radius / 3, dotPaint);
		}
	}
}
