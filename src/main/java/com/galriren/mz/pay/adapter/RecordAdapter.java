/*
 * Fills one transfer-record row per map: the counterpart's mobile number from USRMPT, the amount
 * with a 元 suffix, the order date and the status name.
 */
package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.View;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 转账记录: one row per transfer of 9100009 GRP (USRMPT, TXAMT, ORDERDATE, ORDSTATUSNAME).
 */
public class RecordAdapter extends MapListAdapter {

	public RecordAdapter(Context context, List<Map<String, Object>> list) {
		super(context, list, R.layout.trans_record_item);
	}

	@Override
	protected void fill(View row, Map<String, Object> map) {
		// MapListAdapter reuses rows, so all four fields are set on every fill and no text from an
		// earlier row can remain.
		setText(row, R.id.tv_trans_record_no, StringUtils.object2String(map.get("USRMPT")));
		setText(row, R.id.tv_trans_record_balance, StringUtils.object2String(map.get("TXAMT")) + "元");
		setText(row, R.id.tv_trans_record_date, StringUtils.object2String(map.get("ORDERDATE")));
		setText(row, R.id.tv_trans_record_status, StringUtils.object2String(map.get("ORDSTATUSNAME")));
	}
}
