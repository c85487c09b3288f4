/*
 * Shows the notices kept in the local MessageToSqlite store and refreshes them from service
 * 800246. onCreate lists what is already stored, then starts MessageTask with the user's mobile
 * number. MessageTask's onOk saves each returned GRP row and lists the store again. The list field
 * and the adapter are rebuilt together in showList, so a clicked position indexes the same rows
 * that are on screen, and a click marks that message through updateFalg before relisting. The
 * store is closed in onDestroy.
 */
package com.galriren.mz.pay;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.mz.pay.adapter.AboutMessageAdapter;
import com.galriren.mz.pay.beans.MessageBean;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.sqlite.MessageToSqlite;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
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
				// The row's getId2 value identifies the message to mark; relisting right after
				// reloads from the store so the change shows.
				sqlUtils.updateFalg(list.get(position).getId2());
				showList();
			}
		});
		// Listing before the request starts shows the stored notices at once, even if the network
		// call later fails.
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

	class MessageTask extends ReplyTask<String> {
		MessageTask() {
			super(AboutMessageActivity.this);
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(AboutMessageActivity.this, "800246"), map);
		}

		@Override
		protected void onOk(Map<String, Object> result) {
			// Each row's ID, TITLE, CONTENT and TIME go through object2String, so they are saved
			// as strings.
			for (Map<String, Object> row : rows(result.get("GRP"))) {
				sqlUtils.saveMessage(StringUtils.object2String(row.get("ID")),
						StringUtils.object2String(row.get("TITLE")),
						StringUtils.object2String(row.get("CONTENT")),
						StringUtils.object2String(row.get("TIME")));
			}
			showList();
		}
	}
}
