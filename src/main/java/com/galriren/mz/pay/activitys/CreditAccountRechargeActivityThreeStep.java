/*
 * Confirms a payment order built by the amount-entry step, fetches its fee and the user's
 * card-reader type, and sends the order on to a reader-specific payment screen. onCreate unpacks
 * the order, and initData starts QueryUserInfo plus one fee query chosen by the order type. The
 * tasks write their results into the shared fields termType, fee and isClick, and a fee result
 * draws the labels through the updateUI handler. The next button gives a useful result only after
 * both queries have returned.
 */
package com.galriren.mz.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.beans.BankInfoBean;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.mobilepos.AiShuaBluetoothActivity;
import com.galriren.mz.pay.mobilepos.NewLandPayActivity;
import com.galriren.mz.pay.mobilepos.PayByAiShuaRadioActivtiy;
import com.galriren.mz.pay.mobilepos.PayByBBPOSActivity;
import com.galriren.mz.pay.mobilepos.Pos07Activity;
import com.galriren.mz.pay.mobilepos.QPOSBluetoothActivity;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

public class CreditAccountRechargeActivityThreeStep extends BaseActivity
		implements OnClickListener {
	private TextView tvName, tvHolderName, tvCardNo, tvAccountSum, tvPoundage,
			tvAccount;
	private BankInfoBean bank;
	/**
	 * The amount string from the order. It fills both amount labels and is sent as TXAMT.
	 */
	private String account;
	private OrderBean orderInfo;
	/**
	 * Holds RSPMSG from the latest fee query: the fee text on 000000, or the server's message on
	 * any other code except 099990.
	 */
	private String fee;
	private String type;
	/**
	 * Starts true and is cleared only when a fee query returns a code other than 000000 or 099990.
	 * While it is false, next shows the stored message instead of going on.
	 */
	private boolean isClick = true;
	/**
	 * Set only by QueryUserInfo on 000000. Until then it is null, so next reports a poor network.
	 */
	private String termType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_account_recharge_three_step);
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		System.out.println("creditAccountRechargeActivity............"
				+ orderInfo);
		// The card number shown and sent in the credit fee query comes from this receipt bank
		// info, which the earlier steps filled.
		bank = orderInfo.getReceiptBankInfo();
		bank.setBankName("");
		account = orderInfo.getAmount();
		type = orderInfo.getOrderType();
		initData();
		findViewById(R.id.carts_btn_next_step).setOnClickListener(this);
		findViewById(R.id.carts_tv_back).setOnClickListener(this);
	}

	private void initData() {
		String usermp = ((AppContext) getApplicationContext())
				.getUserMobileNumber();
		QueryUserInfo queryUserInfo = new QueryUserInfo();
		queryUserInfo.execute(usermp);
		// The order type picks the fee query. The credit query also sends the card number as
		// TGETACCNO, while the transfer query sends only the phone number and the amount.
		if ("信用卡还款".equals(type)) {
			QueryCreditFeeTask feeTask = new QueryCreditFeeTask();
			feeTask.execute(usermp, bank.getBankNum(), account);
		} else {
			QueryAccountTransferFee task1 = new QueryAccountTransferFee();
			task1.execute(usermp, account);
		}
	}

	/**
	 * Reached only through updateUI after a fee query returns a code other than 099990. On a null
	 * result or 099990 the labels stay unfilled.
	 */
	private void initView() {
		tvName = (TextView) findViewById(R.id.carts_tv_name);
		tvHolderName = (TextView) findViewById(R.id.carts_tv_holder_name);
		tvCardNo = (TextView) findViewById(R.id.carts_tv_card_no);
		tvAccountSum = (TextView) findViewById(R.id.carts_tv_account_sum);
		tvAccount = (TextView) findViewById(R.id.carts_tv_account);
		tvPoundage = (TextView) findViewById(R.id.carts_tv_poundage);
		String str;
		if ("信用卡还款".equals(type)) {
			str = "【" + getResources().getString(R.string.app_name) + "】信用卡还款";
		} else {
			str = "【" + getResources().getString(R.string.app_name) + "】转账";
		}
		tvName.setText(str);
		tvHolderName.setText(bank.getHolderName());
		tvCardNo.setText(StringUtils.hideString(bank.getBankNum(), 8, 3));
		tvAccount.setText("￥" + account + "元");
		tvAccountSum.setText("￥" + account + "元");
		tvPoundage.setText(fee);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.carts_btn_next_step) {
			gotoNextStep();
		}
		if (id == R.id.carts_tv_back) {
			finish();
		}
	}

	/**
	 * Checks in order: a failed fee query blocks with its message, a missing termType blocks with
	 * a network toast, and otherwise termType picks the activity and the tratyp extra. For
	 * example, "03" opens PayByBBPOSActivity with tratyp "04", while "L08" and "X08" both open
	 * QPOSBluetoothActivity and differ only in tratyp.
	 */
	private void gotoNextStep() {
		if(!isClick){
			Toast.makeText(CreditAccountRechargeActivityThreeStep.this, fee, Toast.LENGTH_SHORT).show();
			return;
		}
		if (termType != null && !"".equals(termType)) {
			Intent intent = new Intent();
			String tratype = null;
			if ("03".equals(termType)) {
				intent.setClass(CreditAccountRechargeActivityThreeStep.this,
						PayByBBPOSActivity.class);
				tratype = "04";
			} else if ("05".equals(termType)) {
				intent.setClass(CreditAccountRechargeActivityThreeStep.this,
						PayByAiShuaRadioActivtiy.class);
				// The class is set for "05", but the method returns after the unsupported toast,
				// so nothing starts, the same as for an unknown type.
				Toast.makeText(CreditAccountRechargeActivityThreeStep.this,
						"暂不支持的刷卡器类型", Toast.LENGTH_SHORT).show();
				return;
			} else if ("06".equals(termType)) {
				intent.setClass(CreditAccountRechargeActivityThreeStep.this,
						NewLandPayActivity.class);
				tratype = "06";
			} else if ("L01".equals(termType)) {
				intent.setClass(CreditAccountRechargeActivityThreeStep.this,
						AiShuaBluetoothActivity.class);
				tratype = "L01";
			} else if ("07".equals(termType)) {
				intent.setClass(CreditAccountRechargeActivityThreeStep.this,
						Pos07Activity.class);
				tratype = "07";
			} else if ("L08".equals(termType)) {
				intent.setClass(CreditAccountRechargeActivityThreeStep.this,
						QPOSBluetoothActivity.class);
				tratype = "L08";
			} else if ("X08".equals(termType)) {
				intent.setClass(CreditAccountRechargeActivityThreeStep.this,
						QPOSBluetoothActivity.class);
				tratype = "X08";
			} else {
				Toast.makeText(CreditAccountRechargeActivityThreeStep.this,
						"暂不支持的刷卡器类型", Toast.LENGTH_SHORT).show();
				return;
			}
			// Written just before sending, so the payment screen sees the fee from the latest
			// query. The sum is the plain entered amount.
			orderInfo.setAmountSum(account);
			orderInfo.setFee(fee);
			intent.putExtra("orderInfo", orderInfo);
			intent.putExtra("tratyp", tratype);
			startActivity(intent);
		} else {
			Toast.makeText(CreditAccountRechargeActivityThreeStep.this,
					"网络信号差", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Built on the main thread when the activity is created, so initView runs on the main looper
	 * after the posting onPostExecute has returned. Only what == 1 is acted on.
	 */
	private Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				initView();
			}
		}
	};

	/**
	 * The params are phone, card number and amount, in that order. A progress dialog covers the
	 * request and is cancelled before the result is inspected.
	 */
	class QueryCreditFeeTask extends AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(CreditAccountRechargeActivityThreeStep.this);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("TGETACCNO", params[1]);
			map.put("TXAMT", params[2]);
			return NetCommunicate.getData(
					URLUtil.getURL(
							CreditAccountRechargeActivityThreeStep.this,
							"800711"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					isClick = true;
					fee = StringUtils.object2String(result.get("RSPMSG"));
					updateUI.sendEmptyMessage(1);
				}else if("099990".equals(result.get("RSPCOD"))){
					// Hands off to checkLogin from BaseActivity and leaves fee, isClick and the
					// labels as they were.
					checkLogin();
				}else {
					// The server's message is kept as fee, so the fee label shows it and later
					// taps on next repeat it.
					isClick = false;
					fee = result.get("RSPMSG").toString();
					updateUI.sendEmptyMessage(1);
					Toast.makeText(
							CreditAccountRechargeActivityThreeStep.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(CreditAccountRechargeActivityThreeStep.this,
						"网络信号差", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Handles results the same way as QueryCreditFeeTask, but calls 800721 with only the phone
	 * number and the amount.
	 */
	class QueryAccountTransferFee extends AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(CreditAccountRechargeActivityThreeStep.this);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("TXAMT", params[1]);
			return NetCommunicate.getData(
					URLUtil.getURL(
							CreditAccountRechargeActivityThreeStep.this,
							"800721"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					isClick = true;
					fee = StringUtils.object2String(result.get("RSPMSG"));
					updateUI.sendEmptyMessage(1);
				}else if("099990".equals(result.get("RSPCOD"))){
					checkLogin();
				}else {
					isClick = false;
					fee = result.get("RSPMSG").toString();
					updateUI.sendEmptyMessage(1);
					Toast.makeText(
							CreditAccountRechargeActivityThreeStep.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(CreditAccountRechargeActivityThreeStep.this,
						"网络信号差", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Has no dialog and touches no views. It only stores termType, and taps on next made before it
	 * finishes report a poor network.
	 */
	class QueryUserInfo extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(
					URLUtil.getURL(
							CreditAccountRechargeActivityThreeStep.this,
							"800003"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					termType = result.get("TERMTYPE").toString();
				}else if("099990".equals(result.get("RSPCOD"))){
					checkLogin();
				} else {
					Toast.makeText(
							CreditAccountRechargeActivityThreeStep.this,
							result.get("RSPMSG").toString(),

							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(CreditAccountRechargeActivityThreeStep.this,
						"网络信号差", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
