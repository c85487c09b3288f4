package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 刷卡器型号宫格: one cell per map, "title" as text above the picture "drawableid" (a drawable id),
 * each cell cellHeight pixels high.
 */
public class MainGridViewAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;
	private int cellHeight;

	public MainGridViewAdapter(Context context, List<Map<String, Object>> list, int cellHeight) {
		this.context = context;
		this.list = list;
		this.cellHeight = cellHeight;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.grid_view_item, parent, false);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight));
		}
		Map<String, Object> map = list.get(position);
		TextView tv = (TextView) convertView.findViewById(R.id.gvi_tv_item_pic);
		tv.setText(StringUtils.object2String(map.get("title")));
		tv.setCompoundDrawablesWithIntrinsicBounds(0, (Integer) map.get("drawableid"), 0, 0);
		return convertView;
	}
}
