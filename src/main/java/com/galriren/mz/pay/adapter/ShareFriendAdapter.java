/*
 * Shows each invited friend as a name and a mobile number masked by hideString with 3 and 4.
 */
package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.View;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 我的受邀好友: one row per friend of 900164 INVITEDFRI (USERNAME, USRMP shown masked).
 */
public class ShareFriendAdapter extends MapListAdapter {

	public ShareFriendAdapter(Context context, List<Map<String, Object>> list) {
		super(context, list, R.layout.share_friend);
	}

	@Override
	protected void fill(View row, Map<String, Object> map) {
		setText(row, R.id.title, StringUtils.object2String(map.get("USERNAME")));
		// Same masking call as BankAdapter, but with 3 instead of 4 as the first count.
		setText(row, R.id.tv, StringUtils.hideString(StringUtils.object2String(map.get("USRMP")), 3, 4));
	}
}
