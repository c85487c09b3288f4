/*
 * Checks the phone by SMS code before a password reset, using SmsVerify for sending and checking.
 * onChecked calls next, which opens FindPayPwdActivity for verifyType 2 or FindLoginPwdActivity
 * otherwise. It passes the phone as userName and finishes this screen.
 */
package com.galriren.mz.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galriren.mz.pay.net.AppContext;

/**
 * 找回密码前的短信验证（SmsVerify：800000 发送，800001 校验）。
 * verifyType 1：找回登录密码 → FindLoginPwdActivity；2：找回支付密码 → FindPayPwdActivity。
 */
public class PwdVerifyActivity extends BaseActivity implements View.OnClickListener {

	private EditText etPhone;
	private EditText etVerify;
	private Button btnGetVerify;
	private int verifyType;
	private SmsVerify sms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.to_get_verify);
		// A missing extra defaults to 1, the login password flow.
		verifyType = getIntent().getIntExtra("verifyType", 1);
		etPhone = (EditText) findViewById(R.id.tv_to_find_pwd_phone);
		etVerify = (EditText) findViewById(R.id.et_to_find_pwd_phoneverify);
		btnGetVerify = (Button) findViewById(R.id.btn_to_find_pwd_getverify);
		btnGetVerify.setOnClickListener(this);
		sms = new SmsVerify(this, btnGetVerify) {
			@Override
			protected void onChecked(String phone) {
				next(phone);
			}
		};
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
			// In the login password flow the number is only prefilled from getShareUsrmp and stays
			// editable.
			etPhone.setText(getShareUsrmp());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		} else if (id == R.id.btn_to_find_pwd_getverify) {
			sms.send(etPhone.getText().toString().trim());
		} else if (id == R.id.btn_to_find_pwd_next_step) {
			String phone = etPhone.getText().toString().trim();
			String code = etVerify.getText().toString().trim();
			// The remote check runs only after sms.ready accepts the phone and code.
			if (sms.ready(phone, code)) {
				sms.check(phone, code);
			}
		}
	}

	private void next(String phone) {
		Intent it = new Intent();
		it.putExtra("userName", phone);
		if (verifyType == 2) {
			it.setClass(this, FindPayPwdActivity.class);
			// Only the pay password screen receives verifyType.
			it.putExtra("verifyType", verifyType);
		} else {
			it.setClass(this, FindLoginPwdActivity.class);
		}
		startActivity(it);
		finish();
	}

	@Override
	protected void onDestroy() {
		sms.cancel();
		super.onDestroy();
	}
}
