package com.galriren.mz.pay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.adapter.AboutMessageAdapter;
import com.galriren.mz.pay.beans.MessageBean;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.sqlite.MessageToSqlite;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知公告：从 800246 取通知存入本地库，列出本地库里的全部通知；点一条即标为已读。
 */
public class AboutMessageActivity extends BaseActivity {

	private MessageToSqlite sqlUtils;
	private ListView lvMessage;
	private ArrayList<MessageBean> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_message);
		((TextView) findViewById(R.id.title)).setText("通知公告");
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sqlUtils = new MessageToSqlite(this);
		lvMessage = (ListView) findViewById(R.id.lv_about_message);
		lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sqlUtils.updateFalg(list.get(position).getId2());
				showList();
			}
		});
		showList();
		String usermp = ((AppContext) getApplicationContext()).getUserMobileNumber();
		new MessageTask().execute(usermp);
	}

	private void showList() {
		list = sqlUtils.findAllMessage();
		lvMessage.setAdapter(new AboutMessageAdapter(this, list));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sqlUtils.close();
	}

	class MessageTask extends AsyncTask<String, Integer, Map<String, Object>> {
		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(AboutMessageActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(AboutMessageActivity.this, "800246"), map);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			dialog.cancel();
			if (result == null) {
				Toast.makeText(AboutMessageActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			} else if ("000000".equals(result.get("RSPCOD"))) {
				Object grp = result.get("GRP");
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				if (grp instanceof List) {
					rows = (List<Map<String, Object>>) grp;
				} else if (grp instanceof Map) {
					rows.add((Map<String, Object>) grp);
				}
				for (Map<String, Object> row : rows) {
					sqlUtils.saveMessage(StringUtils.object2String(row.get("ID")),
							StringUtils.object2String(row.get("TITLE")),
							StringUtils.object2String(row.get("CONTENT")),
							StringUtils.object2String(row.get("TIME")));
				}
				showList();
			} else if ("099990".equals(result.get("RSPCOD"))) {
				checkLogin();
			} else {
				Toast.makeText(AboutMessageActivity.this, result.get("RSPMSG").toString(),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
