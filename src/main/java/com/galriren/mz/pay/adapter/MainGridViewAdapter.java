/*
 * Builds a grid of equal-height cells from maps. Each cell shows its title as text, with the
 * drawable above it. newRow fixes the height and fill sets the content.
 */
package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 刷卡器型号宫格: one cell per map, "title" as text above the picture "drawableid" (a drawable id),
 * each cell cellHeight pixels high.
 */
public class MainGridViewAdapter extends MapListAdapter {

	private int cellHeight;

	/**
	 * Pixels. The height is applied in newRow only, so a recycled cell keeps the height it was
	 * given when created.
	 */
	public MainGridViewAdapter(Context context, List<Map<String, Object>> list, int cellHeight) {
		super(context, list, R.layout.grid_view_item);
		this.cellHeight = cellHeight;
	}

	@Override
	protected View newRow(ViewGroup parent) {
		View cell = super.newRow(parent);
		cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight));
		return cell;
	}

	@Override
	protected void fill(View row, Map<String, Object> map) {
		TextView tv = (TextView) row.findViewById(R.id.gvi_tv_item_pic);
		tv.setText(StringUtils.object2String(map.get("title")));
		// "drawableid" must be present and hold an Integer resource id; any other value fails the
		// unboxing cast.
		tv.setCompoundDrawablesWithIntrinsicBounds(0, (Integer) map.get("drawableid"), 0, 0);
	}
}
