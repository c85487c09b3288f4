package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 查询条件列表: one line per row, the text of the row's "ARG0".
 */
public class AdapterOneLine extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;

	public AdapterOneLine(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.deal_record_condition, parent, false);
		}
		((TextView) convertView.findViewById(R.id.text1)).setText(StringUtils.object2String(list.get(position).get("ARG0")));
		return convertView;
	}
}
