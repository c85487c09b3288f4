/*
 * Reuses the OrderDetail screen for a recharge record by renaming the order-number extra the
 * record list passes.
 */
package com.galriren.mz.pay;

import android.os.Bundle;

import com.galriren.mz.pay.activitys.OrderDetail;

/**
 * 充值交易详情。与 OrderDetail 是同一个界面（800029）：记录列表传 extra "prdOrdNo"，
 * OrderDetail 读 "PRDORDNO"，这里把它交过去。
 */
public class RechargeDetailActivity extends OrderDetail {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra is copied before super.onCreate, so OrderDetail finds it from the start.
		getIntent().putExtra("PRDORDNO", getIntent().getStringExtra("prdOrdNo"));
		super.onCreate(savedInstanceState);
	}
}
