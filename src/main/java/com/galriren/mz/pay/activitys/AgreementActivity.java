/*
 * Shows one of three fixed agreement texts under a matching title, chosen by the caller's
 * agreementType extra; back closes the screen.
 */
package com.galriren.mz.pay.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;

/**
 * 协议: agreementType "0" shows the bank-transfer agreement (AccountTransferActivity), "1" the
 * registration agreement (MobileVerifyActivity); without a type it shows the credit-card repayment
 * agreement (CreditAccountRechargeActivityTwoStep).
 */
public class AgreementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement_activity);
		TextView tvTitle = (TextView) findViewById(R.id.title);
		TextView tvContent = (TextView) findViewById(R.id.aa_tv_content);
		// Putting the literal first keeps a missing (null) extra from throwing. Null and any value
		// other than "0" or "1" fall through to the credit-card agreement.
		if ("0".equals(getIntent().getStringExtra("agreementType"))) {
			tvTitle.setText("转账汇款协议");
			tvContent.setText(R.string.account_transfer_agreement);
		} else if ("1".equals(getIntent().getStringExtra("agreementType"))) {
			tvTitle.setText("注册协议");
			tvContent.setText(R.string.service_agreement);
		} else {
			tvTitle.setText("信用卡还款协议");
			tvContent.setText(R.string.credit_agreement);
		}
		// This is the only control, and finishing returns to the calling screen.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
