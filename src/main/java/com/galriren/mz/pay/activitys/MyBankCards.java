/*
 * Shows the user's bank cards. Each time the screen resumes, it sends two background requests
 * keyed by the stored mobile number: one for user details and one for the card list. The card
 * reply's GRP value, either one map or a list of maps, is kept raw in bankList for the adapter and
 * also turned into BankInfoBean objects in list. After that, initView wires the add button and the
 * row clicks. The user-details reply fills custName and change, which are read only when the first
 * row is tapped. Nothing here waits for one reply before the other.
 */
package com.galriren.mz.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.galriren.mz.pay.BankInfoSearchActivity;
import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.adapter.BankAdapter;
import com.galriren.mz.pay.beans.BankInfoBean;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的银行卡
 * 
 *
 */
public class MyBankCards extends BaseActivity {

	/**
	 * Replaced by a new adapter on every initView call, which happens after each successful card
	 * reply.
	 */
	private BankAdapter adapter;
	/**
	 * Built from bankList by initBankBean, index for index, so list.get(i) holds the same card as
	 * bankList.get(i).
	 */
	private List<BankInfoBean> list;
	private String custName;
	private Button btnAdd;
	/**
	 * ADDFLG from the card reply; "1" hides the add button. No code path makes the button visible
	 * again, so once hidden it stays hidden for the life of this activity.
	 */
	private String flag;
	private String usermp;
	private static String TAG = "MYBANKCARDS";
	/**
	 * Derived from USR_STATUS in QueryUserInfoTask and handed to the search screen when the first
	 * row is tapped.
	 */
	private boolean change=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bank_cards);
		btnAdd = (Button) findViewById(R.id.add_bank);
		// Read once here and reused by every query that onResume starts.
		usermp = ((AppContext) this.getApplication()).getUserMobileNumber();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Runs on every return to the screen, so both queries and the full view setup repeat each
	 * time, including a new adapter and new listeners.
	 */
	protected void onResume() {
		initData();
		super.onResume();
	}

	/**
	 * The user-info task is started first, but both run asynchronously, so either reply may be
	 * handled first.
	 */
	private void initData() {
		QueryUserInfoTask queryUserInfoTask = new QueryUserInfoTask();
		queryUserInfoTask.execute(usermp);
		QueryBankTask queryTask = new QueryBankTask();
		queryTask.execute(usermp);
	}
	private void initView() {
		// The button is only ever hidden here, never shown, so a later reply with a different
		// ADDFLG does not bring it back.
		if ("1".equals(flag)) {
			btnAdd.setVisibility(View.GONE);
		}
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyBankCards.this, AddBankCardActivity.class);
				intent.putExtra("parentName", "Authentication");
				intent.putExtra("message", "uploadAll");
				startActivity(intent);
			}
		});
		ListView lv = (ListView) findViewById(R.id.my_banks_lv);
		// The adapter is given the raw maps in bankList, not the beans in list.
		adapter = new BankAdapter(bankList, this);
		adapter.notifyDataSetChanged();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 opens the bank search screen with the customer name and the change flag;
				// any other row opens the edit screen with the bean at the same index. For
				// example, tapping row 2 sends list.get(2).
				if (position == 0) {
					Intent intent = new Intent(MyBankCards.this,BankInfoSearchActivity.class);
					intent.putExtra("REALNAME", custName);
					intent.putExtra("change", change);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MyBankCards.this,BankEditActivity.class);
					// The cast selects the Serializable overload of putExtra, so BankInfoBean must
					// implement Serializable at run time or this throws ClassCastException.
					intent.putExtra("bankInfo", (Serializable)list.get(position));
					startActivity(intent);
				}
			}
		});
	}
	/**
	 * Raw card maps from the last successful card reply. It is null until then, which is why
	 * initView is only called from the success branch of QueryBankTask.
	 */
	private List<Map<String, Object>> bankList;

	/**
	 * Replaces list with one bean per map, copying each server key into its setter through
	 * object2String. An empty mlist gives an empty list.
	 */
	private void initBankBean(List<Map<String, Object>> mlist) {
		list = new ArrayList<BankInfoBean>();
		for (int i = 0; i < mlist.size(); i++) {
			BankInfoBean bankInfo = new BankInfoBean();
			Map<String, Object> map = mlist.get(i);
			bankInfo.setId(StringUtils.object2String(map.get("BAKOPENNUM")));
			bankInfo.setCityID(StringUtils.object2String(map.get("CITYID")));
			bankInfo.setBankCode(StringUtils.object2String(map.get("BANKCODE")));
			bankInfo.setHolderName(StringUtils.object2String(map.get("ACCOUNT_NAME")));
			bankInfo.setProvinceID(StringUtils.object2String(map.get("PROVINCEID")));
			bankInfo.setBranchName(StringUtils.object2String(map.get("BRANCHNAME")));
			bankInfo.setBankNum(StringUtils.object2String(map.get("BANKCARDNO")));
			bankInfo.setFlag(StringUtils.object2String(map.get("CARD_STATUS")));
			bankInfo.setProvince(StringUtils.object2String(map.get("PROVINCE")));
			bankInfo.setBankName(StringUtils.object2String(map.get("BANKNAME")));
			bankInfo.setCity(StringUtils.object2String(map.get("CITY")));
			list.add(bankInfo);
		}
	}
	class QueryBankTask extends AsyncTask<String, Integer, Map<String, Object>> {
		/**
		 * Created on the UI thread in onPreExecute and cancelled in onPostExecute, so the dialog
		 * covers exactly the time the request runs.
		 */
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(MyBankCards.this,
					ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(
					URLUtil.getURL(MyBankCards.this, "800025"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// Cancelled before any branching, so the dialog closes whatever the outcome.
			pd.cancel();
			if (null != result) {
				if ("000000".equals(result.get("RSPCOD"))) {
					flag = StringUtils.object2String(result.get("ADDFLG"));
					// The type of GRP decides the shape. A single map becomes a one-element list;
					// a List is used as is; anything else, including absent, leaves an empty list,
					// and the view is still built with no rows.
					bankList = new ArrayList<Map<String, Object>>();
					Object obj = result.get("GRP");
					if (obj instanceof Map) {
						Map<String, Object> map = (Map<String, Object>) obj;
						bankList.add(map);
					} else if (obj instanceof List) {
						bankList = (List<Map<String, Object>>) obj;
					}
					initBankBean(bankList);
					initView();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(MyBankCards.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// A null reply is reported as a poor-network toast.
				Toast.makeText(MyBankCards.this, "网络信号差", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Runs without a progress dialog, in parallel with QueryBankTask's dialog.
	 */
	class QueryUserInfoTask extends AsyncTask<String, Integer, Map<String, Object>> {
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(MyBankCards.this, "800003"), map);
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// A null or unsuccessful reply is ignored, so custName and change keep their previous values.
			if (result == null || !"000000".equals(result.get("RSPCOD"))) {
				return;
			}
			custName = StringUtils.object2String(result.get("USERNAME"));
			// Only status "2" sets change to true; "0", "1" and "3" set it to false. Any other
			// value leaves change unchanged. For example, "2" makes the search screen receive
			// change=true.
			String status=result.get("USR_STATUS").toString();
			if ("0".equals(status)) {
				change=false;
			} else if("1".equals(status)){
				change=false;
			}else if("2".equals(status)){
				change=true;
			}else if("3".equals(status)){
				change=false;
			}
			super.onPostExecute(result);
		}
	}
}
