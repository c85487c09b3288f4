package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.StringUtils;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;
import java.util.Map;

/**
 * 活动列表: one picture row per promotion of 800809 ACTACCIFN, loaded from ACTACCPHOTO.
 */
public class ActiveItem extends BaseAdapter {

	private List<Map<String, Object>> list;
	private LayoutInflater inflater;
	private BitmapUtils bitmapUtils;

	public ActiveItem(List<Map<String, Object>> list, Context context) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.bitmapUtils = new BitmapUtils(context);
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
			convertView = inflater.inflate(R.layout.active_item, parent, false);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
		bitmapUtils.display(iv, StringUtils.object2String(list.get(position).get("ACTACCPHOTO")));
		return convertView;
	}
}
