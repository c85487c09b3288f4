/*
 * Lists the user's quick-payment records and opens the detail screen for a tapped row. init
 * creates the list and adapter, reads the mobile number and calls loadMore, which runs getdata on
 * a worker thread. getdata fetches all records from service 90022202 in one request and posts a
 * Message to handler, which appends them on the main thread or reports the error. The detail
 * screen fetches the same list again and uses the tapped position as an index into it.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.adapter.QuickPayAdapter;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickPaymentRecord extends BaseActivity implements View.OnClickListener {
	private QuickPayAdapter qpAdapter;
	private ListView lvQuickPayment;
	private List<Map<String, Object>> mList;
	private String userName;
	private View emptyView;
	private View moreView;
	/**
	 * Guards loadMore so that a second worker thread is not started while one is pending; getdata
	 * clears it before posting its result.
	 */
	private boolean isThreadRun = false;
	private String startDate = "";
	private String endDate = "";

	Runnable run = new Runnable() {
		@Override
		public void run() {
			getdata(startDate, endDate);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_payment_record);
		init();
		initView();
		findViewById(R.id.back).setOnClickListener(this);
	}

	private void init() {
		mList = new ArrayList<Map<String, Object>>();
		qpAdapter = new QuickPayAdapter(this, mList);
		LayoutInflater inflater = LayoutInflater.from(this);
		moreView = inflater.inflate(R.layout.load, null);
		AppContext ct = (AppContext) getApplicationContext();
		userName = ct.getUserMobileNumber();
		lvQuickPayment = (ListView) findViewById(R.id.lv_quick_payment);
		lvQuickPayment.setAdapter(qpAdapter);
		// The list was just created, so this always runs and the first load starts from init.
		if (mList.size() == 0) {
			emptyView = inflater.inflate(R.layout.progress_dialog, null);
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			loadMore();
		}
	}

	private void initView() {
		lvQuickPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent it = new Intent(QuickPaymentRecord.this,
						QuickPaymentDetailActivity.class);
				// The position is sent as a string, and QuickPaymentDetailActivity parses it back
				// with Integer.parseInt.
				it.putExtra("POSITION", position + "");
				startActivity(it);
			}
		});
	}

	/**
	 * Created on the main thread, so handleMessage runs there; getdata sends what 1 for records, 2
	 * for a failure code, 3 for no response and 4 for the 099990 code.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Records are appended to mList, which the adapter shares, and then the adapter is
				// told to redraw.
				mList.addAll((List<Map<String, Object>>) msg.obj);
				moreView.setVisibility(View.GONE);
				qpAdapter.notifyDataSetChanged();
				break;
			case 2:
				if (moreView != null) {
					emptyView.setVisibility(View.GONE);
					moreView.setVisibility(View.GONE);
				}
				Toast.makeText(QuickPaymentRecord.this, "没有获取到您的交易记录",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				emptyView.setVisibility(View.GONE);
				Toast.makeText(QuickPaymentRecord.this, "交易记录获取失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// The 099990 code is handed to checkLogin, inherited from BaseActivity.
				checkLogin();
				break;
			default:
				break;
			}
		};
	};

	private void loadMore() {
		if (!isThreadRun) {
			isThreadRun = true;
			new Thread(run).start();
		}
	}

	@SuppressWarnings("unchecked")
	private void getdata(String sdate, String edate) {
		List<Map<String, Object>> mdt = new ArrayList<Map<String, Object>>();
		if (startDate == null || endDate == null) {
			startDate = "";
			endDate = "";
		}
		// Only the user's mobile number is sent, so the whole record set comes back at once with
		// no page parameter.
		Map<String, Object> result = NetCommunicate.getData(
				URLUtil.getURL(this, "90022202"), getMap());

		Message msg = new Message();
		if (result != null) {
			if (result.get("RSPCOD").equals("000000")) {
				Object obj = result.get("GRP");
				// GRP is a list for several records and a single map for one; the map is wrapped
				// in mdt, so the handler always receives a list.
				if (obj instanceof List) {
					mdt = (ArrayList<Map<String, Object>>) obj;
				} else if (obj instanceof Map) {
					mdt.add((HashMap) obj);
				}
				msg.obj = mdt;
				msg.what = 1;				
			} else if("099990".equals(result.get("RSPCOD"))){
				msg.what = 4;
				msg.obj = result.get("RSPMSG");
			}else {
				msg.what = 2;
				msg.obj = result.get("RSPMSG");
			}
		} else {
			msg.what = 3;
		}
		// Cleared before sending, so a new load can start once the result has been handed over.
		isThreadRun = false;
		handler.sendMessage(msg);
	}

	private HashMap<String, Object> getMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", userName);
		return map;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
}
