/*
 * Lets the logged-in user send money to another user, who arrives as a UserBean under the
 * "userBean" extra. onCreate reads that bean and starts a balance query, then binds the views. The
 * query's result is written into tvUserMoney on the UI thread. The next button checks the amount
 * and password, then runs TransferTask. On success it opens ShowMsgActivity and closes this
 * screen. Both tasks read responses the same way: RSPCOD "000000" is success, "099990" goes to
 * BaseActivity's checkLogin, any other code toasts RSPMSG, and a null map toasts a network error.
 */
package com.galriren.mz.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.AppExplain;
import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.beans.UserBean;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.ExpresssoinValidateUtil;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 给用户转账
 * 
 */
public class UserTransferActivity2 extends BaseActivity implements
		View.OnClickListener {
	private String username;
	private UserBean userInfo;
	private EditText etPwd;
	private EditText etTxamt;

	private TextView tvUserName;
	private TextView tvUserMp;
	private TextView tvUserMoney;

	/**
	 * Amount preset by the bean; when non-empty, initView fills the amount field with it and locks
	 * the field.
	 */
	private String txamt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_transfer_activity2);

		// initData must run first because initView reads userInfo and txamt. The balance task's
		// onPostExecute runs on the UI thread only after onCreate returns, so tvUserMoney is
		// assigned by then.
		initData();
		initView();
	}

	private void initView() {
		tvUserName = (TextView) findViewById(R.id.uta2_to_user_name);
		tvUserMp = (TextView) findViewById(R.id.uta2_to_user_mp);
		tvUserName.setText(StringUtils.hideString(userInfo.getUsername(), 1, 0));
		tvUserMp.setText(userInfo.getMobilephone());
		tvUserMoney = (TextView) findViewById(R.id.uta_tv_money);
		findViewById(R.id.uta_btn_next).setOnClickListener(this);
		etTxamt = (EditText) findViewById(R.id.ut2_et_txamt);
		etPwd = (EditText) findViewById(R.id.uta2_et_pwd);
		findViewById(R.id.uta2_tv_back).setOnClickListener(this);
		/** 有转账金额 */
		if (txamt != null && !"".equals(txamt)) {
			etTxamt.setText(txamt);
			// With the field disabled, gotoPay reads back exactly the bean's preset amount.
			etTxamt.setEnabled(false);
		}
		
		findViewById(R.id.explain).setOnClickListener(this);
	}

	private void initData() {
		// Callers must supply the bean; initView and gotoPay dereference userInfo without a null
		// check.
		userInfo = (UserBean) getIntent().getSerializableExtra("userBean");
		txamt = userInfo.getTxamt();
		String username = ((AppContext) getApplication())
				.getUserMobileNumber();
		// The balance is looked up by the logged-in user's mobile number, not the recipient's.
		QueryBalanceTask task = new QueryBalanceTask();
		task.execute(username);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uta_btn_next:
			gotoPay();
			break;
		case R.id.uta2_tv_back:
			finish();
			break;
		case R.id.explain:
			Intent intent = new Intent(this,
					AppExplain.class);
			intent.putExtra("title", "手机号转账说明");
			// AppExplain receives a title plus this "arg" code.
			intent.putExtra("arg", "FC00003");
			startActivity(intent);
			break;
		}
	}

	private void gotoPay() {
		String txamt = etTxamt.getText().toString();
		String pwd = etPwd.getText().toString();
		String username = ((AppContext) getApplication())
				.getUserMobileNumber();
		// Checks run in order: empty amount, then empty password, then amount format, each with
		// its own toast.
		if (txamt != null && !"".equals(txamt)) {
			if (pwd != null && !"".equals(pwd)) {
				if (!ExpresssoinValidateUtil
						.isNumberInPositiveWhichHasTwolengthAfterPoint2(txamt)) {
					Toast.makeText(this, "请输入正确的转换金额,至少1元", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				TransferTask task = new TransferTask();
				// Parameter order must match TransferTask.doInBackground: sender phone, recipient
				// phone, pay password, amount.
				task.execute(username, userInfo.getMobilephone(), pwd, txamt);
			} else {
				Toast.makeText(this, "请输入支付密码", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "请输入转账金额", Toast.LENGTH_SHORT).show();
		}

	}

	class QueryBalanceTask extends AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(UserTransferActivity2.this);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The service code passed to URLUtil.getURL selects the endpoint; only the user's
			// phone number is sent.
			map.put("USRMP", params[0]);
			Map<String, Object> resultmap = NetCommunicate.getData(
					URLUtil.getURL(UserTransferActivity2.this, "800013"), map);
			return resultmap;
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (result != null) {
				// On success AVAILACASH is shown through object2String. On other codes the message
				// is shown with toString, so RSPMSG must be present.
				if ("000000".equals(result.get("RSPCOD"))) {
					tvUserMoney.setText(StringUtils.object2String(result
							.get("AVAILACASH")));
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(UserTransferActivity2.this,
							result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(UserTransferActivity2.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	class TransferTask extends AsyncTask<String, Integer, Map<String, Object>> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(UserTransferActivity2.this);
			pd.setMessage("请稍候...");
			// The transfer dialog cannot be dismissed while the request is running, unlike the
			// balance dialog, which keeps the default.
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> resultmap = null;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("USRMPT", params[1]);
			map.put("PAYPWD", params[2]);
			map.put("TXAMT", params[3]);

			String urlString = URLUtil.getURL(UserTransferActivity2.this,
					"9100008");
			resultmap = NetCommunicate.getData(
					urlString, map);
			return resultmap;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// Success passes RSPCOD and RSPMSG to showMsg.
					showMsg(result.get("RSPCOD").toString(), result.get(
							"RSPMSG").toString());
				}
				// 先判断是否在其他设备登陆
				else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(UserTransferActivity2.this,
							result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(UserTransferActivity2.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	private void showMsg(String code, String msg) {
		Intent it = new Intent(UserTransferActivity2.this,
				ShowMsgActivity.class);
		it.putExtra("code", code);
		it.putExtra("msg", msg);
		startActivity(it);
		// Finishing after startActivity keeps Back on the message screen from returning to a
		// transfer form that was already submitted.
		finish();

	}
}
