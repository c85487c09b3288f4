/*
 * Runs the first registration step: SmsVerify drives sending and checking the code, and this
 * screen supplies the inputs and reacts through three callbacks. A successful check opens
 * RegisterActivity with the phone as userName and finishes this screen, so the back key does not
 * return to it.
 */
package com.galriren.mz.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.activitys.AgreementActivity;

/**
 * 注册第一步：验证手机号（SmsVerify：800000 发送短信验证码，800001 校验）后进入 RegisterActivity。
 */
public class MobileVerifyActivity extends BaseActivity implements View.OnClickListener {

	private EditText etPhone;
	private EditText etVerify;
	private TextView tvIsExist;
	private Button btnGetVerify;
	private CheckBox cbAgree;
	private SmsVerify sms;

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
		// onSent clears any earlier refusal text in tvIsExist, and onSendRefused writes the
		// refusal message there, so only the latest outcome is shown.
		sms = new SmsVerify(this, btnGetVerify) {
			@Override
			protected void onSent() {
				tvIsExist.setText("");
			}

			@Override
			protected void onSendRefused(String msg) {
				// 例如手机号已注册
				tvIsExist.setText(msg);
			}

			@Override
			protected void onChecked(String phone) {
				Intent it = new Intent(MobileVerifyActivity.this, RegisterActivity.class);
				it.putExtra("userName", phone);
				startActivity(it);
				finish();
			}
		};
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
			sms.send(etPhone.getText().toString().trim());
		} else if (id == R.id.tv_my_bank_card_add_agree) {
			Intent it = new Intent(this, AgreementActivity.class);
			it.putExtra("agreementType", "1");
			startActivity(it);
		} else if (id == R.id.btn_mobile_verify_next_step) {
			String phone = etPhone.getText().toString().trim();
			String code = etVerify.getText().toString().trim();
			// sms.ready is checked before the agreement box, so input problems are reported before
			// the agreement prompt. No remote check runs until both pass.
			if (!sms.ready(phone, code)) {
				return;
			}
			if (!cbAgree.isChecked()) {
				Toast.makeText(this, "请阅读并同意注册协议", Toast.LENGTH_SHORT).show();
			} else {
				sms.check(phone, code);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// SmsVerify is cancelled before the activity is torn down, tying its work to this screen's
		// lifetime.
		sms.cancel();
		super.onDestroy();
	}
}
