/*
 * Shows the user's transaction records as a paged list, loading one page at a time on a background
 * thread and appending it when the list is scrolled to the bottom. `init` builds the adapter over
 * `dList`, adds a loading footer (`moreView`) and a progress placeholder, then calls `loadMore`
 * for page 1. `loadMore` starts a thread running `getdata` unless one is already running, as
 * tracked by `isThreadRun`. `getdata` posts a `Message` whose `what` code (1 rows, 2 server error,
 * 3 no response, 4 login check) the handler applies on the UI thread. The worker thread and the UI
 * thread share `page` and `totalPage`, and `page` advances only after a successful response.
 */
package com.galriren.mz.pay.activitys;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.adapter.RecordAdapter;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class RecordActivity extends BaseActivity implements OnScrollListener{
	private RecordAdapter adapter;
	private ListView listView;
	/**
	 * Set by `onScroll` to the adapter index of the last visible row, footer included, and
	 * compared with `dList.size()` to detect that the footer is showing.
	 */
	private int lastItem;// 最后一行的索引
	private ArrayList<Map<String, Object>> dList;
	private View moreView;
	/**
	 * The next page to request, sent as `PAGENUM`; `getdata` increments it after each successful
	 * page.
	 */
	private int page = 1;// 第几页
	/**
	 * Taken from `ALLPAGENUM` and stays 0 until the first success; `loadMore` lets page 1 through
	 * regardless.
	 */
	private int totalPage = 0;// 要显示的总页数
	private int PAGE_SIZE = 10;// 每页显示记录数
	private View emptyView;
	/**
	 * Set true just before a worker thread starts and cleared by `getdata` before it posts its
	 * message, so at most one request is started at a time from `loadMore`.
	 */
	private boolean isThreadRun = false;
	private String startDate = "";
	private String endDate = "";
	private String userName;
	private Time startTime;
	private Time endTime;

	/** 线程中的run方法 */
	Runnable run = new Runnable() {
		@Override
		public void run() {
			getdata(startDate, endDate);
		}

	};

	/**
	 * Created while the activity is constructed, so it is bound to the main looper and every case
	 * below runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Appends the page to `dList`, the same list the adapter holds, then refreshes the
			// adapter; if nothing came back, the progress placeholder is hidden so it does not
			// stay up as the empty view.
			case 1:
				moreView.setVisibility(View.GONE);// 隐藏滚动条
				dList.addAll((List<Map<String, Object>>) msg.obj);
				adapter.notifyDataSetChanged();
				if (dList.isEmpty()) {
					emptyView.setVisibility(View.GONE);
				}
				break;
			// Reached for any response code other than success or `099990`.
			case 2:
				// 服务端返回错误
				if (moreView != null) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					moreView.setVisibility(View.GONE);
				}
				Toast.makeText(RecordActivity.this, "没有获取到您的交易记录", Toast.LENGTH_SHORT).show();
				break;
			// `getdata` got no result at all.
			case 3:
				emptyView.setVisibility(View.GONE);
				Toast.makeText(RecordActivity.this, "交易记录获取失败", Toast.LENGTH_SHORT).show();
				break;
			// Code `099990` from the server is handed to `checkLogin`.
			case 4:
				checkLogin();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_record);
		init();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 交易记录初始化
	 */
	private void init() {
		// Must exist before the adapter is built and must never be replaced, because the handler
		// adds rows to this same instance.
		dList = new ArrayList<Map<String, Object>>();
		adapter = new RecordAdapter(RecordActivity.this, dList);
		userName = ((AppContext) getApplicationContext()).getUserMobileNumber();

		LayoutInflater inflater = LayoutInflater.from(RecordActivity.this);
		moreView = inflater.inflate(R.layout.load, null);
		listView = (ListView) findViewById(R.id.lv_deal_record);
		// The footer is added before `setAdapter`, which older `ListView` versions require.
		listView.addFooterView(moreView);// 设置列表底部视图
		moreView.setVisibility(View.GONE);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View parentView, int position, long id) {
			}
		});
		listView.setAdapter(adapter);
		// 没数据时
		if (dList.size() == 0) {
			// The progress layout is attached to the list's parent and set as the list's empty
			// view, so it shows until rows arrive.
			emptyView = inflater.inflate(R.layout.progress_dialog, null);
			emptyView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			((ViewGroup) listView.getParent()).addView(emptyView);
			listView.setEmptyView(emptyView);
			loadMore();
		}
	}

	/** 加载更多内容 */
	private void loadMore() {
		// Example: the first load succeeds with `ALLPAGENUM` 3, so `page` becomes 2; pages 2 and 3
		// then load, after which `page` is 4 > 3 and the toast shows. If `totalPage` is 0, page 1
		// still loads once.
		if (page == 1 || page <= totalPage) {// 判断是否还有更多数据
											// 以页为单位
			if (!isThreadRun) {
				isThreadRun = true;
				new Thread(run).start();
			}
		} else {
			Toast.makeText(RecordActivity.this, "没有更多记录了", Toast.LENGTH_SHORT).show();
			moreView.setVisibility(View.GONE);// 隐藏滚动条
		}
	}

	/**
	 * 参数
	 * 
	 * @return 请求参数
	 */
	private HashMap<String, Object> getMap() {
		// `page` is read when the request is built, so the page requested is the one `getdata`
		// increments past on success.
		HashMap<String, Object> hMap = new HashMap<String, Object>();
		hMap.put("USRMP", userName);
		hMap.put("prdOrdNo", "");
		hMap.put("STARTDATE", "");
		hMap.put("ENDDATE", "");
		hMap.put("BUSITYPE", "");
		hMap.put("PAGENUM", page + "");
		return hMap;
	}

	/**
	 * 获取数据
	 * 
	 * @param sdate
	 *            开始时间
	 * @param edate
	 *            结束时间
	 */
	@SuppressWarnings("unchecked")
	private void getdata(String sdate, String edate) {
		Map<String, Object> result;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (startDate == null || endDate == null) {
			startDate = "";
			endDate = "";
		}
		// Blocking network call; it may only run on the worker thread.
		result = NetCommunicate.getData(URLUtil.getURL(this,"9100009"), getMap());
		Message msg = new Message();
		if (result != null) {
			if (result.get("RSPCOD").equals("000000")) {
				Object obj = result.get("GRP");
				// `GRP` may hold a list of records or a single record map; a single map is wrapped
				// in a list, and any other value leaves the list empty.
				if (obj instanceof List) {
					list = (ArrayList<Map<String, Object>>) obj;
				} else if (obj instanceof Map) {
					list.add((HashMap<String, Object>) obj);
				}
				msg.obj = list;
				// 服务器返回可用页数
				totalPage = Integer.parseInt(result.get("ALLPAGENUM").toString());
				msg.what = 1;
				// Only a successful page advances `page`, so a failed request retries the same
				// page on the next scroll.
				page += 1;
			} else if ("099990".equals(result.get("RSPCOD"))) {
				msg.what = 4;
				msg.obj = result.get("RSPMSG");
			} else {
				// 返回过程有问题
				msg.what = 2;
				msg.obj = result.get("RSPMSG");
			}
		} else {
			// 没有数据
			msg.what = 3;
		}
		// Cleared before the message is sent, so a scroll handled after this point can start the
		// next request.
		isThreadRun = false;
		handler.sendMessage(msg);
	}

	/**
	 * 滚动状态改变时调用
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 当不滚动时
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// 判断是否滚动到底部
			if (lastItem == dList.size()) {
				// Shows the footer as a loading indicator; `loadMore` or the handler hides it
				// again.
				moreView.setVisibility(View.VISIBLE);
				// 加载更多记录
				loadMore();
			}
		}
	}

	/**
	 * 滚动时调用
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Index of the last visible item: first visible index plus visible count minus one.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}
}
