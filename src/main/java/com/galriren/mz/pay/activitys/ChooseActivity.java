package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;

/**
 * 转账: chooses between transfer to a user by mobile, transfer to a bank card and moving the
 * balance out to the settlement card.
 */
public class ChooseActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_activity);
		findViewById(R.id.ca_back).setOnClickListener(this);
		findViewById(R.id.ca_view1).setOnClickListener(this);
		findViewById(R.id.ca_view2).setOnClickListener(this);
		findViewById(R.id.ca_view3).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ca_back:
			finish();
			break;
		case R.id.ca_view1:
			startActivity(new Intent(this, UserTransferActivity.class));
			break;
		case R.id.ca_view2:
			startActivity(new Intent(this, AccountTransferActivity.class));
			break;
		case R.id.ca_view3:
			startActivity(new Intent(this, ClearFormBankActivity.class));
			break;
		}
	}
}
