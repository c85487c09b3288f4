/*
 * Fills one transaction-record row per map. The product, status, order number and date go in as
 * text, and the amount gets a 元 suffix.
 */
package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.View;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 交易记录: one row per order of 800017 GRP (TRANSORTNAME, ORDSTATUSNAME, PRDORDNO, ORDERDATE, ORDAMT).
 */
public class DealRecordAdapter extends MapListAdapter {

	public DealRecordAdapter(Context context, List<Map<String, Object>> list) {
		super(context, list, R.layout.deal_record_item);
	}

	@Override
	protected void fill(View row, Map<String, Object> map) {
		setText(row, R.id.tv_deal_record_pro, StringUtils.object2String(map.get("TRANSORTNAME")));
		setText(row, R.id.tv_deal_record_status, StringUtils.object2String(map.get("ORDSTATUSNAME")));
		setText(row, R.id.tv_deal_record_name, StringUtils.object2String(map.get("PRDORDNO")));
		setText(row, R.id.tv_deal_record_date, StringUtils.object2String(map.get("ORDERDATE")));
		// The suffix is added even when ORDAMT is missing, so such a row shows 元 alone.
		setText(row, R.id.tv_deal_record_amount, StringUtils.object2String(map.get("ORDAMT")) + "元");
	}
}
