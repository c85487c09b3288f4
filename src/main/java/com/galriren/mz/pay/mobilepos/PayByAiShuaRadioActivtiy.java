/*
 * Builds an OrderBean from simple extras and stores it as "orderInfo" before calling the parent
 * onCreate, which reads that extra. A bind request gets the bind order type with no amount. Any
 * other request becomes an account top-up carrying TXAMT and RATE_TYPE.
 */
package com.galriren.mz.pay.mobilepos;

import android.os.Bundle;

import com.galriren.mz.pay.beans.OrderBean;

/**
 * 艾创音频刷卡器（05）的绑定和刷卡充值。调用方只传 BRUSH_INTENT（"绑定刷卡头" 或
 * "刷卡支付"）和 TXAMT、RATE_TYPE、value，这里把它们转成 Pos05Activity 读取的订单，
 * 其余流程与 Pos05Activity 相同。
 */
public class PayByAiShuaRadioActivtiy extends Pos05Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		OrderBean order = new OrderBean();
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
}
