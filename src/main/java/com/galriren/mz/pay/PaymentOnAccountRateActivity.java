package com.galriren.mz.pay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

	class RateTask extends AsyncTask<String, Integer, Map<String, Object>> {
		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(PaymentOnAccountRateActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(PaymentOnAccountRateActivity.this, "800247"), map);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			dialog.cancel();
			if (result == null) {
				Toast.makeText(PaymentOnAccountRateActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			} else if ("000000".equals(result.get("RSPCOD"))) {
				Object grp = result.get("GRP");
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				if (grp instanceof List) {
					rows = (List<Map<String, Object>>) grp;
				} else if (grp instanceof Map) {
					rows.add((Map<String, Object>) grp);
				}
				lvRate.setAdapter(new SimpleAdapter(PaymentOnAccountRateActivity.this, rows,
						R.layout.payment_on_account_item, new String[] { "DAYS", "RATE" },
						new int[] { R.id.poai_days, R.id.poai_rate }));
			} else if ("099990".equals(result.get("RSPCOD"))) {
				checkLogin();
			} else {
				Toast.makeText(PaymentOnAccountRateActivity.this, result.get("RSPMSG").toString(),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
