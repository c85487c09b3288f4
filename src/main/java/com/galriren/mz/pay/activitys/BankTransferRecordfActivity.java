/*
 * Shows one user's transfer or credit-card repayment records one page at a time. onCreate sets the
 * title from the recordType extra, binds dList to a SimpleAdapter through FROM and TO, and asks
 * for page 1. When the list comes to rest with its last row visible, loadMore runs again.
 * RecordTask posts USRMP, BUSITYPE and PAGENUM to 511015; on success it appends the GRP rows to
 * dList, stores ALLPAGENUM in totalPage and moves page forward. isLoading keeps a second request
 * from starting while one is in flight.
 */
package com.galriren.mz.pay.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ReplyTask;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 转账汇款 (recordType "0") or 信用卡还款 (recordType "1") records, paged like RecordActivity: 511015
 * (USRMP, BUSITYPE = recordType, PAGENUM) replies ALLPAGENUM and GRP rows, and the next page is
 * fetched when the list is scrolled to its end.
 */
public class BankTransferRecordfActivity extends BaseActivity implements OnScrollListener {

	/**
	 * FROM and TO pair by index: the value under each reply key goes into the TextView at the same
	 * position, so both arrays must keep the same length and order.
	 */
	private static final String[] FROM = { "PRDORDNO", "ORDSTATUSNAME", "ORDERDATE", "TXAMT", "FEE", "CRDNO",
			"BANKPAYACNO", "BANKPAYUSERNM" };
	private static final int[] TO = { R.id.bria_tv_order_number, R.id.bria_tv_order_status, R.id.bria_tv_order_time,
			R.id.bria_tv_order_txamt, R.id.bria_tv_fee, R.id.bria_tv_bank_out_no, R.id.bria_tv_bank_in_no,
			R.id.bria_tv_bank_in_name };

	/**
	 * This is the adapter's own list. Rows are appended in place and the list is never replaced,
	 * so notifyDataSetChanged is enough to show a new page.
	 */
	private ArrayList<Map<String, Object>> dList = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private String recordType;
	private String usermp;
	/**
	 * page is the next page to request. It starts at 1 and moves forward only after a successful
	 * reply; totalPage stays 0 until the first reply arrives.
	 */
	private int page = 1;
	private int totalPage = 0;
	private boolean isLoading = false;
	/**
	 * Index of the last visible row, updated by onScroll and read by onScrollStateChanged.
	 */
	private int lastItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_transfer_record);
		// Any recordType other than "1" gets the transfer title, and the value is sent as BUSITYPE
		// unchanged.
		recordType = getIntent().getStringExtra("recordType");
		usermp = ((AppContext) getApplicationContext()).getUserMobileNumber();
		((TextView) findViewById(R.id.btr_tv_title)).setText("1".equals(recordType) ? "信用卡还款记录" : "转账汇款记录");
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new SimpleAdapter(this, dList, R.layout.bank_record_item_adapter, FROM, TO);
		ListView lv = (ListView) findViewById(R.id.btr_lv);
		lv.setAdapter(adapter);
		lv.setOnScrollListener(this);
		loadMore();
	}

	private void loadMore() {
		// Page 1 is always fetched; later pages only while page <= ALLPAGENUM.
		if (page == 1 || page <= totalPage) {
			if (!isLoading) {
				isLoading = true;
				new RecordTask().execute(usermp, recordType, page + "");
			}
		} else {
			Toast.makeText(this, "没有更多记录了", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 20 rows loaded and rows 12 to 19 on screen, onScroll stores 12 + 8 - 1 = 19, which
		// equals dList.size() - 1, so the next page is requested.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastItem == dList.size() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	class RecordTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("BUSITYPE", params[1]);
			map.put("PAGENUM", params[2]);
			return NetCommunicate.getData(URLUtil.getURL(BankTransferRecordfActivity.this, "511015"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// Cleared before the reply is checked, so after a failure the next scroll to the end
			// retries the same page.
			isLoading = false;
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					dList.addAll(ReplyTask.rows(result.get("GRP")));
					// If ALLPAGENUM is 3, page becomes 2 after the first reply. Once page 3 has
					// loaded, page is 4, which is greater than 3, so loadMore shows the no-more
					// toast instead of sending a request.
					totalPage = Integer.parseInt(result.get("ALLPAGENUM").toString());
					page += 1;
					adapter.notifyDataSetChanged();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					// RSPCOD 099990 goes to checkLogin from BaseActivity, and nothing is added to
					// the list.
					checkLogin();
				} else {
					Toast.makeText(BankTransferRecordfActivity.this, StringUtils.object2String(result.get("RSPMSG")),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(BankTransferRecordfActivity.this, "交易记录获取失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
