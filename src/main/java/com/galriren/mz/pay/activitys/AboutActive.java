/*
 * Loads the user's activity list from the server and shows each entry as a tappable picture that
 * opens ActiveDetail. onCreate starts ActiveQueryTask with the mobile number from AppContext. Its
 * onPostExecute normalizes the response into the shared list field and calls init, which builds
 * one TextView per entry. Each view's id is its index in list, so onClick maps a tap back to its
 * entry and passes that entry's ACTACCNO on.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.adapter.ActiveItem;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutActive extends BaseActivity implements OnClickListener {

	private List<Map<String, Object>> list;
	private BitmapUtils bitmapUtils;
	private ListView lv;
	private String position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_active);
		// The request starts before bitmapUtils is created below. This works because onPostExecute
		// runs later on the main thread, after onCreate has returned, so init() always finds
		// bitmapUtils set.
		initData();

		((TextView) findViewById(R.id.title)).setText("活动");

		bitmapUtils = new BitmapUtils(this);
		bitmapUtils.configDefaultLoadingImage(R.drawable.white_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.white_bg);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);// 设置图片压缩类型

	}

	private void initData() {
		String usermp = ((AppContext) getApplication()).getUserMobileNumber();
		ActiveQueryTask task = new ActiveQueryTask();
		task.execute(usermp);

	}

	class ActiveQueryTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(AboutActive.this, "800809"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {

			if (result != null) {
				// RSPCOD 000000 means success and 099990 is handed to checkLogin() from
				// BaseActivity. Any other code shows RSPMSG, and a null result shows the
				// poor-network toast.
				if ("000000".equals(result.get("RSPCOD"))) {
					// 渲染界面
					Object obj = result.get("ACTACCIFN");
					// ACTACCIFN may arrive as a list, as a single map or not at all. A single map
					// becomes a one-element list and anything else an empty list, so init() can
					// loop without null checks. For example, one activity sent as a map gives
					// list.size() == 1 and one view.
					if (obj instanceof List) {
						list = (List<Map<String, Object>>) obj;
					} else if (obj instanceof Map) {
						Map<String, Object> tempMap = (Map<String, Object>) obj;
						list = new ArrayList<Map<String, Object>>();
						list.add(tempMap);
					} else {
						list = new ArrayList<Map<String, Object>>();
					}
					init();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(AboutActive.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(AboutActive.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	private void init() {
		LinearLayout parent = (LinearLayout) findViewById(R.id.ll);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 10, 0, 10);

		// Each view gets its index i as its id, so onClick can find the entry with
		// list.get(v.getId()). The ids run from 0 to list.size() - 1.
		for (int i = 0; i < list.size(); i++) {
			TextView tv = new TextView(this);
			String str = StringUtils.object2String(list.get(i).get("ACTACCPHOTO"));
			tv.setId(i);
			tv.setOnClickListener(this);
			tv.setPadding(0, 10, 0, 10);
			bitmapUtils.display(tv, str);
			parent.addView(tv, params);
		}

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutActive.this.finish();
			}
		});
	}

	private void initView() {
		lv = (ListView) findViewById(R.id.lv);
		ActiveItem adapter = new ActiveItem(list, this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = list.get(position);
				Intent intent = new Intent(AboutActive.this, ActiveDetail.class);
				intent.putExtra("ACTACCNO", StringUtils.object2String(map.get("ACTACCNO")));
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Map<String, Object> map = list.get(id);
		Intent intent = new Intent(this, ActiveDetail.class);
		intent.putExtra("ACTACCNO", StringUtils.object2String(map.get("ACTACCNO")));
		startActivity(intent);
	}
}
