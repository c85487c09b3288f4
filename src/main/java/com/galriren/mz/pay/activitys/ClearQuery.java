/*
 * Lists settlement records page by page for the logged-in user, filtered by a settlement type and
 * a status picked from a drop-down panel. loadMore starts a worker thread that calls getdata,
 * which posts the reply to handler as a Message. On the UI thread, handler appends the records,
 * advances page and stores the total page count. isThreadRun keeps at most one fetch running, and
 * loadGen tags each fetch so that a reply arriving after a filter change is discarded and fetched
 * again. Scrolling to the footer requests the next page, and tapping a record opens a detail
 * screen chosen by its PAGEFLAGS value.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.ConsumptionDetailActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.RechargeDetailActivity;
import com.galriren.mz.pay.WithdrawDetailsActivity;
import com.galriren.mz.pay.adapter.AdapterOneLine;
import com.galriren.mz.pay.adapter.DealRecordAdapter;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 清算查询
 */

public class ClearQuery extends BaseActivity implements View.OnClickListener,
		AbsListView.OnScrollListener {
	private View emptyView;// 空页面
	/**
	 * The next page to request; it starts at 1 and is incremented only after a successful reply.
	 */
	private int page = 1;// 当前页
	/**
	 * Zero until the first reply, which together with page 1 lets loadMore fetch the first page.
	 */
	private int totalPage = 0;// 总页数
	private int PAGE_SIZE = 10;// 每页条数
	private ArrayList<Map<String, Object>> dList;// 获取的数据
	private View moreView;// 更多页面
	private DealRecordAdapter adapter;
	private ListView listView;
	/**
	 * Index of the last visible row, footer included; set in onScroll and read in
	 * onScrollStateChanged.
	 */
	private int lastItem;
	private boolean isThreadRun = false;// 线程是否正在运行
	private volatile int loadGen = 0;// 查询代次，筛选条件变化时递增
	private String startDate = "";// 查询开始时间
	private String endDate = "";// 查询结束时间
	private String userName;
	/**
	 * Labels and codes are matched by index, so each label array must keep the same length and
	 * order as its key array.
	 */
	private String[] str1 = { "T+1", "T+0", "D+1" };
	private String[] str1Key = { "01", "02", "03" };
	private String[] str2 = { "未处理", "付款中", "付款成功", "重新付款", "转至T+1清算", "超时" };
	private String[] str2Key = { "00", "01", "02", "03", "12", "99" };
	private RadioButton rb1;
	private RadioButton rb2;
	private View conView;
	/**
	 * Shared backing list for both filter list views, refilled with the labels of whichever radio
	 * button was tapped.
	 */
	private List<Map<String, Object>> list;
	private ListView conditionContentLv2;
	private ListView conditionContentLv;
	private AdapterOneLine lineAdapter;
	private TextView tvCon1;
	private TextView tvCon2;
	private TextView tvCon3;
	private ListView lvContent;
	/**
	 * Both filters start empty and are sent as TXNTYPE and ORDSTATUS; they are kept separately, so
	 * picking one leaves the other in place.
	 */
	private String txntype = "";// 清算方式
	private String ordstatus = "";// 清算状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clear_query);
		init();
		initView();
	}

	private void init() {
		dList = new ArrayList<Map<String, Object>>();
		adapter = new DealRecordAdapter(this, dList);
		userName = ((AppContext) getApplicationContext()).getUserMobileNumber();

		// 添加Footer
		LayoutInflater inflater = LayoutInflater.from(this);
		moreView = inflater.inflate(R.layout.load, null); // 获取更多
		// 获取页面对象
		listView = ((ListView) this.findViewById(R.id.content));
		// 添加更多视图
		listView.addFooterView(moreView);
		moreView.setVisibility(View.GONE); // 先把更多布局进行隐藏
		listView.setOnScrollListener(this);
		// ListView添加监听器和适配器
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				goDetail(arg2);
			}
		});
		listView.setAdapter(adapter);
		if (dList.size() == 0) {
			// While dList is empty the list shows this loading view instead; it is added to the
			// list's parent so that setEmptyView can display it.
			emptyView = inflater.inflate(R.layout.progress_dialog, null); // 加载中页面
			emptyView
					.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			((ViewGroup) listView.getParent()).addView(emptyView);
			listView.setEmptyView(emptyView);
			loadMore();
		}
	}

	private void goDetail(int arg2) {
		// The footer is added after the records, so positions at or past dList.size() belong to it
		// and a footer tap is ignored.
		if (arg2 >= dList.size()) {
			return;
		}
		String flags = dList.get(arg2).get("PAGEFLAGS").toString();
		String prdOrdNo = dList.get(arg2).get("PRDORDNO").toString();
		Intent it = new Intent();
		it.putExtra("prdOrdNo", prdOrdNo);
		// Routes by PAGEFLAGS: "2" and any unlisted value open ConsumptionDetailActivity, "3" or
		// "7" open WithdrawDetailsActivity, and "4" opens RechargeDetailActivity.
		if ("2".equals(flags)) {
			it.setClass(this, ConsumptionDetailActivity.class);
		} else if ("3".equals(flags) || "7".equals(flags)) {
			it.setClass(this, WithdrawDetailsActivity.class);
		} else if ("4".equals(flags)) {
			it.setClass(this, RechargeDetailActivity.class);
		} else {
			it.setClass(this, ConsumptionDetailActivity.class);
		}

		startActivity(it);
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		conView = findViewById(R.id.condition_content);
		conView.setOnClickListener(this);
		list = new ArrayList<Map<String, Object>>();
		lineAdapter = new AdapterOneLine(this, list);
		conditionContentLv = (ListView) findViewById(R.id.condition_content_lv);
		conditionContentLv.setAdapter(lineAdapter);
		conditionContentLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				findViewById(R.id.condition_content).setVisibility(View.GONE);
				// A new filter restarts paging from an empty list; page 1 and totalPage 0 let
				// loadMore pass its end-of-pages check.
				txntype = str1Key[position];
				dList.clear();
				adapter.notifyDataSetChanged();
				page = 1;
				totalPage = 0;
				// If a fetch for the old filter is still running, the loadMore below does nothing
				// because of isThreadRun. That fetch's reply carries the old loadGen, so handler
				// discards it and calls loadMore again with the new filter.
				loadGen++;
				loadMore();
				rb1.setText(str1[position]);
			}
		});
		conditionContentLv2 = (ListView) findViewById(R.id.condition_content_lv2);
		conditionContentLv2.setAdapter(lineAdapter);
		conditionContentLv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				findViewById(R.id.condition_content).setVisibility(View.GONE);
				ordstatus = str2Key[position];
				dList.clear();
				adapter.notifyDataSetChanged();
				page = 1;
				totalPage = 0;
				loadGen++;
				loadMore();
				rb2.setText(str2[position]);
			}
		});

		rb1 = (RadioButton) findViewById(R.id.radio1);
		rb1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both panels share one adapter and list, so each button refills the list with its
				// own labels and shows only its own list view.
				findViewById(R.id.condition_content).setVisibility(View.VISIBLE);
				list.clear();
				for (int i = 0; i < str1.length; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("ARG0", str1[i]);
					list.add(map);
				}
				lineAdapter.notifyDataSetChanged();
				conditionContentLv.setVisibility(View.VISIBLE);
				conditionContentLv2.setVisibility(View.GONE);
			}
		});
		rb2 = (RadioButton) findViewById(R.id.radio2);
		rb2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.condition_content).setVisibility(View.VISIBLE);
				list.clear();
				for (int i = 0; i < str2.length; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("ARG0", str2[i]);
					list.add(map);
				}
				lineAdapter.notifyDataSetChanged();
				conditionContentLv.setVisibility(View.GONE);
				conditionContentLv2.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		default:
			break;
		}

	}

	/**
	 * 消息处理
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The fetch has finished, so another may start. A reply for an older filter is
			// dropped and the current filter is fetched instead.
			isThreadRun = false;
			if (msg.arg1 != loadGen) {
				loadMore();
				return;
			}
			switch (msg.what) {
			case 1:
				// A successful reply appends to dList, takes ALLPAGENUM as totalPage and moves
				// page forward; for example, with 3 pages the fetches request pages 1, 2 and 3 and
				// page ends at 4.
				dList.addAll((List<Map<String, Object>>) msg.obj);
				totalPage = msg.arg2;
				page++;
				moreView.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				// What 2 carries a reply whose code is neither 000000 nor 099990; it hides the
				// list, the loading view and the footer.
				if (moreView != null) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					moreView.setVisibility(View.GONE);
				}
				Toast.makeText(ClearQuery.this, "没有获取到您的交易记录", Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				// What 3 means getdata received no reply; only the loading view is hidden before
				// the toast.
				emptyView.setVisibility(View.GONE);
				Toast.makeText(ClearQuery.this, "交易记录获取失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				checkLogin();
				break;
			}
		}

	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// The footer sits at index dList.size(), so this matches when it is the last visible
			// row; for example, 10 records with rows 8 to 10 visible give lastItem 10.
			if (lastItem == dList.size()) {
				moreView.setVisibility(View.VISIBLE);
				loadMore();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	private void loadMore() {
		// With totalPage 3, a request made once page has reached 4 stops here with a toast; page 1
		// always passes, so the first page of each filter is fetched.
		if (page != 1 && page > totalPage) {
			Toast.makeText(this, "没有更多记录了", Toast.LENGTH_SHORT).show();
			moreView.setVisibility(View.GONE);
			return;
		}
		// This guard keeps a second fetch from starting while one is running. The flag is set here
		// on the UI thread and cleared by the handler.
		if (!isThreadRun) {
			isThreadRun = true;
			new Thread(run).start();
		}
	}

	Runnable run = new Runnable() {

		@Override
		public void run() {
			getdata(startDate, endDate);
		}
	};

	private void getdata(String sdate, String edate) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Captured before the network call, so the reply is tagged with the filter generation it
		// was requested under, even if the user changes filters meanwhile.
		int gen = loadGen;
		if (startDate == null || endDate == null) {
			startDate = "";
			endDate = "";
		}
		// Runs on the worker thread; getMap reads page, txntype and ordstatus at this moment.
		Map<String, Object> result = NetCommunicate.getData(URLUtil.getURL(
				this, "800017"), getMap());
		Message msg = new Message();
		msg.arg1 = gen;
		if (result != null) {
			if (result.get("RSPCOD").equals("000000")) {
				Object obj = result.get("GRP");
				// GRP may be a list of records or a single record map, and either becomes a list;
				// any other value leaves the list empty.
				if (obj instanceof List) {
					list = (ArrayList<Map<String, Object>>) obj;
				} else if (obj instanceof Map) {
					list.add((HashMap<String, Object>) obj);
				}
				// Records are handed to the handler with what 1, which appends them on the UI
				// thread and notifies the adapter.
				msg.obj = list;
				// ALLPAGENUM is stored as totalPage, which loadMore compares with page.
				msg.arg2 = Integer.parseInt(result.get("ALLPAGENUM")
						.toString());
				msg.what = 1;
			} else if ("099990".equals(result.get("RSPCOD"))) {
				msg.what = 4;
				msg.obj = result.get("RSPMSG");
			} else {
				msg.what = 2;
				msg.obj = result.get("RSPMSG");
			}
		} else {
			msg.what = 3;
		}
		// The flag is cleared by the handler, so a scroll can start the next fetch once this
		// result is handled.
		handler.sendMessage(msg);
	}

	/**
	 * 拼装参数
	 */
	private HashMap<String, Object> getMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", userName);
		map.put("prdOrdNo", "");
		map.put("STARTDATE", "");
		map.put("ENDDATE", "");
		map.put("BUSITYPE", "2");
		// PAGENUM sends page as text, e.g. "1" on the first request of each filter; the date
		// fields are sent empty.
		map.put("PAGENUM", page + "");
		map.put("TAUDITSTATUSCODE", "");
		map.put("TXNTYPE", txntype);
		map.put("ORDSTATUS", ordstatus);
		return map;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The back key first closes an open filter panel, and only leaves the screen when the
		// panel is already hidden.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			boolean isConditionShowing = findViewById(R.id.condition_content)
					.getVisibility() == View.VISIBLE ? true : false;
			if (isConditionShowing) {
				findViewById(R.id.condition_content).setVisibility(View.GONE);
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			// Other keys, and repeats of a held back key, get the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
