/*
 * Lets the user move money from one of two balance accounts to their bound bank card. On creation
 * it starts two background queries for the logged-in mobile number. One fills bankInfo and the
 * masked card views, and the other builds availaCash and clearCash and preselects the cash
 * account. The chooser opens ChoosePayActivity with both accounts and takes back the one picked.
 * The next button packs the card, the entered amount and an order type derived from the shown
 * account name into an OrderBean for Account2BankTransferConfirm. Both queries send a 099990 reply
 * to checkLogin and show the server message for other codes that are not 000000.
 */
package com.galriren.mz.pay.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowDialog;
import com.galriren.mz.pay.beans.Account;
import com.galriren.mz.pay.beans.BankInfoBean;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 余额账户转出
 */

public class ClearFormBankActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * The names are shown on screen and compared again in onClick, so the chosen account is
	 * recognised by its displayed text; the codes "1" and "0" become the order type.
	 */
	private static final String AVAILA_CASH_NAME = "现金账户";
	private static final String CLEAR_CASH_NAME = "清算账户";
	private static final String AVAILA_CASH = "1";
	private static final String CLEAR_CASH = "0";
	private BankInfoBean bankInfo;// 卡信息
	private Account availaCash;
	private Account clearCash;
	private TextView tvHolderName;
	private TextView tvBankNum;
	private TextView tvBankName;
	private TextView tvPayMethod;
	private TextView tvTxamt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clean_form_bank);
		initView();
		String username = ((AppContext) getApplicationContext())
				.getUserMobileNumber();
		BankCardQueryTask task = new BankCardQueryTask();
		task.execute(username);
		QueryBalanceTask task2 = new QueryBalanceTask();
		task2.execute(username);
	}

	private void initView() {
		tvHolderName = (TextView) findViewById(R.id.cfb_tv_holder_name);
		tvBankNum = (TextView) findViewById(R.id.cfb_tv_bank_num);
		tvBankName = (TextView) findViewById(R.id.cfb_tv_bank);
		tvPayMethod = (TextView) findViewById(R.id.cfb_tv_pay_method);
		tvTxamt = (TextView) findViewById(R.id.cfb_tv_txamt);

		findViewById(R.id.cfb_view_choose).setOnClickListener(this);
		findViewById(R.id.cfb_btn_next).setOnClickListener(this);
		findViewById(R.id.cfb_tv_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cfb_view_choose:
			// Both accounts come from QueryBalanceTask, so until it has succeeded the chooser
			// stays closed, since ChoosePayActivity reads both balances.
			if (clearCash == null || availaCash == null) {
				Toast.makeText(this, "正在查询余额，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(this, ChoosePayActivity.class);
			intent.putExtra("clearCash", clearCash);
			intent.putExtra("availaCash", availaCash);
			// Passing 2 hides the bank-card row in ChoosePayActivity, and request code 2 is
			// matched in onActivityResult.
			intent.putExtra("num", 2);
			startActivityForResult(intent, 2);
			break;
		case R.id.cfb_btn_next:
			EditText etTxamt = (EditText) findViewById(R.id.cfb_et_account);
			String txamt = etTxamt.getText().toString();
			// Only an empty field is rejected; the raw text is used for both the amount and the
			// amount sum.
			if (txamt == null || "".equals(txamt)) {
				Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent1 = new Intent(this,
						Account2BankTransferConfirm.class);
				OrderBean orderInfo = new OrderBean();
				// bankInfo is still null if the card query has not succeeded.
				orderInfo.setReceiptBankInfo(bankInfo);
				orderInfo.setAmount(txamt);
				orderInfo.setAmountSum(txamt);
				// Any label other than CLEAR_CASH_NAME gives order type "1", including the
				// layout's initial text if the balance query has not returned.
				String payMethod = tvPayMethod.getText().toString();
				if (CLEAR_CASH_NAME.equals(payMethod)) {
					orderInfo.setOrderType(CLEAR_CASH);
				} else {
					orderInfo.setOrderType(AVAILA_CASH);
				}
				intent1.putExtra("orderInfo", orderInfo);
				startActivity(intent1);
			}
			break;
		case R.id.cfb_tv_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned Account supplies the method label, which onClick later reads to pick the
		// order type, and the balance shown in tvTxamt.
		if (Activity.RESULT_OK == resultCode && requestCode == 2) {
			Account account = (Account) data.getSerializableExtra("Account");
			tvPayMethod.setText(account.getAccountName());
			tvTxamt.setText(account.getAccountBalance());
		}
	}

	/**
	 * 查询余额账户
	 */
	class QueryBalanceTask extends
			AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			// The request sends only the mobile number under USRMP; the reply is read for
			// AVAILACASH and CLEARCASH.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(
					ClearFormBankActivity.this,
					"800013"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// Accounts are created only on a 000000 reply, so any other outcome leaves
					// both null and keeps the chooser blocked.
					availaCash = new Account();
					clearCash = new Account();
					availaCash.setAccountCode(AVAILA_CASH);
					availaCash.setAccountBalance(StringUtils.object2String(result
							.get("AVAILACASH")));
					availaCash.setAccountName(AVAILA_CASH_NAME);
					clearCash.setAccountCode(CLEAR_CASH);
					clearCash.setAccountBalance(StringUtils.object2String(result
							.get("CLEARCASH")));
					clearCash.setAccountName(CLEAR_CASH_NAME);
					// Preselects the cash account, which also makes order type "1" the default.
					tvPayMethod.setText(availaCash.getAccountName());
					tvTxamt.setText(availaCash.getAccountBalance());
				} else if ("099990".equals(result
						.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(ClearFormBankActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(ClearFormBankActivity.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * 查询绑定的银行卡
	 */
	class BankCardQueryTask extends
			AsyncTask<String, Integer, Map<String, Object>> {
		ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			// The dialog is shown only for the card query and is cancelled at the start of
			// onPostExecute on every path.
			dialog = new ShowDialog(ClearFormBankActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(
					ClearFormBankActivity.this,
					"800025"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			dialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// GRP is one map, or a list with the settlement card first. An absent value
					// leaves bankInfo null and the card views blank.
					Object obj = result.get("GRP");
					if (obj instanceof List) {
						obj = ((List<?>) obj).get(0);
					}
					if (obj instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) obj;
						bankInfo = new BankInfoBean();
						bankInfo.setBankName(StringUtils.object2String(map
								.get("BANKNAME")));
						bankInfo.setBankNum(StringUtils.object2String(map
								.get("BANKCARDNO")));
						bankInfo.setHolderName(StringUtils.object2String(map
								.get("ACCOUNT_NAME")));
						// The card number goes to hideString with 4 and 4. The holder name uses 1
						// and 0 when it is shorter than three characters and 1 and 1 otherwise, so
						// a two-character name takes (1, 0) and a three-character one takes (1,
						// 1).
						tvBankNum.setText(StringUtils.hideString(bankInfo
								.getBankNum(), 4, 4));
						if (bankInfo.getHolderName().length() < 3) {
							tvHolderName.setText(StringUtils.hideString(
									bankInfo.getHolderName(), 1, 0));
						} else {
							tvHolderName.setText(StringUtils.hideString(
									bankInfo.getHolderName(), 1, 1));
						}
						tvBankName.setText(bankInfo.getBankName());
					}
				} else if ("099990".equals(result
						.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(ClearFormBankActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// A missing balance reply only shows a toast, but a missing card reply also
				// finishes the activity.
				Toast.makeText(ClearFormBankActivity.this, "网络异常,请重新再试一次。",
						Toast.LENGTH_SHORT).show();
				finish();
			}

			super.onPostExecute(result);
		}

	}
}
