package com.galriren.mz.pay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.activitys.AgreementActivity;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Random;

/**
 * 注册第一步：验证手机号。800000 发送短信验证码，800001 校验后进入 RegisterActivity。
 */
public class MobileVerifyActivity extends BaseActivity implements View.OnClickListener {

	private EditText etPhone;
	private EditText etVerify;
	private TextView tvIsExist;
	private Button btnGetVerify;
	private CheckBox cbAgree;
	private CountDownTimer timer;
	/** 获取验证码时生成，校验时一并送上 */
	private String random = "";
	/** 收到验证码的手机号 */
	private String verifiedPhone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_verify);
		((TextView) findViewById(R.id.title)).setText("手机验证");
		etPhone = (EditText) findViewById(R.id.et_mobile_verify_phone);
		etVerify = (EditText) findViewById(R.id.et_mobile_verify_phoneverify);
		tvIsExist = (TextView) findViewById(R.id.tv_mobile_verify_isexist);
		btnGetVerify = (Button) findViewById(R.id.btn_mobile_verify_getverify);
		cbAgree = (CheckBox) findViewById(R.id.cb_my_bank_card_add_agree);
		btnGetVerify.setOnClickListener(this);
		findViewById(R.id.tv_my_bank_card_add_agree).setOnClickListener(this);
		findViewById(R.id.btn_mobile_verify_next_step).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		} else if (id == R.id.btn_mobile_verify_getverify) {
			String phone = etPhone.getText().toString().trim();
			if (!phone.matches("^1\\d{10}$")) {
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			random = String.valueOf(100000 + new Random().nextInt(900000));
			new GetVerifyTask().execute(phone, random);
		} else if (id == R.id.tv_my_bank_card_add_agree) {
			Intent it = new Intent(this, AgreementActivity.class);
			it.putExtra("agreementType", "1");
			startActivity(it);
		} else if (id == R.id.btn_mobile_verify_next_step) {
			String phone = etPhone.getText().toString().trim();
			String code = etVerify.getText().toString().trim();
			if ("".equals(verifiedPhone) || !verifiedPhone.equals(phone)) {
				Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
			} else if ("".equals(code)) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			} else if (!cbAgree.isChecked()) {
				Toast.makeText(this, "请阅读并同意注册协议", Toast.LENGTH_SHORT).show();
			} else {
				new CheckVerifyTask().execute(phone, random, code);
			}
		}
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
			dialog = new ShowDialog(MobileVerifyActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			phone = params[0];
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("RANDOM", params[1]);
			return NetCommunicate.getMap(URLUtil.getURL(MobileVerifyActivity.this, "800000"), map, null);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			dialog.cancel();
			if (result == null) {
				Toast.makeText(MobileVerifyActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			} else if ("000000".equals(result.get("RSPCOD"))) {
				verifiedPhone = phone;
				tvIsExist.setText("");
				startCountDown();
				Toast.makeText(MobileVerifyActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
			} else {
				// 例如手机号已注册
				tvIsExist.setText(result.get("RSPMSG").toString());
			}
			super.onPostExecute(result);
		}
	}

	class CheckVerifyTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
		private ShowDialog dialog;
		private String phone;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(MobileVerifyActivity.this);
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
			return NetCommunicate.getMap(URLUtil.getURL(MobileVerifyActivity.this, "800001"), map, null);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			dialog.cancel();
			if (result == null) {
				Toast.makeText(MobileVerifyActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			} else if ("000000".equals(result.get("RSPCOD"))) {
				Intent it = new Intent(MobileVerifyActivity.this, RegisterActivity.class);
				it.putExtra("userName", phone);
				startActivity(it);
				finish();
			} else {
				Toast.makeText(MobileVerifyActivity.this, result.get("RSPMSG").toString(),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
