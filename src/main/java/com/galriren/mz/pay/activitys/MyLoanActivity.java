/*
 * Lists the user's loans. onCreate sends one background request with the stored mobile number. On
 * a 000000 reply, the GRP value, either a list or a single map, becomes the list the adapter
 * shows. initView runs only when GRP has one of those two shapes. Tapping a row opens
 * MyLoanPicDetail with that row's CREDCHK_ID.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.adapter.MyLoanItemAdapter;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的贷款
 * 
 */
public class MyLoanActivity extends BaseActivity {
	/**
	 * Shared by the adapter and the click handler, so a tapped position indexes the same map the
	 * row was drawn from.
	 */
	private List<Map<String, Object>> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_loan_activity);
		// Loaded once per creation; unlike the bank cards screen, nothing reloads it on resume.
		initData();
	}

	private void initData() {
		// The mobile number is sent as params[0], which becomes the USRMP field of the request.
		String username =((AppContext) this.getApplicationContext()).getUserMobileNumber();
		MyLoanQueryTask myLoanTask = new MyLoanQueryTask();
		myLoanTask.execute(username);
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView lv = (ListView) findViewById(R.id.lv);
		MyLoanItemAdapter adapter = new MyLoanItemAdapter(this, list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MyLoanActivity.this,MyLoanPicDetail.class);
				// toString requires each row map to contain CREDCHK_ID; the detail screen uses
				// this value for its own request.
				intent.putExtra("CREDCHK_ID",list.get(position).get("CREDCHK_ID").toString());
				startActivity(intent);
			}
		});
	}

	class MyLoanQueryTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(MyLoanActivity.this,"800263"), map);
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					list = new ArrayList<Map<String, Object>>();
					Object obj = result.get("GRP");
					// When GRP is a List it replaces the empty list; when it is a single map it is
					// wrapped as one row. If GRP is neither, initView is skipped, so neither the
					// list nor the back button gets a listener.
					if (obj instanceof List) {
						list = (List<Map<String, Object>>) obj;
						initView();
					} else if (obj instanceof Map) {
						list.add((Map<String, Object>) obj);
						initView();
					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(MyLoanActivity.this, result.get("RSPMSG").toString(),Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(MyLoanActivity.this, "网络信号差，请稍后再试.",Toast.LENGTH_SHORT).show();
			}
			// Reached on every path, including the error toasts.
			super.onPostExecute(result);
		}
	}
}
