/*
 * Builds the order from simple extras before the parent onCreate, which reads "orderInfo", and
 * changes only the final step. For a bind request, nextStep sends the terminal number from the
 * order's card info, with POSTYPE "03", to BoundMobilePos. Every other order follows the parent's
 * flow.
 */
package com.galriren.mz.pay.mobilepos;

import android.content.Intent;
import android.os.Bundle;

import com.galriren.mz.pay.BoundMobilePos;
import com.galriren.mz.pay.beans.OrderBean;

/**
 * BBPOS 音频刷卡器（03）的绑定和刷卡充值。调用方只传 BRUSH_INTENT（"绑定刷卡头" 或
 * "刷卡支付"）和 TXAMT、RATE_TYPE、value，这里把它们转成 Pos04Activity 读取的订单，
 * 刷卡流程沿用 Pos04Activity；绑定时以刷卡器 KSN 前 12 位去绑定。
 */
public class PayByEmvCardActivity extends Pos04Activity {

	private OrderBean order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		order = new OrderBean();
		if ("绑定刷卡头".equals(getIntent().getStringExtra("BRUSH_INTENT"))) {
			order.setOrderType("绑定刷卡器");
		} else {
			order.setOrderType("账户充值");
			order.setAmountSum(getIntent().getStringExtra("TXAMT"));
			order.setRateType(getIntent().getStringExtra("RATE_TYPE"));
		}
		getIntent().putExtra("orderInfo", order);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void nextStep() {
		// Only bind orders are handled here; every other type goes on to the parent's nextStep.
		if ("绑定刷卡器".equals(order.getOrderType())) {
			Intent intent = new Intent(this, BoundMobilePos.class);
			intent.putExtra("TRMMODNO", order.getEmvCardInfo().getTrmmodno());
			intent.putExtra("POSTYPE", "03");
			startActivity(intent);
			finish();
		} else {
			super.nextStep();
		}
	}
}
