/*
 * Shows a text description for the function code passed as extra arg, under the title from extra
 * title. onCreate starts ExplainTask with the arg and the user's mobile number in that order,
 * matching params[0] and params[1] in doInBackground. onPostExecute puts APPFUNDES into the
 * content view or reports the failure.
 */
package com.galriren.mz.pay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能说明：extra title 为标题，arg 为功能编号，说明文字由 800807 按 APPFUNID=arg 取得。
 */
public class AppExplain extends BaseActivity {

	private TextView tvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_explain);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvContent = (TextView) findViewById(R.id.content);
		String usermp = ((AppContext) getApplicationContext()).getUserMobileNumber();
		new ExplainTask().execute(getIntent().getStringExtra("arg"), usermp);
	}

	/**
	 * A plain AsyncTask with no progress dialog, unlike the ReplyTask-based screens.
	 */
	class ExplainTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("APPFUNID", params[0]);
			map.put("USRMP", params[1]);
			return NetCommunicate.getData(URLUtil.getURL(AppExplain.this, "800807"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// A null result means no response came back; the RSPCOD branches then choose between
			// showing the text, calling checkLogin, and toasting RSPMSG.
			if (result == null) {
				Toast.makeText(AppExplain.this, "网络信号差", Toast.LENGTH_SHORT).show();
			} else if ("000000".equals(result.get("RSPCOD"))) {
				tvContent.setText(StringUtils.object2String(result.get("APPFUNDES")));
			} else if ("099990".equals(result.get("RSPCOD"))) {
				checkLogin();
			} else {
				Toast.makeText(AppExplain.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
