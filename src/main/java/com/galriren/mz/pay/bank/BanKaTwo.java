/*
 * Shows the ban_ka layout, whose click view opens BanKaView with type JT and a fixed application
 * URL; nothing is read from the user or sent.
 */
package com.galriren.mz.pay.bank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;

public class BanKaTwo extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ban_ka);
		findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The extra keys "type" and "url" are the same ones BanKaActivity2 uses when it
				// opens BanKaView2.
				Intent intent=new Intent(BanKaTwo.this, BanKaView.class);
				intent.putExtra("type","JT");
				intent.putExtra("url","https://creditcardapp.bankcomm.com/applynew/front/apply/track/record.html?recomId=YOUR_RECOM_ID&trackCode=YOUR_TRACK_CODE&commercial_id=YOUR_COMMERCIAL_ID&telecom_id=");
				startActivity(intent);
			}
		});
	}

}
