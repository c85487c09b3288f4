/*
 * Quick-collection screen: it shows the amount passed in the QUICKPAY extra, loads an explanatory
 * text with PMExplainTask, and starts a payment when the Alipay or WeChat row is tapped. Each tap
 * runs a QTTask with the user's mobile number, the amount, a fixed rate type and the pay type for
 * that row. On a success code QTTask reads BUSCONTENT from the response and opens AlipayActivity
 * or WechatActivity with it. mPayType links onClick and QTTask: it is written on the tap and read
 * again when the request returns.
 */
package com.galriren.mz.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickPaymentActivity extends BaseActivity implements View.OnClickListener{
	private String strResult;
	private TextView tv_quick_payment;
	private TextView tv_qp_explain;
	private TextView tv_qp_explain01;
	private RelativeLayout rl_alipay;
	private RelativeLayout rl_wechat;
	private List<Map<String, Object>> mLists;
	private String amount;
	/**
	 * Rate type sent with every payment request; no code here changes it.
	 */
	private String rateTypeID ="CHNEL05";
	/**
	 * Set by onClick and read again in QTTask.onPostExecute to pick the next screen, so it holds
	 * the choice of the latest tap.
	 */
	private String mPayType;
	private String busContent;
	private String username;
	private String txExplain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_payment);
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText("快捷收款");
		tv_quick_payment = (TextView) findViewById(R.id.tv_quick_payment);
		tv_qp_explain = (TextView) findViewById(R.id.tv_qp_explain);
		tv_qp_explain01 = (TextView) findViewById(R.id.tv_qp_explain01);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rl_alipay = (RelativeLayout) findViewById(R.id.rl_alipay);
		rl_wechat = (RelativeLayout) findViewById(R.id.rl_wechat);
		rl_alipay.setOnClickListener(this);
		rl_wechat.setOnClickListener(this);
		AppContext ct = (AppContext) getApplication();
		username = ct.getUserMobileNumber();
		Intent it = getIntent();
		// Amount passed in by the caller; it is shown as given and forwarded unchanged in the
		// payment request.
		amount = it.getStringExtra("QUICKPAY");
		tv_quick_payment.setText("￥ "+ amount);
		
		// Arguments are the function id and then the mobile number, in the order doInBackground
		// reads them.
		PMExplainTask task = new PMExplainTask();
		task.execute("FC00013",username);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_alipay:
			// 0502 is sent for the Alipay row and 0402 for the WeChat row; QTTask.onPostExecute
			// maps the same codes back to the matching screen.
			mPayType="0502";
			QTTask task = new QTTask();
			task.execute(username,amount,rateTypeID,mPayType);
			break;
		case R.id.rl_wechat:
			mPayType="0402";
			QTTask task2 = new QTTask();
			task2.execute(username,amount,rateTypeID,mPayType);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Loads the description for a function id from service 800807 and shows it; any failure only
	 * produces a toast.
	 */
	class PMExplainTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("APPFUNID", params[0]);
			map.put("USRMP", params[1]);
			return NetCommunicate.getData(URLUtil.getURL(
					QuickPaymentActivity.this, "800807"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				// On success the description fills tv_qp_explain and its heading label becomes
				// visible; any other code shows the server's RSPMSG.
				if ("000000".equals(result.get("RSPCOD"))) {
					txExplain = StringUtils.object2String(result.get("APPFUNDES"));
					tv_qp_explain01.setVisibility(View.VISIBLE);
					tv_qp_explain.setText(txExplain);
				} else if ("099990".equals(result.get("RSPCOD"))) {
					Toast.makeText(QuickPaymentActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(QuickPaymentActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// A null result is treated as a network failure.
				Toast.makeText(QuickPaymentActivity.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	class QTTask extends AsyncTask<String, Integer, Map<String, Object>> {
		/**
		 * The dialog is built when the task is constructed on the main thread, shown before the
		 * request and cancelled first thing in onPostExecute, so it closes on every outcome.
		 */
		ProgressDialog pd = new ProgressDialog(QuickPaymentActivity.this,
				ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);

		@Override
	 	protected void onPreExecute() {
		pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}
		
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("AMOUNT", params[1]);
			map.put("RATE_TYPE", params[2]);
			map.put("PAY_TYPE", params[3]);
			return NetCommunicate.getData(URLUtil.getURL(
					QuickPaymentActivity.this, "900222"), map);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			// A null result only closes the dialog; no message is shown.
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// ONLINEPAYLST is cast to a map here, and its BUSCONTENT is handed to the
					// payment screen as the ATSRT extra.
					Object obj = result.get("ONLINEPAYLST");
					Map<String, Object> map = (Map<String, Object>) obj;
					busContent = StringUtils.object2String(map.get("BUSCONTENT"));
					// The screen is chosen from mPayType, the latest tapped option; any other
					// value opens nothing.
					if("0502".equals(mPayType)){
						Intent intent = new Intent(QuickPaymentActivity.this,
								AlipayActivity.class);
						intent.putExtra("ATSRT", busContent);
						startActivity(intent);
					}else if("0402".equals(mPayType)){
						Intent intent = new Intent(QuickPaymentActivity.this,
								WechatActivity.class);
						intent.putExtra("ATSRT", busContent);
						startActivity(intent);
					}
				}else {
					Toast.makeText(QuickPaymentActivity.this, StringUtils.object2String(result.get("RSPMSG")), Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

}
