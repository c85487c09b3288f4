/*
 * Lets a user set a new payment password. It follows the same steps as the login-password screen:
 * check an ID number and a password typed twice, then post them with the Intent's user name from a
 * background task while a progress dialog shows. It differs in three ways. It uses the request
 * code "800008". It replaces the hint text when the Intent's verifyType is 3. It calls checkLogin
 * when the server answers "099990" instead of showing the message.
 */
package com.galriren.mz.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;

public class FindPayPwdActivity extends BaseActivity implements View.OnClickListener {
	private EditText etUserID;
	private EditText etNewPwd;
	private EditText etNewPwdAgain;
	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pay_pwd);
		// The extras must contain "userName". It becomes params[0] and is sent as USRMP.
		userName = getIntent().getExtras().getString("userName");
		initView();
	}

	private void initView() {
		etUserID = (EditText) findViewById(R.id.et_pay_pwd_user_id);
		etNewPwd = (EditText) findViewById(R.id.et_pay_pwd_find_new_pwd);
		etNewPwdAgain = (EditText) findViewById(R.id.et_pay_pwd_find_new_pwd_again);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_pay_pwd_find_submit).setOnClickListener(this);
		// verifyType is 0 when the Intent lacks it. Only the value 3 replaces the message text;
		// every other value keeps the text from the layout.
		int verifytype = getIntent().getIntExtra("verifyType", 0);
		if (3 == verifytype) {
			TextView message = (TextView) findViewById(R.id.message);
			message.setText("密码由数字、字母或其组合而成，至少6位。");
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			finish();
		}
		if (id == R.id.btn_pay_pwd_find_submit) {
			submit();
		}
	}

	/**
	 * Checks run in this order, and the first failure shows a toast: empty ID, empty password,
	 * pattern, and whether the two password entries match.
	 */
	private void submit() {
		String userID = etUserID.getText().toString();
		if (userID == null || "".equals(userID)) {
			Toast.makeText(FindPayPwdActivity.this, "请输入身份证号码",
					Toast.LENGTH_SHORT).show();
		} else {
			String userPasswd = etNewPwd.getText().toString();
			if (userPasswd == null
					|| (userPasswd != null && userPasswd.equals(""))) {
				Toast.makeText(FindPayPwdActivity.this, "请输入新密码",
						Toast.LENGTH_SHORT).show();

			} else {
				// Same rule as the login password: six or more ASCII letters or digits. "pay123"
				// passes; "pay12" and "pay_123" fail.
				if (!userPasswd.matches("^[0-9A-Za-z]{6,}$")) {
					Toast.makeText(this, "密码由数字、字母或其组合而成，至少6位。",
							Toast.LENGTH_SHORT).show();
				} else {

					String userPasswdAgain = etNewPwdAgain.getText().toString();
					if (!userPasswd.equals(userPasswdAgain)) {
						Toast.makeText(FindPayPwdActivity.this, "支付密码二次输入不一致",
								Toast.LENGTH_SHORT).show();
					} else {
						FindPayPwdTask task = new FindPayPwdTask();
						// The order of the array elements must match how doInBackground reads
						// them: user name, new password, ID.
						task.execute(new String[] { userName, userPasswd,
								userID });
					}
				}

			}
		}

	}

	class FindPayPwdTask extends
			AsyncTask<String, android.R.integer, HashMap<String, Object>> {
		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(FindPayPwdActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("NUSRPWD", params[1]);
			map.put("USERNO", params[2]);
			// The form fields are the same as on the login-password screen. Only the code passed
			// to URLUtil.getURL differs.
			return NetCommunicate.getMap(URLUtil.getURL(
					FindPayPwdActivity.this, "800008"),
					map, null);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			// The dialog is cancelled before anything else, so it closes even when the result is
			// null. A null result shows nothing further.
			dialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					showRevisePwdSuccess(result.get("RSPMSG").toString());
				} else {
					// Of the codes that are not success, only "099990" goes to checkLogin, which
					// is not defined in this class. Every other code shows RSPMSG as a toast.
					if ("099990".equals(result.get("RSPCOD"))) {
						checkLogin();
					} else {
						Toast.makeText(FindPayPwdActivity.this,
								result.get("RSPMSG").toString(),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			super.onPostExecute(result);
		}
	}

	private void showRevisePwdSuccess(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msg);
		builder.setIcon(R.drawable.msp_success);
		// The dialog cannot be cancelled. The user leaves it only through the button, which
		// dismisses it and calls comeBackToMenu.
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				comeBackToMenu();

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
