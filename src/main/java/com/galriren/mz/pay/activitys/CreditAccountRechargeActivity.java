/*
 * Collects a credit card number, a repeated entry of it and the holder's name, checks them, and
 * passes them in a BankInfoBean to the amount-entry step. initView wires the next, back and
 * explain views to onClick, which dispatches on the view id. gotoNextStep runs the checks in a
 * fixed order and stops at the first failure with a toast.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.mz.pay.AppExplain;
import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.beans.BankInfoBean;

public class CreditAccountRechargeActivity extends BaseActivity implements
		OnClickListener {

	private EditText etCardNo, etHolderName, etCardNo2;
	/**
	 * Created once in onCreate and refilled on each successful tap of next, so repeated taps
	 * overwrite this same bean before it is put into the intent.
	 */
	private BankInfoBean bank;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_account_recharge);
		bank = new BankInfoBean();
		initView();
	}

	private void initView() {
		findViewById(R.id.car_btn_next_step).setOnClickListener(this);
		findViewById(R.id.car_tv_back).setOnClickListener(this);
		etCardNo = (EditText) findViewById(R.id.car_et_cardno);
		etHolderName = (EditText) findViewById(R.id.car_et_holder_name);
		etCardNo2 = (EditText) findViewById(R.id.car_et_cardno2);
		findViewById(R.id.explain).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.car_btn_next_step) {
			gotoNextStep();
		}
		if (id == R.id.car_tv_back) {
			finish();
		}
		if (id == R.id.explain) {
			Intent intent = new Intent(CreditAccountRechargeActivity.this,
					AppExplain.class);
			// The explain screen receives a title and an argument key under the extras "title" and
			// "arg".
			intent.putExtra("title", "信用卡还款说明");
			intent.putExtra("arg", "FC00006");
			startActivity(intent);
		}
	}

	private void gotoNextStep() {
		String cardNo = etCardNo.getText().toString();
		String holderName = etHolderName.getText().toString();
		// The number is checked before the confirmation, so an empty first field reports a missing
		// number rather than a mismatch.
		if (cardNo == null || "".equals(cardNo)) {
			Toast.makeText(CreditAccountRechargeActivity.this, "请输入信用卡卡号", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		String cardNo2 = etCardNo2.getText().toString();
		// The comparison is exact, so "6222 01" against "622201" counts as a mismatch and blocks
		// the step.
		if (!cardNo.equals(cardNo2)) {
			Toast.makeText(CreditAccountRechargeActivity.this, "两次输入的卡号不一致",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (holderName == null || "".equals(holderName)) {
			Toast.makeText(CreditAccountRechargeActivity.this, "请输入持卡人姓名", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		this.bank.setBankNum(cardNo);
		this.bank.setHolderName(holderName);
		Intent intent = new Intent(CreditAccountRechargeActivity.this,
				CreditAccountRechargeActivityTwoStep.class);
		// Stored under "BANKINFO", the key the two-step screen reads back with
		// getSerializableExtra.
		intent.putExtra("BANKINFO", bank);
		startActivity(intent);
	}
}
