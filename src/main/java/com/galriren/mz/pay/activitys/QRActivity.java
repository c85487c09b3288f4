/*
 * Shows a paged list of trade records for the logged-in user's mobile number. onCreate reads the
 * number and calls init, which sets up the list, its loading footer and a progress view, then asks
 * for the first page through loadMore. loadMore starts a worker thread that runs getdata, which
 * posts the query, parses the records and sends a Message to handler, and handler appends them on
 * the main thread. When scrolling stops with the footer in view, onScrollStateChanged asks for the
 * next page. page, totalPage and isThreadRun are shared between the main thread and the worker
 * thread.
 */
package com.galriren.mz.pay.activitys;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.adapter.QRAdapter;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.zxing.NetComm;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class QRActivity extends BaseActivity implements AbsListView.OnScrollListener {

	private ListView listView;
	private ArrayList<Map<String, Object>> dList;
	private String userName;
	private View emptyView;
	private QRAdapter adapter;
	private View moreView;
	/**
	 * Index of the last visible row, footer included, kept current by onScroll and compared with
	 * dList.size() to detect reaching the end.
	 */
	private int lastItem;
	/**
	 * Next page index to request; it starts at 1 and getdata advances it after each successful
	 * page.
	 */
	private int page = 1;
	/**
	 * Page count derived from the server's total; it stays 0 until the first page arrives, which
	 * is why loadMore handles page 1 separately.
	 */
	private int totalPage = 0;
	private int PAGE_SIZE = 10;
	/**
	 * Set before a worker thread starts and cleared by getdata just before it posts its result, so
	 * loadMore does not start another request while one is pending.
	 */
	private boolean isThreadRun = false;
	private String startDate = "";
	private String endDate = "";

	/**
	 * Body of each worker thread; it passes the date fields through to getdata.
	 */
	Runnable run = new Runnable() {
		@Override
		public void run() {
			getdata(startDate, endDate);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_activity);
		userName = ((AppContext) getApplicationContext()).getUserMobileNumber();
		init();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void init() {
		dList = new ArrayList<Map<String, Object>>();
		adapter = new QRAdapter(this,dList);
		userName = ((AppContext) getApplicationContext()).getUserMobileNumber();
		LayoutInflater inflater = LayoutInflater.from(this);
		moreView = inflater.inflate(R.layout.load, null);

		listView = (ListView) findViewById(R.id.content);
		// addFooterView is called before setAdapter, which older Android versions require; the
		// footer stays hidden until a scroll to the end shows it.
		listView.addFooterView(moreView);
		moreView.setVisibility(View.GONE);
		listView.setOnScrollListener(QRActivity.this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

			}

		});
		listView.setAdapter(adapter);

		// dList was just created empty, so this branch always runs: the progress layout is
		// attached to the list's parent and registered as its empty view, which shows a spinner
		// until rows arrive, and then the first page is requested.
		if (dList.size() == 0) {
			emptyView = inflater.inflate(R.layout.progress_dialog, null);
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			((ViewGroup) listView.getParent()).addView(emptyView);
			listView.setEmptyView(emptyView);
			loadMore();
		}
	}

	/**
	 * On page 1 a request starts whenever none is running; after that it starts only while page <=
	 * totalPage. Example: a total of 25 gives totalPage 3, so after three loads page is 4 and the
	 * user gets a toast instead of a request.
	 */
	private void loadMore() {
		if (page != 1) {
			if (page > totalPage) {
				Toast.makeText(this, "没有更多记录了", Toast.LENGTH_SHORT).show();
				moreView.setVisibility(View.GONE);
			} else {
				if (!isThreadRun) {
					isThreadRun = true;
					new Thread(run).start();
				}
			}
		} else {
			if (!isThreadRun) {
				isThreadRun = true;
				new Thread(run).start();
			}
		}

	}

	private void getdata(String sdate, String edate) {
		ArrayList<Map<String, Object>> mdt = new ArrayList<Map<String, Object>>();
		if (startDate == null || endDate == null) {
			startDate = "";
			endDate = "";
		}

		// The endpoint can be overridden by the qr_url entry in the config preferences; otherwise
		// the built-in default is used.
		String url = getSharedPreferences("config", MODE_PRIVATE).getString("qr_url", "https://api.fulapay.com/trade/query/page");
		// Runs on the worker thread, so the blocking network call does not hold up the UI.
		Map<String, Object> result = NetComm.getData(url, getMap());
		Message msg = new Message();
		if (result != null) {
			if ("0000".equals(result.get("res_code"))) {
				Object obj = result.get("data_list");
				Type listType = new TypeToken<ArrayList<Map<String, Object>>>(){}.getType();
				Gson gson = new Gson();
				// data_list is turned back into text and re-parsed by Gson into a list of maps;
				// Gson reads JSON numbers in such maps as Double.
				ArrayList<Map<String, Object>> customList = gson.fromJson(obj.toString(), listType);
				msg.obj = customList;
				msg.what = 1;
				// Ceiling division: a total of 25 with PAGE_SIZE 10 gives (25 + 9) / 10 = 3 pages,
				// and a total of 0 gives 0.
				totalPage = (Integer.parseInt(result.get("total").toString()) + PAGE_SIZE - 1) / PAGE_SIZE;
				// Advanced only on success, so a failed page is requested again on the next
				// scroll.
				page = page + 1;
			} else {
				System.out.println(result.get("res_code"));
				msg.what = 2;
				msg.obj = "异常";
			}
		} else {
			msg.what = 3;
		}
		// Cleared before the message is sent, so another load can start as soon as the result is
		// handed over.
		isThreadRun = false;
		handler.sendMessage(msg);
	}

	/**
	 * Created on the main thread when the activity is constructed, so handleMessage runs there and
	 * may touch views; getdata sends what 1 for rows, 2 for a non-success code and 3 for no
	 * response.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// New rows are appended rather than replacing the old ones, so pages build up in
				// load order.
				dList.addAll((ArrayList<Map<String, Object>>) msg.obj);
				moreView.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				if (moreView != null) {
					// A non-success code hides the list, the spinner and the footer before the
					// toast.
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					moreView.setVisibility(View.GONE);
				}
				Toast.makeText(QRActivity.this, "没有获取到您的交易记录",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				emptyView.setVisibility(View.GONE);
				Toast.makeText(QRActivity.this, "交易记录获取失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				checkLogin();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Parameters go in a TreeMap, so they iterate in key order; page_index is read from page at
	 * call time and therefore names the page being requested.
	 */
	private SortedMap<String, Object> getMap() {
		SortedMap<String, Object> map = new TreeMap<String, Object>();
		map.put("service", "trade.query.page");
		map.put("app_id", "YOUR_APP_ID");
		map.put("mobile", userName);
		map.put("nonce_str", "TzaETzfe4lgL2hOmfbx9XEttAEuZSuiE");
		map.put("trade_state", "");
		map.put("start_date", "");
		map.put("end_date", "");
		map.put("page_index", page+"");
		map.put("page_size", "10");
		return map;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only when scrolling stops with the footer as the last row on screen: with 10 rows
		// the footer sits at index 10, so lastItem equals dList.size().
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastItem == dList.size()) {
			moreView.setVisibility(View.VISIBLE);
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last row on screen: a first visible index of 3 with 8 rows visible gives
		// 10.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

}
