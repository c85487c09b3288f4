/*
 * Shows the card number and holder name passed from the card-entry screen, takes an amount and
 * builds the OrderBean that the confirmation step reads. onClick dispatches on the view id: next
 * validates the amount and starts the next step, and the other views finish, open the agreement
 * screen or open the record list.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.beans.BankInfoBean;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.utils.ExpresssoinValidateUtil;

public class CreditAccountRechargeActivityTwoStep extends BaseActivity
		implements OnClickListener {
	private TextView tvCardNo, tvHolderName;
	private BankInfoBean bankInfo;
	private EditText etAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_account_recharge_two_step);
		initView();

	}

	private void initView() {
		// Must be read before the two text views are filled, since both show fields of this bean,
		// the one put under "BANKINFO" by the first step.
		bankInfo = (BankInfoBean) getIntent().getSerializableExtra("BANKINFO");
		tvCardNo = (TextView) findViewById(R.id.carts_tv_card_no);
		tvHolderName = (TextView) findViewById(R.id.carts_tv_holder_name);
		etAccount = (EditText) findViewById(R.id.carts_et_account);
		tvCardNo.setText(bankInfo.getBankNum());
		tvHolderName.setText(bankInfo.getHolderName());
		findViewById(R.id.carts_btn_next_step).setOnClickListener(this);
		findViewById(R.id.carts_tv_back).setOnClickListener(this);
		findViewById(R.id.carts_tv_about).setOnClickListener(this);
		findViewById(R.id.carts_tv_record).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.carts_btn_next_step) {
			String account = etAccount.getText().toString();
			// An empty amount is reported first. Otherwise the string must pass the validator,
			// whose failure toast asks for a valid format of at least one yuan.
			if (account == null || "".equals(account)) {
				Toast.makeText(CreditAccountRechargeActivityTwoStep.this,
						"请输入金额", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!ExpresssoinValidateUtil
					.isNumberInPositiveWhichHasTwolengthAfterPoint2(account)) {
				Toast.makeText(CreditAccountRechargeActivityTwoStep.this,
						"金额格式不正确且至少1元", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(CreditAccountRechargeActivityTwoStep.this,
					CreditAccountRechargeActivityThreeStep.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setReceiptBankInfo(bankInfo);
			orderInfo.setAmount(account);
			// The confirmation step compares this order type to choose the credit fee query over
			// the transfer fee query and to title its screen.
			orderInfo.setOrderType("信用卡还款");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
		if (id == R.id.carts_tv_back) {
			finish();
		}
		if (id == R.id.carts_tv_about) {
			Intent intent = new Intent(CreditAccountRechargeActivityTwoStep.this,
					AgreementActivity.class);
			startActivity(intent);
		}
		if (id == R.id.carts_tv_record) {
			Intent intent = new Intent(CreditAccountRechargeActivityTwoStep.this,
					BankTransferRecordfActivity.class);
			// The record screen receives "1" under recordType.
			intent.putExtra("recordType", "1");
			startActivity(intent);
		}
	}
}
