/*
 * Shows the loan products that 800261 returns and opens the detail screen of the tapped one.
 * onCreate wires the back button, the my-loan button and the list click, then starts LoanQueryTask
 * with the user's mobile number. On RSPCOD 000000 the GRP rows replace list and a new
 * SimpleAdapter shows each TITLE. RSPCOD 099990 goes to checkLogin, any other code shows RSPMSG in
 * a toast, and a null reply shows a network message.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ReplyTask;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 贷款: the loan products of 800261 (CRED_ID, TITLE); a product opens LoanDetailActivity, "我的贷款"
 * opens MyLoanActivity.
 */
public class LoanActivity extends BaseActivity {
	/**
	 * The click handler and the adapter share this field. It is reassigned on success; until then
	 * it is empty and the ListView has no adapter.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loan_activity);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.my_loan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoanActivity.this, MyLoanActivity.class));
			}
		});
		ListView lv = (ListView) findViewById(R.id.lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(LoanActivity.this, LoanDetailActivity.class);
				// TITLE and CRED_ID pass through object2String, so a missing key reaches
				// LoanDetailActivity as "".
				intent.putExtra("TITLE", StringUtils.object2String(list.get(position).get("TITLE")));
				intent.putExtra("CRED_ID", StringUtils.object2String(list.get(position).get("CRED_ID")));
				startActivity(intent);
			}
		});
		new LoanQueryTask().execute(((AppContext) getApplicationContext()).getUserMobileNumber());
	}

	class LoanQueryTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(LoanActivity.this, "800261"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// list is assigned before the adapter is built, so a position in the click
					// handler always matches the row shown there.
					list = ReplyTask.rows(result.get("GRP"));
					((ListView) findViewById(R.id.lv)).setAdapter(new SimpleAdapter(LoanActivity.this, list,
							R.layout.loan_adapter, new String[] { "TITLE" }, new int[] { R.id.tv }));
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(LoanActivity.this, StringUtils.object2String(result.get("RSPMSG")),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// A null reply means no reply map came back at all, as opposed to a refusal with a
				// code.
				Toast.makeText(LoanActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
