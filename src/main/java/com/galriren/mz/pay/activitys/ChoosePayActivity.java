/*
 * Shows the two account balances passed in by the caller and returns the account the user taps as
 * the activity result. The launching intent is reused as the result intent, with an "Account"
 * extra added, and the screen finishes after a tap. The bank-card row is shown only when the "num"
 * extra is 3, which is also the default when the extra is absent.
 */
package com.galriren.mz.pay.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.beans.Account;

/**
 * 选择付款方式
 */

public class ChoosePayActivity extends BaseActivity implements View.OnClickListener {

	private Account clearCash;
	private Account availaCash;
	private Intent intent;
	private int showBank;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_pay_activity);
		intent=getIntent();
		clearCash=(Account) intent.getSerializableExtra("clearCash");
		availaCash=(Account) intent.getSerializableExtra("availaCash");
		// ClearFormBankActivity passes 2 here, so the card row is hidden on that screen.
		showBank=intent.getIntExtra("num",3);
		initView();
		findViewById(R.id.cpa_view1).setOnClickListener(this);
		findViewById(R.id.cpa_view2).setOnClickListener(this);
		findViewById(R.id.cpa_view3).setOnClickListener(this);
	}
	
	/**
	 * Expects both Account extras to be set, as ClearFormBankActivity ensures before launching,
	 * because both balances are read here.
	 */
	private void initView(){
		((TextView)findViewById(R.id.cpa_clear_cash)).setText("可用余额"+clearCash.getAccountBalance()+"元");
		((TextView)findViewById(R.id.cpa_tv_availa)).setText("可用余额"+availaCash.getAccountBalance()+"元");
		//showBank判断是否需要显示银行卡支付
		if (showBank!=3) {
			findViewById(R.id.cpa_view3).setVisibility(View.GONE);
		} else {
			findViewById(R.id.cpa_view3).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cpa_view1:
			intent.putExtra("Account", availaCash);
			setResult(Activity.RESULT_OK, intent);
			break;
		case R.id.cpa_view2:
			intent.putExtra("Account", clearCash);
			setResult(Activity.RESULT_OK, intent);
			break;
		case R.id.cpa_view3:
			// The card choice carries an empty balance, so the caller shows an empty amount for
			// it.
			Account account=new Account();
			account.setAccountBalance("");
			account.setAccountName("银行卡");
			intent.putExtra("Account", account);
			setResult(Activity.RESULT_OK, intent);
			break;
		default:
			break;
		}
		ChoosePayActivity.this.finish();
	}

}
