/*
 * Lists the friends the current user has invited, reusing the record list layout with its own
 * title. `onCreate` starts `ShareFriendTask` with the user's mobile number. `onPostExecute` turns
 * `INVITEDFRI` into a list, whether it came as a list, a single map or neither, and only then
 * builds the adapter. A `099990` code goes to `checkLogin`, other codes show the server message,
 * and no response shows a network toast.
 */
package com.galriren.mz.pay.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.adapter.ShareFriendAdapter;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareFriend extends BaseActivity {
	/**
	 * Stays null until a successful response; `initView` is called only after it has been
	 * assigned.
	 */
	private List<Map<String, Object>> list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_activity);
		initData();
		((TextView)findViewById(R.id.title)).setText("我的受邀好友");
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Built after `list` is set in `onPostExecute`, so the adapter never sees a null list.
	 */
	private void initView() {
		ShareFriendAdapter shareadapter = new ShareFriendAdapter(this, list);
		((ListView)findViewById(R.id.lv)).setAdapter(shareadapter);
	}
	private void initData() {
		String username = ((AppContext)getApplicationContext()).getUserMobileNumber();
		ShareFriendTask task = new ShareFriendTask();
		task.execute(new String[]{username});
		
	}
	class ShareFriendTask extends AsyncTask<String, Integer, Map<String, Object>>{

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			// Runs off the UI thread with the user's mobile number as `USRMP`; a null return means
			// no response.
			return NetCommunicate.getData(URLUtil.getURL(ShareFriend.this,"900164"), map);
		}
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					Object obj = result.get("INVITEDFRI");
					// The friends field may be a list or a single map; both are turned into a list
					// for the adapter.
					if( obj instanceof List){
						list = (List<Map<String, Object>>) obj;
					}else if(obj instanceof Map){
						list = new ArrayList<Map<String, Object>>();
						list.add((Map<String, Object>) obj);
					}else{
						list = new ArrayList<Map<String, Object>>();
					}
					// initView runs even when INVITEDFRI matched neither shape, with an empty list.
					initView();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					// Code `099990` is passed to `checkLogin`.
					checkLogin();
				} else {
					// Any other response code shows the server's `RSPMSG`.
					Toast.makeText(ShareFriend.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(ShareFriend.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT)
						.show();
			}
			super.onPostExecute(result);
		}
		
	}

	
}
