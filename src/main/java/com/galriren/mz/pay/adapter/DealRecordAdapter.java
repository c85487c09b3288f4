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
 * 交易记录: one row per order of 800017 GRP (TRANSORTNAME, ORDSTATUSNAME, PRDORDNO, ORDERDATE, ORDAMT).
 */
public class DealRecordAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;

	public DealRecordAdapter(Context context, List<Map<String, Object>> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.deal_record_item, parent, false);
		}
		Map<String, Object> map = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_deal_record_pro)).setText(StringUtils.object2String(map.get("TRANSORTNAME")));
		((TextView) convertView.findViewById(R.id.tv_deal_record_status)).setText(StringUtils.object2String(map.get("ORDSTATUSNAME")));
		((TextView) convertView.findViewById(R.id.tv_deal_record_name)).setText(StringUtils.object2String(map.get("PRDORDNO")));
		((TextView) convertView.findViewById(R.id.tv_deal_record_date)).setText(StringUtils.object2String(map.get("ORDERDATE")));
		((TextView) convertView.findViewById(R.id.tv_deal_record_amount)).setText(StringUtils.object2String(map.get("ORDAMT")) + "元");
		return convertView;
	}
}
