/*
 * Fetches the conditions for one loan product, named by the CRED_ID in the starting intent, and
 * shows them as a numbered list before the user goes on to upload pictures. initData reads the
 * intent and starts LoanConditionTask with the user's mobile number. Its onPostExecute splits the
 * returned text into s, sets the state of the next button, and only then calls initView, which
 * builds the rows and wires the click handlers. The title and id are passed unchanged to
 * UploadLoanPic.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

public class LoanDetailActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Items of the condition text after the split. Index 0 holds whatever came before the first
	 * number and is never shown.
	 */
	private String[] s;
	private String title, credId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loan_detail_activity);
		initData();
	}
	private void initData() {
		String username = ((AppContext) getApplicationContext())
				.getUserMobileNumber();
		Intent intent = getIntent();
		 title = intent.getStringExtra("TITLE");
		credId = intent.getStringExtra("CRED_ID");
		LoanConditionTask loanTask = new LoanConditionTask();
		loanTask.execute(username, credId);
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setText(title);
		findViewById(R.id.next).setOnClickListener(this);
		LinearLayout parent = (LinearLayout) findViewById(R.id.condition);
		// Starts at 1 because the split leaves the text before "1、" in s[0]. For "1、A2、B", s is
		// ["", "A", "B"], giving rows "1." A and "2." B. Rows are numbered by i, not by the digits
		// in the source text.
		for (int i = 1; i < s.length; i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView tv = new TextView(this);
			tv.setText(i + ".");
			tv.setTextColor(getResources().getColor(R.color.new_new));
			TextView tv2 = new TextView(this);
			tv2.setText(s[i]);
			tv2.setTextColor(getResources().getColor(R.color.new_new_text));
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(tv, params);
			ll.addView(tv2, params);
			// Each row gets 20 pixels of padding on every side, inside the condition container.
			ll.setPadding(20, 20, 20, 20);
			parent.addView(ll);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		}
		if(id==R.id.next){
			Intent intent = new Intent(LoanDetailActivity.this,UploadLoanPic.class);
			intent.putExtra("TITLE", title);
			intent.putExtra("CRED_ID", credId);
			startActivity(intent);
		}
	}
	class LoanConditionTask extends	AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("CRED_ID", params[1]);
			Map<String, Object> resultMap = NetCommunicate.getData(
					URLUtil.getURL(LoanDetailActivity.this, "800262"), map);
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					String str = result.get("CRED_COND").toString();
					// split the numbered condition list ("1、...2、...") into its items
					s = str.split("\\d+[、]");
					// A STATUS other than "0" disables the next button and grays it. A disabled
					// view delivers no clicks, so the listener that initView sets later never
					// fires.
					if(!"0".equals(StringUtils.object2String(result.get("STATUS")))){
						findViewById(R.id.next).setEnabled(false);
						findViewById(R.id.next).setBackgroundResource(R.drawable.bg_rect_corner_gray);
					}
					// Only reached on 000000. On any other outcome the rows, the title and the
					// back and next listeners are never set up.
					initView();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
				    Toast.makeText(LoanDetailActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(LoanDetailActivity.this,
						"网络信号差，请稍后再试。", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
