/*
 * Shows each bank card map as one row with the bank name, the holder and the card number. The
 * number is passed through hideString with 4 and 4, so only its masked form reaches the screen.
 */
package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.View;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 银行卡列表: one row per card of 800025 GRP (BANKNAME, ACCOUNT_NAME, BANKCARDNO shown masked).
 */
public class BankAdapter extends MapListAdapter {

	public BankAdapter(List<Map<String, Object>> list, Context context) {
		super(context, list, R.layout.bank_list_item_adapter);
	}

	@Override
	protected void fill(View row, Map<String, Object> map) {
		setText(row, R.id.blia_tv_bank_name, StringUtils.object2String(map.get("BANKNAME")));
		setText(row, R.id.blia_tv_holder, StringUtils.object2String(map.get("ACCOUNT_NAME")));
		// The raw number stays in the map; only the TextView gets the masked text.
		setText(row, R.id.blia_tv_bank_no, StringUtils.hideString(StringUtils.object2String(map.get("BANKCARDNO")), 4, 4));
	}
}
