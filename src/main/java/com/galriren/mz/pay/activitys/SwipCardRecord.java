/*
 * Shows a paged list of the user's transaction records fetched from a remote service, with three
 * picker lists that filter the query. Scrolling to the footer calls loadMore, which starts a
 * background thread running getdata; getdata posts the outcome to the main-thread handler, which
 * appends rows, stores the server's page count and advances page. isThreadRun keeps fetches from
 * overlapping, and loadGen tags each request so a response for an earlier filter is dropped and
 * the fetch restarted. Tapping a row opens a detail screen chosen by that row's PAGEFLAGS value.
 */
package com.galriren.mz.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class SwipCardRecord extends BaseActivity implements OnClickListener,
		OnScrollListener
{
	private DealRecordAdapter adapter;
	private String userName;
	/**
	 * Next page number to request; it starts at 1 and rises only after a successful response.
	 */
	private int page = 1;
	private ListView listView;
	/**
	 * Page count from the last successful response (ALLPAGENUM); 0 until then, and reset with page
	 * on every filter change.
	 */
	private int totalPage = 0;
	private int PAGE_SIZE = 10;
	private RadioButton rb1, rb2, rb3;
	private TextView tvCon1,tvCon2,tvCon3;
	private ListView lvContent,conditionContentLv,conditionContentLv2,conditionContentLv3;
	private View conView;
	private AdapterOneLine lineAdapter;
	private List<Map<String, Object>> list;
	private View moreView, emptyView;
	private int lastItem;
	private ArrayList<Map<String, Object>> dList;
	/**
	 * Set on the main thread just before a fetch thread starts and cleared only in the handler, so
	 * at most one fetch runs at a time.
	 */
	private boolean isThreadRun = false;
	/**
	 * Bumped on each filter change; getdata copies it before the request and the handler compares
	 * the copy, so a response for an old filter is discarded. It is volatile because the fetch
	 * thread reads it.
	 */
	private volatile int loadGen = 0;
	private String startDate = "";
	private String endDate = "";
	/**
	 * Labels and the codes sent to the server pair up by index: str1/str1Key feed
	 * TAUDITSTATUSCODE, str2/str2Key ORDSTATUS, str3/str3Key TXNTYPE. Keep each pair the same
	 * length and order.
	 */
	private String[] str1 = new String[] { "未审核", "审核通过", "审核拒绝", "审核中",
			"重新审核", "转至待付款" };
	private String[] str1Key=new String[] { "00", "01", "02", "03",
			"04", "12" };
	private String[] str3 = new String[] { "T+1", "T+0", "D+1", "账户充值",
			"活动充值" };
	private String[] str3Key=new String[] { "01", "02", "03", "04",
			"06" };
	private String[] str2 = new String[] { "充值成功", "充值失败", "超时" };
	private String[] str2Key=new String[] { "01", "02", "99" };
	/**
	 * Filter codes read by getMap; they start empty and take the key of the item last picked in
	 * each picker.
	 */
	private String tauditstatuscode="";
	private String txntype="";
	private String ordstatus="";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swip_card_record);
		init();
		initView();
	}

	private void init()
	{
		dList = new ArrayList<Map<String, Object>>();
		adapter = new DealRecordAdapter(this, dList);
		userName = ((AppContext) getApplicationContext()).getUserMobileNumber();
		LayoutInflater inflater = LayoutInflater.from(this);
		moreView = inflater.inflate(R.layout.load, null);
		listView = (ListView) findViewById(R.id.content);
		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(moreView);
		moreView.setVisibility(View.GONE);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				// The footer row sits at position dList.size() and also gets clicks, so this bound
				// keeps it away from goDetail.
				if (arg2 < dList.size())
				{
					goDetail(arg2);
				}
			}

		});
		listView.setAdapter(adapter);
		// 查询交易记录
		if (dList.size() == 0)
		{
			emptyView = inflater.inflate(R.layout.progress_dialog, null);
			emptyView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			((ViewGroup) listView.getParent()).addView(emptyView);
			listView.setEmptyView(emptyView);
			loadMore();
		}

	}

	private void goDetail(int arg2)
	{
		// Both PAGEFLAGS and PRDORDNO must be present in the row, or toString throws. Flag 2 and
		// any unlisted flag open the consumption detail, 3 or 7 the withdrawal detail, 4 the
		// recharge detail.
		String flags = dList.get(arg2).get("PAGEFLAGS").toString();
		Log.i("SwipCardRecord......", flags);
		String prdOrdNo = dList.get(arg2).get("PRDORDNO").toString();
		
		Intent intent = new Intent();
		
		intent.putExtra("prdOrdNo", prdOrdNo);
		if ("2".equals(flags))
		{
			intent.setClass(this, ConsumptionDetailActivity.class);
		}else if("3".equals(flags)||"7".equals(flags))
		{
			intent.setClass(this, WithdrawDetailsActivity.class);
		}else if("4".equals(flags))
		{
			intent.setClass(this, RechargeDetailActivity.class);
		}else {
			intent.setClass(this, ConsumptionDetailActivity.class);
		}
		
		
		startActivity(intent);
	}

	private void initView()
	{
		findViewById(R.id.back).setOnClickListener(this);
		conView=findViewById(R.id.condition_content);
		conView.setOnClickListener(this);
		list=new ArrayList<Map<String, Object>>();
		// One adapter and one backing list serve all three picker lists; each radio button refills
		// list with its own labels and shows only its own ListView, so a picked position indexes
		// that picker's arrays.
		lineAdapter=new AdapterOneLine(this, list);
		conditionContentLv=(ListView) findViewById(R.id.condition_content_lv);
		conditionContentLv.setAdapter(lineAdapter);
		conditionContentLv.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Each pick hides the overlay, stores its code, empties the records, resets paging
				// and bumps loadGen before loadMore. A fetch still running for the old filter is
				// then dropped by the handler and restarted. Example: position 2 in this picker
				// sends code "02".
				findViewById(R.id.condition_content).setVisibility(View.GONE);
				tauditstatuscode=str1Key[position];
				dList.clear();
				adapter.notifyDataSetChanged();
				page=1;
				totalPage=0;
				loadGen++;
				loadMore();
				rb1.setText(str1[position]);
			}
		});
		conditionContentLv2=(ListView) findViewById(R.id.condition_content_lv2);
		conditionContentLv2.setAdapter(lineAdapter);
		conditionContentLv2.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				findViewById(R.id.condition_content).setVisibility(View.GONE);
				ordstatus=str2Key[position];
				dList.clear();
				adapter.notifyDataSetChanged();
				page=1;
				totalPage=0;
				loadGen++;
				loadMore();
				rb2.setText(str2[position]);
			}
		});
		conditionContentLv3=(ListView) findViewById(R.id.condition_content_lv3);
		conditionContentLv3.setAdapter(lineAdapter);
		conditionContentLv3.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				findViewById(R.id.condition_content).setVisibility(View.GONE);
				txntype=str3Key[position];
				dList.clear();
				adapter.notifyDataSetChanged();
				page=1;
				totalPage=0;
				loadGen++;
				loadMore();
				rb3.setText(str3[position]);
			}
		});
		rb1 = (RadioButton) findViewById(R.id.radio1);
		rb1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				findViewById(R.id.condition_content).setVisibility(View.VISIBLE);
				list.clear();
				Map<String, Object> map;
				for (int i = 0; i < str1.length; i++) {
					map = new HashMap<String, Object>();
					map.put("ARG0", str1[i]);
					list.add(map);
				}
				lineAdapter.notifyDataSetChanged();
				conditionContentLv.setVisibility(View.VISIBLE);
				conditionContentLv2.setVisibility(View.GONE);
				conditionContentLv3.setVisibility(View.GONE);
			}
		});
		rb2 = (RadioButton) findViewById(R.id.radio2);
		rb2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				findViewById(R.id.condition_content).setVisibility(View.VISIBLE);
				list.clear();
				Map<String, Object> map;
				for (int i = 0; i < str2.length; i++) {
					map = new HashMap<String, Object>();
					map.put("ARG0", str2[i]);
					list.add(map);
				}
				lineAdapter.notifyDataSetChanged();
				conditionContentLv.setVisibility(View.GONE);
				conditionContentLv2.setVisibility(View.VISIBLE);
				conditionContentLv3.setVisibility(View.GONE);
			}
		});
		rb3 = (RadioButton) findViewById(R.id.radio3);
		rb3.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				findViewById(R.id.condition_content).setVisibility(View.VISIBLE);
				list.clear();
				Map<String, Object> map;
				for (int i = 0; i < str3.length; i++) {
					map = new HashMap<String, Object>();
					map.put("ARG0", str3[i]);
					list.add(map);
				}
				lineAdapter.notifyDataSetChanged();
				conditionContentLv.setVisibility(View.GONE);
				conditionContentLv2.setVisibility(View.GONE);
				conditionContentLv3.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.back)
		{
			finish();
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// lastItem is the index of the last visible row, and the footer's index is dList.size().
		// Example: 10 records with rows 3 to 10 visible gives 3 + 8 - 1 = 10, so a fetch is
		// requested.
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastItem == dList.size())
		{
			moreView.setVisibility(View.VISIBLE);
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	private void loadMore()
	{
		// Page 1 is always requested. Otherwise, after 3 of 3 pages have loaded, page is 4 and
		// greater than totalPage, so a toast shows instead of a request.
		if(page != 1
				&& page > totalPage)
		{
			Toast.makeText(this, "没有更多记录了", Toast.LENGTH_SHORT).show();
			moreView.setVisibility(View.GONE);
		}
		else
		{
			// Only one request runs at a time. The handler clears the flag when the result arrives.
			if(!isThreadRun)
			{
				isThreadRun = true;
				new Thread(run).start();
			}
		}
	}

	Runnable run = new Runnable()
	{
		public void run()
		{
			getdata(startDate, endDate);
		}

	};

	private void getdata(String sdate, String edate)
	{
		// Captured before the network call so the reply carries the generation it was made for.
		int gen = loadGen;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if(startDate == null
				|| endDate == null)
		{
			startDate = "";
			endDate = "";
		}
		// Blocks this background thread on the "800017" request; getMap reads page and the filter
		// codes here, off the main thread.
		Map<String, Object> map = NetCommunicate.getData(URLUtil.getURL(this,
				"800017"), getMap());
		Message msg = new Message();
		msg.arg2 = gen;
		if(map != null)
		{
			if(map.get("RSPCOD").equals("000000"))
			{
				// GRP may hold a list of rows or a single row map; both end up as a list, and if
				// it is neither the list stays empty.
				Object o = map.get("GRP");
				if(o instanceof List)
				{
					list = ((ArrayList) o);
				}
				else if(o instanceof Map)
				{
					list.add(((HashMap) o));
				}
				msg.obj = list;
				// ALLPAGENUM must be present and numeric here, or parseInt throws on this thread.
				msg.arg1 = Integer.parseInt(map.get("ALLPAGENUM").toString());
				msg.what = 1;
			}
			else if("099990".equals(map.get("RSPCOD")))
			{
				// what codes: 1 success, 2 other server error, 3 no response, 4 for RSPCOD 099990,
				// which leads to checkLogin.
				msg.what = 4;
				msg.obj = map.get("RSPMSG");
			}
			else
			{
				msg.what = 2;
				msg.obj = map.get("RSPMSG");
			}
		}
		else
		{
			msg.what = 3;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread, where
	 * all list and view updates happen.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			isThreadRun = false;
			// A stale reply restarts the fetch: page was reset to 1 by the filter change, so
			// loadMore always sends a request.
			if(msg.arg2 != loadGen)
			{
				loadMore();
				return;
			}
			switch(msg.what)
			{
			case 1:
				dList.addAll((List<Map<String, Object>>) msg.obj);
				totalPage = msg.arg1;
				// Advancing page makes the next getMap ask for the following page.
				page++;
				moreView.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				if(moreView != null)
				{
					// On a server error the list, its empty view and the footer are all hidden.
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					moreView.setVisibility(View.GONE);
				}
				Toast.makeText(SwipCardRecord.this,
						"没有获取到您的交易记录",Toast.LENGTH_SHORT).show();
				break;
			case 3:
				emptyView.setVisibility(View.GONE);
				Toast.makeText(SwipCardRecord.this,
						"交易记录获取失败",Toast.LENGTH_SHORT).show();
				break;
			case 4:
				checkLogin();
				break;
			}
		};
	};

	private HashMap<String, Object> getMap()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", userName);
		map.put("prdOrdNo", "");
		map.put("STARTDATE", "");
		map.put("ENDDATE", "");
		map.put("BUSITYPE", "1");
		// Start and end dates are always sent empty; PAGENUM is page as a decimal string.
		map.put("PAGENUM", "" + page);
		map.put("TAUDITSTATUSCODE", tauditstatuscode);
		map.put("TXNTYPE", txntype);
		map.put("ORDSTATUS", ordstatus);
		return map;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 是否触发按键为back键
		if(keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			// 弹出退出
			boolean isPop=findViewById(R.id.condition_content).getVisibility()==View.VISIBLE?true:false;
			// Back closes the picker overlay if it is open and consumes the key; otherwise the
			// default handling runs.
			if(isPop)
			{
				findViewById(R.id.condition_content).setVisibility(View.GONE);
			}else {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		}
		else
		// 如果不是back键正常响应
		{
			return super.onKeyDown(keyCode, event);
		}

	}

}
