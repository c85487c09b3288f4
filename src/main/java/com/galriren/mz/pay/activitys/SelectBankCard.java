/*
 * Lets the user pick the bank card to attach to the `TiXianOrder` received in the `"order"` extra,
 * then forwards that order to `Account2BankTransferConfirm`. On creation it starts `QueryBankTask`
 * with the user's mobile number. When the server returns one card, that card is attached and the
 * screen skips ahead and finishes. When it returns a list, the list is shown and a row tap
 * attaches the chosen card. A `099990` code goes to `checkLogin`, other codes show the server
 * message, and no response shows a network toast.
 */
package com.galriren.mz.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.adapter.BankAdapter;
import com.galriren.mz.pay.beans.BankInfoBean;
import com.galriren.mz.pay.beans.TiXianOrder;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectBankCard extends BaseActivity {
	private ListView lv;
	private TextView tvBack;
	private TiXianOrder order;
	/**
	 * Starts empty and is replaced by the server's list; row positions index into it, so the
	 * adapter must be built over the same instance.
	 */
	private List<Map<String, Object>> bankList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_bank_card);
		// Item clicks and the single-card path both call `setBankMsg` on this order, so the extra
		// must be present.
		order = (TiXianOrder) getIntent().getSerializableExtra("order");
		tvBack = (TextView) findViewById(R.id.sbc_tv_back);
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectBankCard.this.finish();
			}
		});
		lv = (ListView) findViewById(R.id.sbc_lv_bank_card);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
				// `position` indexes `bankList`, and the server keys are copied into a
				// `BankInfoBean` as strings.
				Map<String, Object> map = bankList.get(position);
				BankInfoBean bank = new BankInfoBean();
				bank.setBankCode(StringUtils.object2String(map.get("BANKCODE")));
				bank.setBankName(StringUtils.object2String(map.get("BANKNAME")));
				bank.setBankNum(StringUtils.object2String(map.get("BANKCARDNO")));
				bank.setHolderName(StringUtils.object2String(map.get("ACCOUNT_NAME")));
				// The order carries the chosen card to the confirm screen.
				order.setBankMsg(bank);
				Intent intent = new Intent(SelectBankCard.this, Account2BankTransferConfirm.class);
				intent.putExtra("order", order);
				startActivity(intent);
			}

		});
		
		initData();
	}
	/**
	 * The request is keyed only by the user's mobile number, passed as the task's single
	 * parameter.
	 */
	private void initData() {
		String usermp = ((AppContext)getApplication()).getUserMobileNumber();
		QueryBankTask task = new QueryBankTask();
		task.execute(new String[]{usermp});
	}

	/**
	 * Builds a fresh adapter over the current `bankList`, so it must run after the task has
	 * reassigned that field.
	 */
	private void initView() {
		BankAdapter adapter = new BankAdapter(bankList, this);
		lv.setAdapter(adapter);
	}

	class QueryBankTask extends AsyncTask<String, Integer, Map<String, Object>>{
		ProgressDialog pd;
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background request and cancelled first thing in
			// `onPostExecute`.
			pd = new ProgressDialog(SelectBankCard.this);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			// Runs off the UI thread; a null return means no response and is handled in
			// `onPostExecute`.
			return NetCommunicate.getData(URLUtil.getURL(SelectBankCard.this,"800025"), map);
		}
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (result != null) {

				if ("000000".equals(result.get("RSPCOD"))) {
					Object obj = result.get("GRP");
					// A single card means there is nothing to choose, so it is attached directly,
					// the confirm screen opens and this screen finishes.
					if (obj instanceof Map) {
						Map<String, Object> map = (Map<String, Object>) obj;
						BankInfoBean bank = new BankInfoBean();
						bank.setBankCode(StringUtils.object2String(map.get("BANKCODE")));
						bank.setBankName(StringUtils.object2String(map.get("BANKNAME")));
						bank.setBankNum(StringUtils.object2String(map.get("BANKCARDNO")));
						bank.setHolderName(StringUtils.object2String(map.get("ACCOUNT_NAME")));
						order.setBankMsg(bank);
						Intent intent = new Intent(SelectBankCard.this, Account2BankTransferConfirm.class);
						intent.putExtra("order", order);
						startActivity(intent);
						SelectBankCard.this.finish();
					} else if( obj instanceof List){
						// Several cards replace `bankList` so the list can be shown.
						bankList = (List<Map<String, Object>>) obj;
					}
					// Runs for both shapes; when `GRP` is neither shape, `bankList` keeps its
					// previous contents.
					initView();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();			

				} else {
					// Shows the server's `RSPMSG` for any other response code.
					Toast.makeText(SelectBankCard.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(SelectBankCard.this, "网络信号差", Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
}
