/*
 * A FrameLayout that holds one ViewPager. setPageViewPics stores the list, wires each picture's
 * tap to open() and installs a PicAdapter that reads the same list. It then restarts the turn
 * Runnable, which posts itself again every INTERVAL until the view is detached. The view, the
 * adapter and the Runnable all share that one list reference.
 */
package com.galriren.mz.pay.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Banner: one page per map of setPageViewPics ("PIC" the ImageView, "PATH" its link,
 * "APPIMG_CLICK" "1" when a tap opens the link), turning to the next page every few seconds.
 */
public class AutoPagerView extends FrameLayout {

	/**
	 * Delay in ms before the first turn after setPageViewPics, and between each later turn.
	 */
	private static final long INTERVAL = 3000L;
	private ViewPager viewPager;
	private List<Map<String, Object>> pics = new ArrayList<Map<String, Object>>();

	private Runnable turn = new Runnable() {
		@Override
		public void run() {
			// With one page or none there is nothing to turn to, but the Runnable still posts
			// itself again, so it keeps ticking.
			if (pics.size() > 1) {
				// Wraps to the first page after the last: with 3 pages, item 2 goes to (2 + 1) % 3
				// = 0.
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pics.size());
			}
			postDelayed(this, INTERVAL);
		}
	};

	public AutoPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/** Replaces the pages; an empty list shows none. */
	public void setPageViewPics(List<Map<String, Object>> list) {
		pics = list;
		for (int i = 0; i < pics.size(); i++) {
			final Map<String, Object> map = pics.get(i);
			((View) map.get("PIC")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					open(map);
				}
			});
		}
		viewPager.setAdapter(new PicAdapter());
		// Removing first keeps at most one pending turn; without it, each call would start another
		// chain and speed up the turning.
		removeCallbacks(turn);
		postDelayed(turn, INTERVAL);
	}

	private void open(Map<String, Object> map) {
		String path = String.valueOf(map.get("PATH"));
		// String.valueOf turns a missing PATH into "null", which fails the "http" prefix test, so
		// such a picture never opens anything.
		if ("1".equals(map.get("APPIMG_CLICK")) && path.startsWith("http")) {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the self-reposting loop so it does not keep running after the view is gone.
		removeCallbacks(turn);
		super.onDetachedFromWindow();
	}

	class PicAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = (View) pics.get(position).get("PIC");
			// A picture view can still belong to the container from an earlier page; it has to be
			// detached first, because addView throws for a view that already has a parent.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
