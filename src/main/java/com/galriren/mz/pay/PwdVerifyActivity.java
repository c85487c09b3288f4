package com.galriren.mz.pay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Random;

/**
 * 找回密码前的短信验证（800000 发送，800001 校验）。
 * verifyType 1：找回登录密码 → FindLoginPwdActivity；2：找回支付密码 → FindPayPwdActivity。
 */
public class PwdVerifyActivity extends BaseActivity implements View.OnClickListener {

	private EditText etPhone;
	private EditText etVerify;
	private Button btnGetVerify;
	private int verifyType;
	private CountDownTimer timer;
	private String random = "";
	private String verifiedPhone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.to_get_verify);
		verifyType = getIntent().getIntExtra("verifyType", 1);
		etPhone = (EditText) findViewById(R.id.tv_to_find_pwd_phone);
		etVerify = (EditText) findViewById(R.id.et_to_find_pwd_phoneverify);
		btnGetVerify = (Button) findViewById(R.id.btn_to_find_pwd_getverify);
		btnGetVerify.setOnClickListener(this);
		findViewById(R.id.btn_to_find_pwd_next_step).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		if (verifyType == 2) {
			// 已登录：只能找回自己账户的支付密码
			title.setText("找回支付密码");
			etPhone.setText(((AppContext) getApplicationContext()).getUserMobileNumber());
			etPhone.setEnabled(false);
		} else {
			title.setText("找回登录密码");
			etPhone.setText(getShareUsrmp());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		} else if (id == R.id.btn_to_find_pwd_getverify) {
			String phone = etPhone.getText().toString().trim();
			if (!phone.matches("^1\\d{10}$")) {
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			random = String.valueOf(100000 + new Random().nextInt(900000));
			new GetVerifyTask().execute(phone, random);
		} else if (id == R.id.btn_to_find_pwd_next_step) {
			String phone = etPhone.getText().toString().trim();
			String code = etVerify.getText().toString().trim();
			if ("".equals(verifiedPhone) || !verifiedPhone.equals(phone)) {
				Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
			} else if ("".equals(code)) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			} else {
				new CheckVerifyTask().execute(phone, random, code);
			}
		}
	}

	private void next(String phone) {
		Intent it = new Intent();
		it.putExtra("userName", phone);
		if (verifyType == 2) {
			it.setClass(this, FindPayPwdActivity.class);
			it.putExtra("verifyType", verifyType);
		} else {
			it.setClass(this, FindLoginPwdActivity.class);
		}
		startActivity(it);
		finish();
	}

	private void startCountDown() {
		btnGetVerify.setEnabled(false);
		timer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				btnGetVerify.setText(millisUntilFinished / 1000 + "秒后重发");
			}

			@Override
			public void onFinish() {
				btnGetVerify.setEnabled(true);
				btnGetVerify.setText("获取验证码");
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	class GetVerifyTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
		private ShowDialog dialog;
		private String phone;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(PwdVerifyActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			phone = params[0];
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("RANDOM", params[1]);
			return NetCommunicate.getMap(URLUtil.getURL(PwdVerifyActivity.this, "800000"), map, null);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			dialog.cancel();
			if (result == null) {
				Toast.makeText(PwdVerifyActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			} else if ("000000".equals(result.get("RSPCOD"))) {
				verifiedPhone = phone;
				startCountDown();
				Toast.makeText(PwdVerifyActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(PwdVerifyActivity.this, result.get("RSPMSG").toString(),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	class CheckVerifyTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
		private ShowDialog dialog;
		private String phone;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(PwdVerifyActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			phone = params[0];
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("RANDOM", params[1]);
			map.put("VERIFYNUM", params[2]);
			return NetCommunicate.getMap(URLUtil.getURL(PwdVerifyActivity.this, "800001"), map, null);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			dialog.cancel();
			if (result == null) {
				Toast.makeText(PwdVerifyActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			} else if ("000000".equals(result.get("RSPCOD"))) {
				next(phone);
			} else {
				Toast.makeText(PwdVerifyActivity.this, result.get("RSPMSG").toString(),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
