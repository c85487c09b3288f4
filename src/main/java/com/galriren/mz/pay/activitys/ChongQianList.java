/*
 * Lists the recharge channels that 900017 returns for the user and opens the chosen channel's
 * page. onCreate sets the click handler before any data exists, then ChongQianTask posts USRMP.
 * Its onOk replaces list with the GRP rows, and initView builds a new adapter over that list. The
 * click handler reads list by position, so it always sees the list most recently assigned.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.bank.BanKaView2;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 充值方式列表 (900017): one row per channel of GRP (CHANNELNAME); a tap opens the channel's page
 * (BANK_URL) in BanKaView2, with BANK_CODE as "type", as BanKaActivity2 does.
 */
public class ChongQianList extends BaseActivity {

	/**
	 * Stays empty until the reply arrives. No adapter is set before initView, so no row can be
	 * tapped until then.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chong_qian_list);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView lv = (ListView) findViewById(R.id.lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same list the adapter shows, because initView runs right
				// after list is replaced.
				Map<String, Object> map = list.get(position);
				Intent intent = new Intent(ChongQianList.this, BanKaView2.class);
				// Both values pass through object2String, so a missing key arrives as "".
				// BanKaView2 then leaves its page blank.
				intent.putExtra("type", StringUtils.object2String(map.get("BANK_CODE")));
				intent.putExtra("url", StringUtils.object2String(map.get("BANK_URL")));
				startActivity(intent);
			}
		});
		String usermp = ((AppContext) getApplication()).getUserMobileNumber();
		new ChongQianTask().execute(usermp);
	}

	private void initView() {
		SimpleAdapter adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_1,
				new String[] { "CHANNELNAME" }, new int[] { android.R.id.text1 });
		((ListView) findViewById(R.id.lv)).setAdapter(adapter);
	}

	class ChongQianTask extends ProgressTask<String> {
		ChongQianTask() {
			super(ChongQianList.this);
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(ChongQianList.this, "900017"), map);
		}

		@Override
		protected void onOk(Map<String, Object> result) {
			// list is replaced rather than filled, which is why initView must create a new adapter
			// instead of notifying an old one.
			list = rows(result.get("GRP"));
			initView();
		}
	}
}
