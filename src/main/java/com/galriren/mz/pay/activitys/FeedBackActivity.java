/*
 * Sends the user's feedback text to 800157 and closes the screen on success. The commit button
 * trims the input and answers an empty one with a toast. Otherwise FeedBackTask posts USRMP and
 * CONTENT, and its onOk thanks the user and finishes. The progress dialog and the failure messages
 * come from ProgressTask.
 */
package com.galriren.mz.pay.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈: sends the typed text with 800157 (USRMP, CONTENT).
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

	private EditText etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back_activity);
		etContent = (EditText) findViewById(R.id.et_content);
		findViewById(R.id.tv_back).setOnClickListener(this);
		findViewById(R.id.commit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.commit:
			// Because of trim, input made only of whitespace counts as empty and is not sent.
			String content = etContent.getText().toString().trim();
			if ("".equals(content)) {
				Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
			} else {
				String usermp = ((AppContext) getApplicationContext()).getUserMobileNumber();
				new FeedBackTask().execute(usermp, content);
			}
			break;
		}
	}

	class FeedBackTask extends ProgressTask<String> {
		FeedBackTask() {
			super(FeedBackActivity.this);
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("CONTENT", params[1]);
			return NetCommunicate.getData(URLUtil.getURL(FeedBackActivity.this, "800157"), map);
		}

		@Override
		protected void onOk(Map<String, Object> result) {
			toast("感谢您的反馈");
			// Only a successful reply closes the screen. After a failure the typed text stays in
			// place for another try.
			finish();
		}
	}
}
