package com.galriren.mz.pay.service;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;

/**
 * Shows a card balance: the masked card number (extra "cardNo") and the balance text the server
 * sent (extra "BALINF").
 */
public class BalanceQueryResult extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query_result);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_balance_result_bank_no)).setText(getIntent()
				.getStringExtra("cardNo"));
		((TextView) findViewById(R.id.tv_balance_query_result)).setText(getIntent()
				.getStringExtra("BALINF"));
	}
}
