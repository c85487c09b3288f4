/*
 * Shows the details of one quick-payment record. The caller passes the row index as the POSITION
 * string extra; onCreate parses it and starts QuickPaymentDetailTask, which fetches the user's
 * whole record list from service 90022202. On a success code showDetail picks the record at that
 * index, or the only record when the server returns a single map. It then turns the record's
 * pay-type and status codes into labels and fills the text views.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowDialog;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickPaymentDetailActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Row index from the list screen; it indexes the freshly fetched GRP list, so both screens
	 * rely on the server returning records in the same order.
	 */
	private int  position;
	private String mPayType;
	private String mPayStatus;
	private String userName;
	private LinearLayout ll_00;
	private LinearLayout ll_01;
	private Map<String, Object> map;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_payment_detail);
		findViewById(R.id.back).setOnClickListener(this);
		ll_00=(LinearLayout)findViewById(R.id.ll_00);
		ll_01=(LinearLayout)findViewById(R.id.ll_01);
		AppContext ct = (AppContext) getApplicationContext();
		userName = ct.getUserMobileNumber();
		Intent it = getIntent();
		String strPosition = it.getStringExtra("POSITION");
		// Integer.parseInt throws if the extra is missing or not a number, so callers must always
		// supply it.
		position=Integer.parseInt(strPosition);
		QuickPaymentDetailTask task =new QuickPaymentDetailTask();
		task.execute(userName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
	
	@SuppressWarnings("unchecked")
	private void showDetail(Map<String, Object> result) {
		// GRP arrives either as a list of records or as one record map.
		Object obj = result.get("GRP");
		Log.i("PayDetail", "支付详情---"+result);
		if (obj instanceof List) {
			ArrayList<Map<String, Object>> objList = (ArrayList<Map<String, Object>>) obj;
			map = new HashMap<String, Object>();
			map = objList.get(position);
		} else if (obj instanceof Map) {
			// a single record comes back as a map instead of a list
			map = (Map<String, Object>) obj;
		}
										
		String strPayType = StringUtils.object2String(map.get("PAY_TYPE"));
		String strPayStatus =StringUtils.object2String(map.get("ORD_PAY_STATUS"));
		String strPayMoney = StringUtils.object2String(map.get("TXAMT"));
		String strPayNum =StringUtils.object2String(map.get("PAYORDNO"));
		String strPayTime =StringUtils.object2String(map.get("ORD_CRT_TIME"));
		String strOrderStatus = StringUtils.object2String(map.get("ORD_PAY_STATUS"));
		// 0402 is labelled as WeChat scan and 0502 as Alipay scan; for any other code mPayType
		// keeps its earlier value, which is null on first display.
		if ("0402".equals(strPayType)) {
			mPayType = "微信扫码(直连)";
        } else if ("0502".equals(strPayType)) {
        	mPayType = "支付宝扫码(直连)";
		}
        // 01 means success and also reveals ll_01, 02 means failure, and anything else, including
        // a missing status, is shown as not traded.
        if ("01".equals(strPayStatus)) {
            mPayStatus = "成功" ;
            ll_01.setVisibility(View.VISIBLE);
        } else if ("02".equals(strPayStatus)) {
        	mPayStatus = "失败";
        } else {
        	mPayStatus = "未交易";
        }	
        // strOrderStatus reads the same ORD_PAY_STATUS field, so this step gives the same label
        // and both status views show one value.
        if ("01".equals(strOrderStatus)) {
            mPayStatus = "成功" ;
        } else if ("02".equals(strOrderStatus)) {
        	mPayStatus = "失败";
        }
        ((TextView) findViewById(R.id.tv_pay_type)).setText(mPayType);
        ((TextView) findViewById(R.id.tv_deal_type)).setText(mPayStatus);
        ((TextView) findViewById(R.id.tv_deal_money)).setText(strPayMoney + " 元");
        ((TextView) findViewById(R.id.tv_pay_number)).setText(strPayNum);
        ((TextView) findViewById(R.id.tv_deal_time)).setText(strPayTime);
        ((TextView) findViewById(R.id.tv_order_status)).setText(mPayStatus);
	}
	
	class QuickPaymentDetailTask extends AsyncTask<String, Integer, Map<String, Object>> {
		/**
		 * Non-cancelable progress dialog created in onPreExecute and cancelled first in
		 * onPostExecute, so it closes whether or not the request succeeds.
		 */
		private ShowDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(QuickPaymentDetailActivity.this);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(QuickPaymentDetailActivity.this, "90022202"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			dialog.cancel();
			if (result != null) {
				// Any other code, or no response at all, leaves the views unfilled and shows no
				// message.
				if ("000000".equals(result.get("RSPCOD"))) {
					showDetail(result);
				} 
			}
		}
	}

}
