/*
 * Inflates its layout into itself, builds the twelve key labels in valueList and gives them to a
 * KeyboardAdapter that draws each grid cell. Grid positions equal list indexes, so a click
 * listener set on getGridView() can read the tapped label with getValueList().get(position). The
 * view itself handles no taps.
 */
package com.galriren.mz.pay.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriren.mz.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The 12-key amount keypad. Keys 0-8 are 1-9, key 9 clears, key 10 is 0 and key 11 is backspace;
 * each key's text is its "name" in getValueList(). The host listens on getGridView().
 */
public class VirtualKeyboardView extends RelativeLayout {

	private GridView gridView;
	private ArrayList<Map<String, String>> valueList;

	public VirtualKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With this as the root, the layout is attached to this view and this view is returned, so
		// the findViewById below searches this view.
		View view = View.inflate(context, R.layout.layout_virtual_keyboard, this);
		valueList = new ArrayList<Map<String, String>>();
		for (int i = 1; i <= 12; i++) {
			Map<String, String> map = new HashMap<String, String>();
			if (i < 10) {
				map.put("name", String.valueOf(i));
			} else if (i == 10) {
				map.put("name", "清空");
			} else if (i == 11) {
				map.put("name", "0");
			} else {
				// The last key's label stays empty because its cell shows the delete image instead
				// of text.
				map.put("name", "");
			}
			valueList.add(map);
		}
		gridView = (GridView) view.findViewById(R.id.gv_keybord);
		gridView.setAdapter(new KeyboardAdapter());
	}

	public ArrayList<Map<String, String>> getValueList() {
		return valueList;
	}

	public GridView getGridView() {
		return gridView;
	}

	class KeyboardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return valueList.size();
		}

		@Override
		public Object getItem(int position) {
			return valueList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.grid_item_virtual_keyboard, parent, false);
			}
			TextView key = (TextView) convertView.findViewById(R.id.btn_keys);
			View delete = convertView.findViewById(R.id.imgDelete);
			key.setText(valueList.get(position).get("name"));
			// Both visibilities are set for every position because a recycled convertView may
			// earlier have been the delete cell or a text cell.
			key.setVisibility(position == 11 ? View.GONE : View.VISIBLE);
			delete.setVisibility(position == 11 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
