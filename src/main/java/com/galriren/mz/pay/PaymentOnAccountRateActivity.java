/*
 * Fetches the rate table from 800247 with the user's mobile number and shows each GRP row as one
 * list item.
 */
package com.galriren.mz.pay;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 充值费率表（800247）：每行为到账天数 DAYS 与费率 RATE。
 */
public class PaymentOnAccountRateActivity extends BaseActivity {

	private ListView lvRate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_on_account_rate);
		((TextView) findViewById(R.id.title)).setText("充值费率");
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lvRate = (ListView) findViewById(R.id.poar_lv);
		new RateTask().execute(((AppContext) getApplicationContext()).getUserMobileNumber());
	}

	class RateTask extends ReplyTask<String> {
		RateTask() {
			super(PaymentOnAccountRateActivity.this);
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(PaymentOnAccountRateActivity.this, "800247"), map);
		}

		@Override
		protected void onOk(Map<String, Object> result) {
			// SimpleAdapter pairs the two arrays by position, putting DAYS into poai_days and RATE
			// into poai_rate, so their order must stay aligned. Each TextView is set from the
			// value's string form.
			lvRate.setAdapter(new SimpleAdapter(PaymentOnAccountRateActivity.this, rows(result.get("GRP")),
					R.layout.payment_on_account_item, new String[] { "DAYS", "RATE" },
					new int[] { R.id.poai_days, R.id.poai_rate }));
		}
	}
}
