/*
 * Shows the images of one loan record in a grid. The CREDCHK_ID extra from the caller and the
 * stored mobile number go out in one background request. The GRP value of a 000000 reply becomes
 * the adapter's list. Unlike the loan list, initView runs for any 000000 reply, so an absent GRP
 * gives an empty grid with the back button still wired. Other codes show RSPMSG or go through
 * checkLogin, and a null reply shows a network toast.
 */
package com.galriren.mz.pay.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.adapter.LoanPicGridViewAdapter;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的贷款图片详情
 * 
 */
public class MyLoanPicDetail extends BaseActivity {
	private List<Map<String, Object>> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_loan_pic_detail);
		initData();
	}

	private void initData() {
		// Set by MyLoanActivity from the tapped row; the value is null if the extra is absent.
		String credchk = getIntent().getStringExtra("CREDCHK_ID");
		String username = ((AppContext) this.getApplicationContext()).getUserMobileNumber();
		MyLoanPicDetailTask task = new MyLoanPicDetailTask();
		// The argument order matters: params[0] becomes USRMP and params[1] becomes CREDCHK_ID in
		// doInBackground.
		task.execute(username, credchk);
	}

	private void initView() {
		GridView gridView = (GridView) findViewById(R.id.gv);
		LoanPicGridViewAdapter adapter = new LoanPicGridViewAdapter(this, list);
		gridView.setAdapter(adapter);
		// The back button is wired only after a 000000 reply, so on failure or before the reply
		// arrives it has no listener.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	class MyLoanPicDetailTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("CREDCHK_ID", params[1]);
			return NetCommunicate.getData(URLUtil.getURL(MyLoanPicDetail.this,"800264"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					list = new ArrayList<Map<String, Object>>();
					Object obj = result.get("GRP");
					if (obj instanceof List) {
						// A List from GRP replaces the empty list; a single map becomes the only
						// tile.
						list = (List<Map<String, Object>>) obj;
					} else if (obj instanceof Map) {
						list.add((Map<String, Object>) obj);
					}
					initView();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(MyLoanPicDetail.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(MyLoanPicDetail.this, "网络信号差，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
