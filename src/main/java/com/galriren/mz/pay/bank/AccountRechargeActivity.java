/*
 * Runs an account top-up screen. It loads the user's clearing methods and rate types from the
 * server, validates the entered amount, asks the server to check the top-up, and then opens the
 * card-reader screen that matches the bound reader type. Control runs from onCreate to initData,
 * which starts ClearMethodTask. On success that task builds the view in initView, which starts
 * RateTypeAsyncTask. The confirm button runs recharge, which starts RechargeCheck, and its success
 * calls goPay. The tasks share activity fields: clearLists and txntype for the clearing method,
 * three parallel rate arrays plus rateTypeID for the rate, and the static dialog pd.
 */
package com.galriren.mz.pay.bank;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.AppExplain;
import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.BluetoothActivity;
import com.galriren.mz.pay.PaymentOnAccountRateActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowDialog;
import com.galriren.mz.pay.beans.EmvCardInfo;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.mobilepos.BBPOSBlueActivity;
import com.galriren.mz.pay.mobilepos.BBPOSBlueTooth;
import com.galriren.mz.pay.mobilepos.I21BluetoothActivity;
import com.galriren.mz.pay.mobilepos.POS08Activity;
import com.galriren.mz.pay.mobilepos.PayByAiShuaRadioActivtiy;
import com.galriren.mz.pay.mobilepos.PayByEmvCardActivity;
import com.galriren.mz.pay.mobilepos.Pos06Activity;
import com.galriren.mz.pay.mobilepos.Pos07Activity;
import com.galriren.mz.pay.mobilepos.PosL02Activity;
import com.galriren.mz.pay.mobilepos.PosL09Activity;
import com.galriren.mz.pay.mobilepos.PosX02activity;
import com.galriren.mz.pay.mobilepos.PosX07Activity;
import com.galriren.mz.pay.mobilepos.PosX09Activity;
import com.galriren.mz.pay.mobilepos.PosX0A;
import com.galriren.mz.pay.mobilepos.QPOSBluetoothActivity;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.ExpresssoinValidateUtil;
import com.galriren.mz.pay.utils.URLUtil;
import com.galriren.mz.pay.widget.DropdownDialog;
import com.galriren.mz.pay.widget.DropdownDialogListItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountRechargeActivity extends BaseActivity implements View.OnClickListener {
	private TextView tvMoney;
	private TextView tvType;
	private Button btnConfirm;

	private TextView rateType;
	/**
	 * money holds the trimmed amount last read by recharge. A rateTypeID of "-1" means no rate is
	 * chosen, and recharge will not start the server check while it keeps that value.
	 */
	private String money = null, rateTypeID = "-1";
	private String userName;
	/**
	 * rateTypes, rateTypeIDs and rateValues are filled together by RateTypeAsyncTask, and index i
	 * in each describes the same rate entry. They start empty, so selectRateType shows an empty
	 * list until the fetch succeeds.
	 */
	private String[] rateTypes = new String[0];
	private String[] rateTypeIDs = new String[0];
	private String[] rateValues = new String[0];
	/**
	 * posType picks the payment screen and tratyp in goPay. posName is only shown as a label.
	 */
	private String posType, posName;
	/**
	 * txntype is the TTYPE of the checked clearing method. It stays null if the server returns no
	 * clearing methods.
	 */
	private String txntype;
	/**
	 * RateTypeAsyncTask and ClearMethodTask share this static dialog. Each puts a new dialog here
	 * in onPreExecute, and onDestroy cancels and clears it.
	 */
	private static ShowDialog pd;
	/**
	 * clearLists holds maps read by their TNAME and TTYPE keys. Only ClearMethodTask sets it.
	 */
	private List<Map<String,Object>> clearLists;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_recharge);
		// userName must be read before initData, because initData passes it straight to
		// ClearMethodTask as the USRMP value.
		userName = ((AppContext) getApplication()).getUserMobileNumber();
		// initData also sets posName, which is displayed a few lines below.
		initData();
		findViewById(R.id.ar_tv_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
		// These bindings make the back button, amount and confirm button usable while the clearing
		// methods load. initView binds the same views again once the load succeeds.
		tvMoney = (TextView) findViewById(R.id.tv_account_recharge_money);
		String strAmount = getIntent().getStringExtra("strAmount");
		tvMoney.setText(strAmount);

		tvType = (TextView) findViewById(R.id.tv_account_recharge_type);
		tvType.setText(posName);
		rateType = (TextView) findViewById(R.id.rate_type);
		rateType.setOnClickListener(this);
		btnConfirm = (Button) findViewById(R.id.btn_account_recharge_confirm);
		btnConfirm.setBackgroundResource(R.drawable.new_btn_next_bg);
		btnConfirm.setOnClickListener(this);
		
	}

	/**
	 * Reads the reader type and name from the intent. A missing or empty type replaces the name
	 * with a "no reader bound" label, and goPay's final else branch handles such a type. It then
	 * starts the clearing-method fetch.
	 */
	private void initData() {
		posType = getIntent().getStringExtra("POSTYPE");
		posName = getIntent().getStringExtra("POSNAME");
		if (posType == null || "".equals(posType))
			posName = "用户暂未绑定刷卡器";
		ClearMethodTask clearTask = new ClearMethodTask();
		clearTask.execute(userName);
	}

	
	/**
	 * Runs only after ClearMethodTask succeeds. It rebinds the views, applies a fixed amount if
	 * one was passed, starts the rate-type fetch and fills the clearing-method radio buttons.
	 */
	private void initView(){
		findViewById(R.id.ar_tv_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
		tvMoney = (TextView) findViewById(R.id.tv_account_recharge_money);
		String textAmount = getIntent().getStringExtra("strAmount");
		tvMoney.setText(textAmount);
		tvMoney.addTextChangedListener(watcher);
		tvType = (TextView) findViewById(R.id.tv_account_recharge_type);
		tvType.setText(posName);
		rateType = (TextView) findViewById(R.id.rate_type);
		rateType.setOnClickListener(this);
		btnConfirm = (Button) findViewById(R.id.btn_account_recharge_confirm);
		btnConfirm.setBackgroundResource(R.drawable.new_btn_next_bg);
		btnConfirm.setOnClickListener(this);
		
		// When the caller passes txamt, that amount replaces strAmount and the field is disabled,
		// so recharge always reads the passed value.
		String money2 = getIntent().getStringExtra("txamt");
		if (money2 != null) {
			tvMoney.setText(money2);
			tvMoney.setEnabled(false);
		}

		// Rate types are fetched only after the clearing methods arrive. ClearMethodTask has just
		// cancelled pd, so this task's new dialog takes its place.
		RateTypeAsyncTask rateTast = new RateTypeAsyncTask();
		rateTast.execute(userName);
		findViewById(R.id.explain).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(AccountRechargeActivity.this,
								ExplainActivity.class);
						startActivity(intent);
					}
				});
		findViewById(R.id.explain).setOnClickListener(this);
		// Buttons are shown in server order, and button i is paired with clearLists entry i.
		RadioButton rb1 = (RadioButton) findViewById(R.id.rb1);
		RadioButton rb2 = (RadioButton) findViewById(R.id.rb2);
		RadioButton rb3 = (RadioButton) findViewById(R.id.rb3);
		List<RadioButton> rbLists = new ArrayList<>();
		rbLists.add(rb1);
		rbLists.add(rb2);
		rbLists.add(rb3);
		for (int i=0;i<clearLists.size();i++){
			RadioButton rb = rbLists.get(i);
			rb.setVisibility(View.VISIBLE);
			rb.setText(clearLists.get(i).get("TNAME")+"");
		}
		// The first method is pre-checked and its TTYPE copied, so txntype has a value before the
		// user touches the group.
		if (clearLists.size()>0){
			rbLists.get(0).setChecked(true);
			txntype = clearLists.get(0).get("TTYPE").toString();
		}
		RadioGroup group = (RadioGroup) findViewById(R.id.clear_method);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The match uses the button's text, not its position. For example, checking a
				// button labelled with an entry's TNAME copies that entry's TTYPE. The loop does
				// not break, so if two entries share a name, the later entry's TTYPE wins.
				RadioButton rb = (RadioButton) findViewById(checkedId);
				String name = rb.getText().toString();
				// find the clearing method whose name matches the checked button
				for (int i=0;i<clearLists.size();i++){
					Map<String,Object> map = clearLists.get(i);
					if (name.equals(map.get("TNAME"))){
						txntype = map.get("TTYPE").toString();
					}
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.btn_account_recharge_confirm) {
			recharge();

		} else if (i == R.id.rate_type) {
			selectRateType();

		}else if (i == R.id.explain) {
			Intent intent = new Intent(this,AppExplain.class);
			intent.putExtra("title","充值说明");
			intent.putExtra("arg","FC00002");
			startActivity(intent);
		}
	}

	private void enterInfo() {
		Intent intent = new Intent(this, PaymentOnAccountRateActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds each label as name, " —— ", value. For example, rateTypes[0] "A" with rateValues[0]
	 * "0.6" gives "A —— 0.6". The clicked position indexes all three arrays, so they must stay the
	 * same length.
	 */
	private void selectRateType() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < rateTypes.length; i++) {
			list.add(rateTypes[i] + " —— " + rateValues[i]);
		}
		DropdownDialog dialog = new DropdownDialog(AccountRechargeActivity.this,
				"请选择费率类型", list, new DropdownDialogListItemClickListener() {
					@Override
					public void onListItemClickListener(int position,
							String menuItem) {
						rateType.setText(rateTypes[position] + " —— "
								+ rateValues[position]);
						rateTypeID = rateTypeIDs[position];
					}
				});
		dialog.show();

	}

	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int start, int before,
				int end) {
			int length = end + start;
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {

		}
	};

	private void recharge() {
		// The amount is checked first, then the rate. Only when both pass is the server check
		// started, with arguments in the order RechargeCheck reads them: amount, rate id, clearing
		// type.
		money = tvMoney.getText().toString().trim();
		if (!ExpresssoinValidateUtil.isNumberInPositiveWhichHasTwolengthAfterPoint2(money)) {
			Toast.makeText(this, "金额格式不正确且至少1元", Toast.LENGTH_SHORT)
					.show();
		}else if ("-1".equals(rateTypeID)) {
			Toast.makeText(this, "请先选择费率类型", Toast.LENGTH_SHORT).show();
		}  else {
			RechargeCheck checkTask = new RechargeCheck();
			checkTask.execute(money,rateTypeID,txntype);
		}
	}

	/**
	 * Maps posType to a target activity and a tratyp code. For example, "X04" opens
	 * BBPOSBlueActivity with tratyp "X04". tratyp starts as "00" and keeps that value for L08,
	 * X08, X0A, L09, X09 and X07, which put their type in an EmvCardInfo inside the OrderBean
	 * instead. "L03" and any unmatched type show a toast and return without starting anything.
	 */
	private void goPay(String money) {

		Intent it = new Intent();
		String tratyp = "00";
		if ("03".equals(posType)) {
			it.setClass(this, PayByEmvCardActivity.class);
			tratyp = "04";
		} else if ("05".equals(posType)) {
			it.setClass(this, PayByAiShuaRadioActivtiy.class);
			tratyp = "05";
		}else if("06".equals(posType)){
			// Of the OrderBean branches, only "06" also sets the clearing form on the bean.
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			orderInfo.setAmountSum(money);
			orderInfo.setRateType(rateTypeID);
			orderInfo.setClearForm(txntype);
			it.putExtra("orderInfo",orderInfo);//bean OrderBean
			it.setClass(this,Pos06Activity.class);
			tratyp = "06";
		}else if ("07".equals(posType)){
			it.setClass(this, Pos07Activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			orderInfo.setAmountSum(money);
			orderInfo.setRateType(rateTypeID);
			it.putExtra("orderInfo",orderInfo);//bean OrderBean
			tratyp = "07";
		}else if ("08".equals(posType)){
            it.setClass(this, POS08Activity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("账户充值");
            orderInfo.setAmountSum(money);
            orderInfo.setRateType(rateTypeID);
            it.putExtra("orderInfo",orderInfo);//bean OrderBean
            tratyp = "08";
        }else if ("L01".equals(posType)){
            it.setClass(this, BluetoothActivity.class);
            tratyp = "L01";
        }else if ("L02".equals(posType)){
            it.setClass(this, PosL02Activity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("账户充值");
            orderInfo.setAmountSum(money);
            orderInfo.setRateType(rateTypeID);
            it.putExtra("orderInfo",orderInfo);//bean OrderBean
            tratyp = "L02";
        } else if ("X02".equals(posType)) {
            it.setClass(this, PosX02activity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("账户充值");
            orderInfo.setAmountSum(money);
            orderInfo.setRateType(rateTypeID);
            it.putExtra("orderInfo",orderInfo);//bean OrderBean
            tratyp = "X02";
        } else if ("L03".equals(posType)) {
            Toast.makeText(this, "该用户尚未绑定刷卡器", Toast.LENGTH_LONG).show();
            return;
        } else if ("L04".equals(posType)) {
            it.setClass(this, BBPOSBlueTooth.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("账户充值");
            orderInfo.setAmountSum(money);
            orderInfo.setRateType(rateTypeID);
            it.putExtra("orderInfo",orderInfo);//bean OrderBean
            tratyp = "L04";
        } else if ("X04".equals(posType)) {
            it.setClass(this, BBPOSBlueActivity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("账户充值");
            orderInfo.setAmountSum(money);
            orderInfo.setRateType(rateTypeID);
            it.putExtra("orderInfo",orderInfo);//bean OrderBean
            tratyp = "X04";
        } else if ("L08".equals(posType) ) {
            it.setClass(this, QPOSBluetoothActivity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("账户充值");
            orderInfo.setAmountSum(money);
            orderInfo.setRateType(rateTypeID);
            EmvCardInfo emvCard = new EmvCardInfo();
            emvCard.setTratyp("L08");
            orderInfo.setEmvCardInfo(emvCard);
            it.putExtra("orderInfo",orderInfo);//bean OrderBean
        }else if ("X05".equals(posType) ) {
            it.setClass(this,I21BluetoothActivity.class);
            // This bean carries only the order type. The amount and rate reach the next screen
            // through the TXAMT and RATE_TYPE extras added below.
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("账户充值");
            it.putExtra("orderInfo",orderInfo);//bean OrderBean
            tratyp = "X05";
        }else if ("X08".equals(posType) ) {
            it.setClass(this, QPOSBluetoothActivity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("账户充值");
            orderInfo.setAmountSum(money);
            orderInfo.setRateType(rateTypeID);
            EmvCardInfo emvCard = new EmvCardInfo();
            emvCard.setTratyp("X08");
            orderInfo.setEmvCardInfo(emvCard);
            it.putExtra("orderInfo",orderInfo);//bean OrderBean
        }else if ("X0A".equals(posType)) {
            it.setClass(this, PosX0A.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("账户充值");
            orderInfo.setAmountSum(money);
            orderInfo.setRateType(rateTypeID);
            EmvCardInfo emvCard = new EmvCardInfo();
            emvCard.setTratyp("X08");// 和X08一样处理
            orderInfo.setEmvCardInfo(emvCard);
            it.putExtra("orderInfo",orderInfo);//bean OrderBean
         }else if ("L09".equals(posType)) {
            it.setClass(this, PosL09Activity.class);
             OrderBean orderInfo = new OrderBean();
             orderInfo.setOrderType("账户充值");
             orderInfo.setAmountSum(money);
             orderInfo.setRateType(rateTypeID);
             EmvCardInfo emvCard = new EmvCardInfo();
             emvCard.setTratyp("L09");
             orderInfo.setEmvCardInfo(emvCard);
             it.putExtra("orderInfo",orderInfo);//bean OrderBean
         }else if ("X09".equals(posType)) {
             it.setClass(this, PosX09Activity.class);
             OrderBean orderInfo = new OrderBean();
             orderInfo.setOrderType("账户充值");
             orderInfo.setAmountSum(money);
             orderInfo.setRateType(rateTypeID);
             EmvCardInfo emvCard = new EmvCardInfo();
             emvCard.setTratyp("X09");
             orderInfo.setEmvCardInfo(emvCard);
             it.putExtra("orderInfo",orderInfo);//bean OrderBean
          }else if ("X07".equals(posType)) {
              it.setClass(this, PosX07Activity.class);
            OrderBean orderInfo = new OrderBean();
              orderInfo.setOrderType("账户充值");
              orderInfo.setAmountSum(money);
              orderInfo.setRateType(rateTypeID);
          EmvCardInfo emvCard = new EmvCardInfo();
           emvCard.setTratyp("X07");
              orderInfo.setEmvCardInfo(emvCard);
            it.putExtra("orderInfo",orderInfo);//bean OrderBean
        } else {
            Toast.makeText(this, "该用户尚未绑定刷卡器", Toast.LENGTH_LONG).show();
            return;
        }
		// These extras are added to every intent that gets past the branch chain. They carry the
		// clearing type, tratyp, rate id and amount alongside any OrderBean.
		it.putExtra("value",txntype);
		it.putExtra("tratyp",tratyp);
		it.putExtra("BRUSH_INTENT", "刷卡支付");
		it.putExtra("RATE_TYPE", rateTypeID);
		it.putExtra("TXAMT", money);


		startActivity(it);
	}

	/**
	 * Posts the user's number as USRMP to the URL for code "800245" through NetCommunicate.getData
	 * and returns the response map. A null result is treated as a network failure in
	 * onPostExecute.
	 */
	class RateTypeAsyncTask extends
			AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected void onPreExecute() {
			pd = new ShowDialog(AccountRechargeActivity.this);
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			Map<String, Object> map2 = NetCommunicate.getData(URLUtil.getURL(AccountRechargeActivity.this,"800245"), map);
			return map2;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// The shared dialog may already be null if onDestroy has run, so the cancel is
			// guarded.
			if (!isFinishing() && pd != null) {
				pd.cancel();
			}
			
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// On RSPCOD "000000", NODE may be a list or a single map. Both are turned into
					// the three parallel arrays. A single map gives arrays of length 1, and a list
					// of n maps gives length n.
					if (result.get("NODE") instanceof List<?>) {
						List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) result
								.get("NODE");
						rateTypes = new String[list.size()];
						rateTypeIDs = new String[list.size()];
						rateValues = new String[list.size()];
						for (int i = 0; i < list.size(); i++) {
							HashMap<String, Object> map = list.get(i);
							rateTypes[i] = map.get("CHANNELNAME") + "";
							rateValues[i] = map.get("CHANNELVALUE") + "";
							rateTypeIDs[i] = map.get("CHANNELCODE") + "";
						}
					} else if (result.get("NODE") instanceof Map<?, ?>) {
						HashMap<String, Object> map = (HashMap<String, Object>) result.get("NODE");
						rateTypes = new String[1];
						rateTypeIDs = new String[1];
						rateValues = new String[1];
						rateTypes[0] = map.get("CHANNELNAME") + "";
						rateTypeIDs[0] = map.get("CHANNELCODE") + "";
						rateValues[0] = map.get("CHANNELVALUE") + "";
					}
					// The first entry is selected automatically, so recharge can proceed without
					// opening the dropdown.
					if (rateTypes.length > 0) {
						rateType.setText(rateTypes[0] + " —— " + rateValues[0]);
						rateTypeID = rateTypeIDs[0];
					}
				}  else if ("099990".equals(result.get("RSPCOD"))) {
					// RSPCOD "099990" is passed to checkLogin instead of showing a message.
					checkLogin();
				}else {
					// Any other code clears the selection back to "-1", which blocks recharge, and
					// shows the server's RSPMSG.
					rateTypes = new String[]{};
					rateValues = new String[]{};
					rateTypeID = "-1";
					Toast.makeText(AccountRechargeActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
					
				}
				
			} else {
				Toast.makeText(AccountRechargeActivity.this, "网络异常，请稍后重试",
						Toast.LENGTH_SHORT).show();
				
			}
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pd != null) {
			pd.cancel();
			pd = null;
		}
	}

	/**
	 * Sends the same USRMP request as RateTypeAsyncTask but to code "800250", and reads the
	 * clearing methods from the TTYPES key.
	 */
	class ClearMethodTask extends AsyncTask<String,Integer,Map<String,Object>>{
		@Override
		protected void onPreExecute() {
			pd = new ShowDialog(AccountRechargeActivity.this);
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			Map<String, Object> map2 = NetCommunicate.getData(URLUtil.getURL(AccountRechargeActivity.this,"800250"), map);
			return map2;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// The dialog is cancelled before the isFinishing check. The early return then skips
			// building views and starting another request for an activity that is closing.
			if (pd != null) {
				pd.cancel();
			}
			if (isFinishing()) {
				return;
			}
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// A list is used as it is, while a single map is wrapped in a one-element
					// list, so initView reads both shapes the same way.
					Object obj = result.get("TTYPES");
					if (obj instanceof List<?>) {
						clearLists = (List<Map<String, Object>>) obj;
					} else if (obj instanceof Map<?, ?>) {
						Map<String, Object> map = (Map<String, Object>) obj;
						clearLists = new ArrayList<>();
						clearLists.add(map);
					}
					// initView is reached only on success. After a failure the screen keeps just
					// onCreate's bindings and rate types are never fetched.
					initView();
				}  else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				}else {
					Toast.makeText(AccountRechargeActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(AccountRechargeActivity.this, "网络信号差，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Uses its own ProgressDialog field, separate from the static pd, so onDestroy does not cancel
	 * it. It posts the amount, rate id and clearing type as CTXAMT, RATETYPE and TXNTYPE to the
	 * URL for code "8005511".
	 */
	class RechargeCheck extends AsyncTask<String, Integer, Map<String, Object>> {
		private ProgressDialog pd;
		private String checkedMoney;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(AccountRechargeActivity.this);
			pd.setMessage("请稍后...");
			pd.show();
			pd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {

			HashMap<String, Object> map = new HashMap<String, Object>();
			// The amount is stored here in the background. AsyncTask runs onPostExecute only after
			// doInBackground returns, so it reads the stored value.
			checkedMoney = params[0];
			map.put("CTXAMT", params[0]);
			map.put("RATETYPE", params[1]);
			map.put("TXNTYPE", params[2]);

			Log.d("devtag",
					"AccountRechargeActivity==" + URLUtil.getURL(AccountRechargeActivity.this,"8005511"));
			Log.d("devtag", "AccountRechargeActivity----" + map);
			Map<String, Object> map2 = NetCommunicate.getData(
					URLUtil.getURL(AccountRechargeActivity.this,"8005511"), map);
			return map2;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			Log.i("devtag", "AccountRechargeActivity" + result);
			// The dialog is cancelled only while the activity is not finishing. The response is
			// still handled either way.
			if (!isFinishing()) {
				pd.cancel();
			}
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// Uses the amount this task sent for checking, so a later confirm does not
					// change it.
					goPay(checkedMoney);
				}  else if ("099990".equals(result.get("RSPCOD"))) {
					// RSPCOD "099990" is passed to checkLogin, matching the other two tasks.
					checkLogin();
				}else {
					Toast.makeText(AccountRechargeActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(AccountRechargeActivity.this, "网络信号差，请稍后再试。", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}
}
