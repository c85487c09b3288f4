package com.galriren.mz.pay.activitys;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.ReplyTask;
import com.galriren.mz.pay.utils.StringUtils;

import java.util.Map;

/**
 * ReplyTask as these screens show it: a "请稍后..." progress dialog, "网络信号差，请稍后再试" when there is
 * no reply, and RSPMSG ("" when missing) when it is refused.
 */
abstract class ProgressTask<P> extends ReplyTask<P> {

	ProgressTask(BaseActivity activity) {
		super(activity);
	}

	@Override
	protected Dialog newDialog() {
		ProgressDialog pd = new ProgressDialog(activity);
		pd.setMessage("请稍后...");
		return pd;
	}

	@Override
	protected String noReply() {
		return "网络信号差，请稍后再试";
	}

	@Override
	protected String refused(Map<String, Object> result) {
		return StringUtils.object2String(result.get("RSPMSG"));
	}
}
