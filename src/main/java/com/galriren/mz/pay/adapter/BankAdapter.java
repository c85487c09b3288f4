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
 * 银行卡列表: one row per card of 800025 GRP (BANKNAME, ACCOUNT_NAME, BANKCARDNO shown masked).
 */
public class BankAdapter extends BaseAdapter {

	private List<Map<String, Object>> list;
	private Context context;

	public BankAdapter(List<Map<String, Object>> list, Context context) {
		this.list = list;
		this.context = context;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.bank_list_item_adapter, parent, false);
		}
		Map<String, Object> map = list.get(position);
		((TextView) convertView.findViewById(R.id.blia_tv_bank_name)).setText(StringUtils.object2String(map.get("BANKNAME")));
		((TextView) convertView.findViewById(R.id.blia_tv_holder)).setText(StringUtils.object2String(map.get("ACCOUNT_NAME")));
		((TextView) convertView.findViewById(R.id.blia_tv_bank_no)).setText(
				StringUtils.hideString(StringUtils.object2String(map.get("BANKCARDNO")), 4, 4));
		return convertView;
	}
}
