/*
 * Locks and unlocks funds for the signed-in mobile number and shows the locked principal and
 * interest. onCreate starts QueryLockAccount, whose reply fills localTxamt and inCome; the
 * lock-out path later checks requested amounts against those two strings. Both buttons open one
 * dialog (lockIn) that writes the amount and password into shared fields, then runs LockInTask or
 * LockOutTask. A successful lock-in chains into CheckTask, which reads the user's status and
 * routes to authentication, bank-card editing or AccountRechargeActivity, forwarding the txamt
 * typed in the dialog. Every task calls checkLogin on response code "099990" and treats a null
 * reply as a network failure.
 */
package com.galriren.mz.pay.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.AuthenticationActivity;
import com.galriren.mz.pay.BankInfoSearchActivity;
import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.bank.AccountRechargeActivity;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.ExpresssoinValidateUtil;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

public class AccountLockActivity extends BaseActivity implements OnClickListener {

	private TextView tvLockTxamt;
	/**
	 * Amount typed in the dialog; written on every confirm press and read later by CheckTask when
	 * it starts AccountRechargeActivity, so any confirm press before CheckTask finishes changes
	 * what is forwarded.
	 */
	private String txamt;
	private String userMp;
	private String pwd;
	/**
	 * Principal and interest as returned by QueryLockAccount, possibly with comma grouping; both
	 * stay null until that query succeeds.
	 */
	private String localTxamt;
	private String inCome;
	private TextView tvInCome;
	private TextView tvMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_lock);
		// Read before any task starts because every request sends it as USRMP.
		userMp = ((AppContext) getApplication()).getUserMobileNumber();
		// The query starts before initView, which works because onPostExecute is delivered on the
		// main thread only after onCreate returns, by which time the TextViews are bound.
		QueryLockAccount task = new QueryLockAccount();
		task.execute(new String[] { userMp });
		initView();
	}

	private void initView() {
		tvLockTxamt = (TextView) findViewById(R.id.tv_lock_txamt);
		tvInCome = (TextView) findViewById(R.id.al_tv_income);
		tvMsg = (TextView) findViewById(R.id.tv_msg);
		findViewById(R.id.al_back).setOnClickListener(this);
		findViewById(R.id.lock_in).setOnClickListener(this);
		findViewById(R.id.lock_out).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// lock_in maps to mode 1 and lock_out to mode 2 of lockIn.
		switch (v.getId()) {
		case R.id.al_back:
			finish();
			break;
		case R.id.lock_in:
			lockIn(1);
			break;

		case R.id.lock_out:
			lockIn(2);
			break;
		}
	}

	// i == 1: lock funds in, i == 2: lock funds out
	private void lockIn(final int i) {
		// The dialog cannot be dismissed by back press; it closes through the cancel button or at
		// dialog.cancel() in the final branch, so a failed empty or format check leaves it open
		// with the typed values intact.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.lock_account,
				null);
		final EditText tvTxamt = (EditText) view.findViewById(R.id.la_et_txamt);
		final EditText tvPwd = (EditText) view.findViewById(R.id.la_et_pwd);
		builder.setView(view);
		final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		view.findViewById(R.id.la_tv_confirm).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both fields are written before validation, so txamt may hold a rejected
						// value until the next press.
						txamt = tvTxamt.getText().toString();
						pwd = tvPwd.getText().toString();
						if (txamt == null || "".equals(txamt)) {
							Toast.makeText(AccountLockActivity.this, "请输入金额",
									Toast.LENGTH_SHORT).show();
						} else if (pwd == null || "".equals(pwd)) {
							Toast.makeText(AccountLockActivity.this, "请输入密码",
									Toast.LENGTH_SHORT).show();
						} else if (!ExpresssoinValidateUtil
								.isNumberInPositiveWhichHasTwolengthAfterPoint2(txamt)) {
							Toast.makeText(AccountLockActivity.this,
									"请输入正确的金额,至少1元", Toast.LENGTH_SHORT).show();
						} else {
							if (i == 1) {
								// The array order matches the params indices in
								// LockInTask.doInBackground, with the fixed account code "AC00001"
								// second.
								LockInTask lockInTask = new LockInTask();
								lockInTask.execute(new String[] { userMp,
										"AC00001", pwd, txamt });
							} else if (i == 2) {
								try {
									// Commas are stripped before parsing, so "1,000.00" becomes
									// 1000.0; if QueryLockAccount has not succeeded, localTxamt or
									// inCome is null, and the resulting exception lands in the
									// catch below.
									Double lockIn = Double.parseDouble(txamt);
									Double lockMoney = Double
											.parseDouble(localTxamt.replace(",",
													""));
									Double inCo = Double.parseDouble(inCome.replace(",",""));
									// the amount may not exceed principal plus interest
									double d = lockIn - lockMoney - inCo;
									if (d >0) {
										Toast.makeText(AccountLockActivity.this,
												"账户总额不足", Toast.LENGTH_SHORT)
										.show();
										// Returning here skips dialog.cancel(), so the dialog
										// stays open for a smaller amount.
										return;
									} else {
										LockOutTask lockOutTask = new LockOutTask();
										lockOutTask.execute(new String[] {
												userMp, pwd, txamt });
									}
								} catch (Exception e) {
									// After this toast execution falls through to dialog.cancel(),
									// so unlike the insufficient-total case the dialog closes.
									Toast.makeText(AccountLockActivity.this,
											"金额错误", Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
							dialog.cancel();
						}
					}
				});
		view.findViewById(R.id.la_tv_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
		dialog.show();
	}

	/**
	 * Posts a lock-out request with number, password and amount under transaction code "800804";
	 * on any reply other than "099990", success included, it opens ShowMsgActivity with RSPCOD and
	 * RSPMSG, and it does not refresh the displayed balances.
	 */
	class LockOutTask extends AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(AccountLockActivity.this);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("USRMP", params[0]);
			paramsMap.put("PAYPWD", params[1]);
			paramsMap.put("TXAMT", params[2]);
			Map<String, Object> result = NetCommunicate.getData(
					URLUtil.getURL(AccountLockActivity.this, "800804"),
					paramsMap);
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// pd is set in onPreExecute, which runs before this callback, so it is non-null here.
			pd.cancel();
			if (result != null) {
				if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Intent intent = new Intent(AccountLockActivity.this,
							ShowMsgActivity.class);
					intent.putExtra("code", result.get("RSPCOD").toString());
					intent.putExtra("msg", result.get("RSPMSG").toString());
					startActivity(intent);
				}
			} else {
				Toast.makeText(AccountLockActivity.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Posts a lock-in request under transaction code "800803"; only a "000000" reply moves on,
	 * starting CheckTask to decide which screen follows, while other codes show RSPMSG as a toast.
	 */
	class LockInTask extends AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(AccountLockActivity.this);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("USRMP", params[0]);
			paramsMap.put("ACTACCNO", params[1]);
			paramsMap.put("PAYPWD", params[2]);
			paramsMap.put("TXAMT", params[3]);
			Map<String, Object> result = NetCommunicate.getData(
					URLUtil.getURL(AccountLockActivity.this, "800803"),
					paramsMap);
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					CheckTask task = new CheckTask();
					task.execute(new String[] { userMp });
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(AccountLockActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(AccountLockActivity.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the lock account under transaction code "800801" and, on "000000", stores PRINCIPAL
	 * and INTEREST in the fields the lock-out check parses, shows both with a "￥" prefix and puts
	 * TXT in tvMsg.
	 */
	class QueryLockAccount extends
			AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(AccountLockActivity.this);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("USRMP", params[0]);
			Map<String, Object> result = NetCommunicate.getData(
					URLUtil.getURL(AccountLockActivity.this, "800801"),
					paramsMap);
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (pd != null) {
				pd.cancel();
			}
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					localTxamt = StringUtils.object2String(result
							.get("PRINCIPAL"));
					inCome = StringUtils.object2String(result.get("INTEREST"));
					tvLockTxamt.setText("￥" + localTxamt);
					tvInCome.setText("￥" + inCome);
					tvMsg.setText(StringUtils.object2String(result.get("TXT")));
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(AccountLockActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(AccountLockActivity.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Queries the user's profile under code "800003" after a successful lock-in; the progress
	 * dialog is built when the task object is constructed, which happens on the main thread inside
	 * LockInTask.onPostExecute.
	 */
	class CheckTask extends AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd = new ProgressDialog(AccountLockActivity.this);

		@Override
		protected void onPreExecute() {
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... arg0) {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("USRMP", arg0[0]);
			Map<String, Object> result = NetCommunicate.getData(
					URLUtil.getURL(AccountLockActivity.this, "800003"),
					paramsMap);
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// A missing USR_STATUS, or a missing or empty TERMTYPE, sends the user to
					// AuthenticationActivity before the status value is looked at.
					if (result.get("USR_STATUS") == null
							|| result.get("TERMTYPE") == null
							|| "".equals(result.get("TERMTYPE"))) {
						Intent intent = new Intent(AccountLockActivity.this,
								AuthenticationActivity.class);
						startActivity(intent);
						Toast.makeText(AccountLockActivity.this,
								"请先进行实名认证、刷卡头绑定的操作", Toast.LENGTH_SHORT).show();
					} else {

						String status = result.get("USR_STATUS").toString();
						String cardStatus = StringUtils
								.object2String(result.get("BANK_FLAG"));
						// Only status "2" continues: BANK_FLAG "0" sends the user to
						// BankInfoSearchActivity with change=true, and any other BANK_FLAG stores
						// USERNAME and USERNO on AppContext before opening the recharge screen.
						if ("2".equals(status)) {
							if ("0".equals(cardStatus)) {
								Intent intent = new Intent(
										AccountLockActivity.this,
										BankInfoSearchActivity.class);
								intent.putExtra("change", true);
								startActivity(intent);
								Toast.makeText(AccountLockActivity.this,
										"用户银行卡信息异常，请先修改银行卡", Toast.LENGTH_LONG).show();
							} else {
								((AppContext) getApplicationContext())
										.setCustName(StringUtils
												.object2String(result
														.get("USERNAME")));
								((AppContext) getApplicationContext())
										.setUserID(StringUtils
												.object2String(result
														.get("USERNO")));
								Intent intent = new Intent(
										AccountLockActivity.this,
										AccountRechargeActivity.class);
								intent.putExtra("POSTYPE", StringUtils
										.object2String(result.get("TERMTYPE")));
								// This is the last amount typed in the lock dialog, not a value
								// from this response.
								intent.putExtra("txamt", txamt);
								intent.putExtra("POSNAME", StringUtils
										.object2String(result.get("TERMNAME")));
								startActivity(intent);
							}
						} else {
							// Statuses "0", "1" and "3" each get their own toast; any other value
							// gets a generic status-error toast.
							if ("0".equals(status)) {
								Toast.makeText(AccountLockActivity.this, "用户未认证",
										Toast.LENGTH_SHORT).show();
							} else if ("1".equals(status)) {
								Toast.makeText(AccountLockActivity.this,
										"用户认证审核中", Toast.LENGTH_SHORT).show();
							} else if ("3".equals(status)) {
								Toast.makeText(AccountLockActivity.this,
										"用户认证未通过", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(AccountLockActivity.this,
										"用户认证状态异常", Toast.LENGTH_SHORT).show();
							}
						}
					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(AccountLockActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(AccountLockActivity.this, "网络异常，请稍后重试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
