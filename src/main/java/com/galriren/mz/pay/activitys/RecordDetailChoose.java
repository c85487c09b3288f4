/*
 * A menu screen that routes each tapped entry to the matching record screen. The activity is the
 * single click listener for every entry, and `onClick` picks the target from the view id. The two
 * bank-transfer entries open the same screen and tell it apart with a `recordType` extra.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;

public class RecordDetailChoose extends BaseActivity implements
		android.view.View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_detail_choose);
		initView();
	}

	/**
	 * Registers this activity as the shared listener, so each id below must be handled in
	 * `onClick` to have an effect.
	 */
	private void initView() {
		findViewById(R.id.tv4).setOnClickListener(this);
		findViewById(R.id.tv5).setOnClickListener(this);
		findViewById(R.id.tv6).setOnClickListener(this);
		findViewById(R.id.shuifei).setOnClickListener(this);
		findViewById(R.id.dianfei).setOnClickListener(this);
		findViewById(R.id.ranqifei).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.swip_card).setOnClickListener(this);
		findViewById(R.id.clear_record).setOnClickListener(this);
		findViewById(R.id.qr_record).setOnClickListener(this);
		findViewById(R.id.quick_payment_record).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv5:
			Intent intent5 = new Intent(this,
					BankTransferRecordfActivity.class);
			// `"0"` here and `"1"` for `tv6` select which records `BankTransferRecordfActivity` is
			// asked to show.
			intent5.putExtra("recordType", "0");
			startActivity(intent5);
			break;
		case R.id.tv6:
			Intent intent6 = new Intent(this,
					BankTransferRecordfActivity.class);
			intent6.putExtra("recordType", "1");
			startActivity(intent6);
			break;

		// The back entry closes this menu without starting anything.
		case R.id.back:
			finish();
			break;
		case R.id.swip_card:
			Intent it_card = new Intent(this,SwipCardRecord.class);
			
			startActivity(it_card);
			
			break;
		case R.id.clear_record:
			Intent it_clear = new Intent(this, ClearQuery.class);
			startActivity(it_clear);
			
			break;
		case R.id.qr_record:
			Intent it_qr_record = new Intent(this, QRActivity.class);
			startActivity(it_qr_record);
			break;
			
		case R.id.quick_payment_record:
			Intent it_quick_payment_record = new Intent(this,QuickPaymentRecord.class);
			startActivity(it_quick_payment_record);
			
			break;

		}
	}
}
