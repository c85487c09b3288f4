package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * A list of maps, one row each, inflated from one layout; the subclass fills a row from its map.
 */
public abstract class MapListAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;
	private int layout;

	MapListAdapter(Context context, List<Map<String, Object>> list, int layout) {
		this.context = context;
		this.list = list;
		this.layout = layout;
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
			convertView = newRow(parent);
		}
		fill(convertView, list.get(position));
		return convertView;
	}

	/** A new row of the layout. */
	protected View newRow(ViewGroup parent) {
		return LayoutInflater.from(context).inflate(layout, parent, false);
	}

	/** Shows the map in the row. */
	protected abstract void fill(View row, Map<String, Object> map);

	/** Sets the text of the row's TextView id. */
	static void setText(View row, int id, String text) {
		((TextView) row.findViewById(id)).setText(text);
	}
}
