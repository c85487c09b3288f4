package com.galriren.mz.pay.activitys;

import com.galriren.mz.pay.R;

/**
 * 微信收款: the Alipay screen with its own layout and the WeChat pay type "0402".
 */
public class WechatActivity extends AlipayActivity {

	@Override
	protected void setView() {
		payType = "0402";
		setContentView(R.layout.activity_wechat);
		bindViews(R.id.wechat_tv_back, R.id.wechat_tv_set_txamt, R.id.tv_wechat_user, R.id.tv_wechat_id,
				R.id.wechat_tv_pic);
	}
}
