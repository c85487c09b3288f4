/*
 * Shows one order's details and routes the user to the next upload step. The PRDORDNO extra and
 * the stored mobile number go out in one background request. A 000000 reply is stored whole in
 * map, and initView copies its fields into eight text views and wires the next button. That button
 * reads QMSTATUS and FKSTATUS at click time and picks an upload screen, passing the order number,
 * a step NUMBER and the reply's MESSAGE.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.bank.SignUploadTwoActivity;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

public class OrderDetail extends BaseActivity {
	/**
	 * The whole successful reply. It is null until then; initView and the next-button handler both
	 * read from it.
	 */
	private Map<String, Object> map;
	/**
	 * Taken from the launching intent and reused both in the request and in the extras for the
	 * next screen.
	 */
	private String prdordno;
	private TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		initData();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initData() {
		prdordno = getIntent().getStringExtra("PRDORDNO");
		String username = ((AppContext) this.getApplicationContext()).getUserMobileNumber();
		OrderDetailTask task = new OrderDetailTask();
		// params[0] becomes USRMP and params[1] becomes prdOrdNo in doInBackground.
		task.execute(username, prdordno);
	}

	private void initView() {
		// The views are looked up only here, after the reply arrives, so the fields stay null
		// until a successful reply.
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tv3 = (TextView) findViewById(R.id.tv3);
		tv4 = (TextView) findViewById(R.id.tv4);
		tv5 = (TextView) findViewById(R.id.tv5);
		tv6 = (TextView) findViewById(R.id.tv6);
		tv7 = (TextView) findViewById(R.id.tv7);
		tv8 = (TextView) findViewById(R.id.tv8);
		tv1.setText(StringUtils.object2String(map.get("ORDSTATUSNAME")));
		tv2.setText(StringUtils.object2String(map.get("PRDORDNO")));
		tv3.setText(StringUtils.object2String(map.get("ORDERDATE")));
		tv4.setText(StringUtils.object2String(map.get("TRANSORTNAME")));
		// Unlike the other fields, the payment account value goes through StringUtils.hideString
		// with 4 and 4 before it is shown.
		tv5.setText(StringUtils.hideString(StringUtils.object2String(map.get("BANKPAYACNO")), 4,4));
		tv6.setText(StringUtils.object2String(map.get("ORDAMT")));
		tv7.setText(StringUtils.object2String(map.get("TAUDITSTATUS")));
		tv8.setText(StringUtils.object2String(map.get("REFUSESMR")));
		// Wired only after a successful reply, so before that, or after a failed request, the
		// button has no listener.
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String condition1 = StringUtils.object2String(map.get("QMSTATUS"));
				String condition2 = StringUtils.object2String(map.get("FKSTATUS"));
				// The combined check must come first, or the next branch would catch it. Both "2"
				// opens SignUploadTwoActivity with NUMBER "2"; only QMSTATUS "2" opens it with
				// NUMBER "1"; only FKSTATUS "2" opens UploadRiskPhoto with NUMBER "1"; otherwise
				// the tap does nothing.
				if("2".equals(condition1)&&"2".equals(condition2)){
					Intent intent = new Intent(OrderDetail.this,SignUploadTwoActivity.class);
					intent.putExtra("PRDORDNO", prdordno);
					intent.putExtra("NUMBER", "2");
					intent.putExtra("MESSAGE",StringUtils.object2String(map.get("MESSAGE")));
					startActivity(intent);
				}else if("2".equals(condition1)){
					Intent intent = new Intent(OrderDetail.this,
							SignUploadTwoActivity.class);
					intent.putExtra("PRDORDNO", prdordno);
					intent.putExtra("NUMBER", "1");
					intent.putExtra("MESSAGE",StringUtils.object2String(map.get("MESSAGE")));
					startActivity(intent);
				}else if("2".equals(condition2)){
					Intent intent = new Intent(OrderDetail.this,
							UploadRiskPhoto.class);
					intent.putExtra("PRDORDNO", prdordno);
					intent.putExtra("NUMBER", "1");
					intent.putExtra("MESSAGE",StringUtils.object2String(map.get("MESSAGE")));
					startActivity(intent);
				}
			}
		});
	}

	class OrderDetailTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			// This request names the order key prdOrdNo in mixed case, while the reply field read
			// in initView is PRDORDNO.
			map.put("prdOrdNo", params[1]);
			return NetCommunicate.getData(URLUtil.getURL(OrderDetail.this,"800029"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// The reply map itself is kept, so every later read of map sees the values
					// from this reply.
					map = result;
					initView();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					// A reply code of 099990 goes to checkLogin; any other code shows the server's
					// RSPMSG.
					checkLogin();
				} else {
					Toast.makeText(OrderDetail.this,result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(OrderDetail.this, "网络信号差，请稍后再试",Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
