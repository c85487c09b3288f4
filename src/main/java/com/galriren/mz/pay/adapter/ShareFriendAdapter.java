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
 * 我的受邀好友: one row per friend of 900164 INVITEDFRI (USERNAME, USRMP shown masked).
 */
public class ShareFriendAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;

	public ShareFriendAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.share_friend, parent, false);
		}
		Map<String, Object> map = list.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(StringUtils.object2String(map.get("USERNAME")));
		((TextView) convertView.findViewById(R.id.tv)).setText(
				StringUtils.hideString(StringUtils.object2String(map.get("USRMP")), 3, 4));
		return convertView;
	}
}
