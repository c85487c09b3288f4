/*
 * Collects an amount for a card-reader payment, confirms it in a dialog and then forwards it to
 * the screen for the user's bound reader. onCreate reads the extras POSTYPE, POSNAME, txntype and
 * an optional txamt, then starts two server requests: PMExplainTask fills the cexplain text and
 * RateTypeAsyncTask fills the rate label. Confirming runs cashDialog, after which recharge checks
 * the amount and goPay picks the target activity from posType and attaches the order and rate
 * extras. The static pd holds the RateTypeAsyncTask dialog and is cancelled in onDestroy.
 */
package com.galriren.mz.pay.bank;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.galriren.mz.pay.mobilepos.BBPOSBlueToothActivity;
import com.galriren.mz.pay.mobilepos.I21BluetoothActivity;
import com.galriren.mz.pay.mobilepos.POS08Activity;
import com.galriren.mz.pay.mobilepos.PayByAiShuaRadioActivtiy;
import com.galriren.mz.pay.mobilepos.PayByEmvCardActivity;
import com.galriren.mz.pay.mobilepos.Pos06Activity;
import com.galriren.mz.pay.mobilepos.Pos07Activity;
import com.galriren.mz.pay.mobilepos.PosL09Activity;
import com.galriren.mz.pay.mobilepos.PosX02activity;
import com.galriren.mz.pay.mobilepos.PosX07Activity;
import com.galriren.mz.pay.mobilepos.QPOSBluetoothActivity;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.ExpresssoinValidateUtil;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

public class CashRechargeActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText etMoney;
	private Button btnConfirm;
	private TextView tvType,tvRate;
	private String userName, posType, posName, txntype, money, txExplain;
	/**
	 * Sent with each payment as RATE_TYPE and inside the OrderBean. recharge refuses to continue
	 * while it equals "-1".
	 */
	private String rateTypeID = "CHNEL05";
	/**
	 * Static, so it is shared by every instance of this activity. Only RateTypeAsyncTask creates
	 * it, and onDestroy cancels and clears it. PMExplainTask and RechargeCheck declare their own
	 * pd fields, which hide this one inside those classes.
	 */
	private static ShowDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cash_recharge);
		userName = ((AppContext) getApplication()).getUserMobileNumber();
		initData();
		initView();
	}

	private void initData() {
		posType = getIntent().getStringExtra("POSTYPE");
		posName = getIntent().getStringExtra("POSNAME");
		txntype = getIntent().getStringExtra("txntype");
		// A missing or empty POSTYPE replaces the label with a not-bound message. goPay then falls
		// through to its final branch and refuses to start.
		if (posType == null || "".equals(posType)) {
			posName = "用户暂未绑定刷卡器";
		}
		PMExplainTask task = new PMExplainTask();
		// FC00011 is sent as APPFUNID to request 800807, and the reply's APPFUNDES text is shown
		// in cexplain.
		task.execute("FC00011", userName);// 演示说明
	}

	private void initView() {
		findViewById(R.id.ar_tv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		etMoney = (EditText) findViewById(R.id.et_account_recharge_money);
		etMoney.addTextChangedListener(watcher);
		tvType = (TextView) findViewById(R.id.tv_account_recharge_type);
		tvType.setText(posName);
		tvRate = (TextView) findViewById(R.id.rate_type);
		
		btnConfirm = (Button) findViewById(R.id.btn_account_recharge_confirm);
		btnConfirm.setOnClickListener(this);
		// A txamt extra fixes the amount: the field is filled and locked, the confirm button is
		// enabled and the rate row is hidden.
		String money=getIntent().getStringExtra("txamt");
		if(money!=null){
			etMoney.setText(money);
			etMoney.setEnabled(false);
			btnConfirm.setEnabled(true);
			btnConfirm.setBackgroundResource(R.drawable.new_btn_next_bg);
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
		}
		
		// Runs alongside PMExplainTask, so both progress dialogs can be on screen together.
		RateTypeAsyncTask rateTast=new RateTypeAsyncTask();
		rateTast.execute(userName);
		// 演示说明的点击事件
		findViewById(R.id.explain).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CashRechargeActivity.this,
								ExplainActivity.class);
						startActivity(intent);
					}
				});
		findViewById(R.id.explain).setOnClickListener(this);
	}
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// start + count serves as the text length, which matches it when typing at the end.
			// For example, typing the first digit gives 0 + 1 = 1 and enables the button, while
			// deleting the only character gives 0 + 0 = 0 and disables it.
			int length = count + start;
			if (length > 0) {
				btnConfirm.setEnabled(true);
				btnConfirm
						.setBackgroundResource(R.drawable.new_btn_next_bg);
			} else {
				btnConfirm.setEnabled(false);
				btnConfirm
						.setBackgroundResource(R.drawable.bg_rect_corner_gray);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_account_recharge_confirm) {
			cashDialog();
		}
		// A separate if rather than else-if; the explain view opens AppExplain with title text and
		// argument FC00012.
		if (id == R.id.explain) {
			Intent intent = new Intent(this, AppExplain.class);
			intent.putExtra("title", "境外消费说明");
			intent.putExtra("arg", "FC00012");
			startActivity(intent);
		}
	}

	/**
	 * The positive button is the only route to recharge. Touching outside does not dismiss the
	 * dialog, and the negative button closes it without acting.
	 */
	private void cashDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("温馨提示");
		builder.setMessage("外币消费是为了提升信用卡临时额度，民生信用卡和招商信用卡提额概率较大，无清算流程，建议单次消费金额100-500元。");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				recharge();
			}
		});
		builder.setNegativeButton("取消", null);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void enterInfo() {

		Intent intent = new Intent(this, PaymentOnAccountRateActivity.class);
		startActivity(intent);
	}

	/**
	 * Stores the trimmed amount in the money field before validating, because RechargeCheck later
	 * reads that field. It checks the amount format first and then the rate type, and shows the
	 * first failure as a toast.
	 */
	private void recharge() {
		money = etMoney.getText().toString().trim();
		if (!ExpresssoinValidateUtil.isNumberInPositiveWhichHasTwolengthAfterPoint2(money)) {
			Toast.makeText(this, "金额格式不正确且至少1元", Toast.LENGTH_SHORT).show();
		} else if ("-1".equals(rateTypeID)) {
			Toast.makeText(this, "请先选择费率类型", Toast.LENGTH_SHORT).show();
		} else {
			goPay(money);
		}
	}

	/**
	 * Each known posType picks a target activity; most branches also attach an OrderBean with
	 * order type, amount and rate. For example, posType "03" starts PayByEmvCardActivity with
	 * tratyp "04". L02, L03 and any unknown or missing type show a not-bound toast and return
	 * before any activity starts. For L08, X08, L09 and X07, tratyp stays "00" and a code is
	 * carried in EmvCardInfo instead.
	 */
	private void goPay(String money) {
		Intent it = new Intent();
		String tratyp="00";
		if ("03".equals(posType)) {
			it.setClass(this, PayByEmvCardActivity.class);
			tratyp="04";
		} else if ("05".equals(posType)) {
			it.setClass(this, PayByAiShuaRadioActivtiy.class);
			tratyp="05";
		} else if ("06".equals(posType)) {
			// 06 is the only branch that also copies txntype into the order's clear form.
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			orderInfo.setAmountSum(money);
			orderInfo.setRateType(rateTypeID);
			orderInfo.setClearForm(txntype);
			it.putExtra("orderInfo", orderInfo);
			it.setClass(this, Pos06Activity.class);
			tratyp="06";
		} else if ("07".equals(posType)) {
			it.setClass(this, Pos07Activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			orderInfo.setAmountSum(money);
			orderInfo.setRateType(rateTypeID);
			it.putExtra("orderInfo", orderInfo);
			tratyp="07";
		} else if ("08".equals(posType)) {
			it.setClass(this, POS08Activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			orderInfo.setAmountSum(money);
			orderInfo.setRateType(rateTypeID);
			it.putExtra("orderInfo", orderInfo);
			tratyp="08";
		} else if ("L01".equals(posType)) {
			it.setClass(this, BluetoothActivity.class);
			tratyp="L01";
		} else if ("L02".equals(posType)) {
			Toast.makeText(this, "该用户尚未绑定刷卡器", Toast.LENGTH_LONG).show();
			return;
		} else if("X02".equals(posType)) {
			it.setClass(this, PosX02activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			orderInfo.setAmountSum(money);
			orderInfo.setRateType(rateTypeID);
			it.putExtra("orderInfo", orderInfo);
			tratyp="X02";
		}else if ("L03".equals(posType)) {
			Toast.makeText(this, "该用户尚未绑定刷卡器", Toast.LENGTH_LONG).show();
			return;
		}else if("L04".equals(posType)) {
			it.setClass(this, BBPOSBlueToothActivity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			orderInfo.setAmountSum(money);
			orderInfo.setRateType(rateTypeID);
			it.putExtra("orderInfo", orderInfo);
			tratyp="L04";
		}else if("X04".equals(posType)) {
			it.setClass(this, BBPOSBlueActivity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			orderInfo.setAmountSum(money);
			orderInfo.setRateType(rateTypeID);
			it.putExtra("orderInfo", orderInfo);
			tratyp="X04";
		}else if ("L08".equals(posType)) {
			it.setClass(this, QPOSBluetoothActivity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			orderInfo.setAmountSum(money);
			orderInfo.setRateType(rateTypeID);
			EmvCardInfo emvCard=new EmvCardInfo();
			emvCard.setTratyp("L08");
			orderInfo.setEmvCardInfo(emvCard);
			it.putExtra("orderInfo", orderInfo);
		}else if ("X05".equals(posType)) {
			it.setClass(this, I21BluetoothActivity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			it.putExtra("orderInfo", orderInfo);
			tratyp="X05";
		}else if ("X08".equals(posType)) {
			it.setClass(this, QPOSBluetoothActivity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			orderInfo.setAmountSum(money);
			orderInfo.setRateType(rateTypeID);
			EmvCardInfo emvCard=new EmvCardInfo();
			emvCard.setTratyp("X08");
			orderInfo.setEmvCardInfo(emvCard);
			it.putExtra("orderInfo", orderInfo);
		}else if ("L09".equals(posType)) {
			it.setClass(this, PosL09Activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			orderInfo.setAmountSum(money);
			orderInfo.setRateType(rateTypeID);
			EmvCardInfo emvCard=new EmvCardInfo();
			emvCard.setTratyp("X08");
			orderInfo.setEmvCardInfo(emvCard);
			it.putExtra("orderInfo", orderInfo);
		}else if ("X07".equals(posType)) {
			it.setClass(this, PosX07Activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("账户充值");
			orderInfo.setAmountSum(money);
			orderInfo.setRateType(rateTypeID);
			EmvCardInfo emvCard=new EmvCardInfo();
			emvCard.setTratyp("X07");
			orderInfo.setEmvCardInfo(emvCard);
			it.putExtra("orderInfo", orderInfo);
		}else {
			Toast.makeText(this, "该用户尚未绑定刷卡器", Toast.LENGTH_LONG).show();
			return;
		}
		// Common extras for every branch that reaches this point: value carries txntype, and TXAMT
		// carries the amount string as typed and trimmed.
		it.putExtra("value", txntype);
		it.putExtra("tratyp",tratyp);
		it.putExtra("BRUSH_INTENT", "刷卡支付");
		it.putExtra("RATE_TYPE", rateTypeID);
		it.putExtra("TXAMT", money);
		startActivity(it);
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(pd!=null){
			pd.cancel();
			pd=null;
		} 
	}

	/**
	 * Loads the explanation text shown under the amount field. Its pd is a separate field from the
	 * static one.
	 */
	class PMExplainTask extends AsyncTask<String, Integer, Map<String, Object>> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(CashRechargeActivity.this);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("APPFUNID", params[0]);
			map.put("USRMP", params[1]);
			return NetCommunicate.getData(URLUtil.getURL(
					CashRechargeActivity.this, "800807"
					), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// The dialog is cancelled first, and only while the activity is still alive.
			if (!isFinishing()) {
				pd.cancel();
			}
			if (result != null) {
				// 000000 means success, 099990 sends the user to checkLogin, and any other code
				// shows the server's RSPMSG.
				if ("000000".equals(result.get("RSPCOD"))) {
					txExplain = StringUtils.object2String(result
							.get("APPFUNDES"));
					((TextView) findViewById(R.id.cexplain)).setText(txExplain);
				} else if ("099990".equals(result
						.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(CashRechargeActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(CashRechargeActivity.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Fetches the rate shown in rate_type through request 900157. Its dialog is the static pd,
	 * made non-cancelable so the user waits for the reply.
	 */
	class RateTypeAsyncTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected void onPreExecute() {
			pd = new ShowDialog(CashRechargeActivity.this);
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... arg0) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", arg0[0]);
			return NetCommunicate.getData(
					URLUtil.getURL(CashRechargeActivity.this, "900157"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if(!isFinishing()){
				// The null check covers the case where onDestroy has already cleared the static
				// dialog.
				if(pd!=null){
					pd.cancel();					
				}
			}
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// On success only the label changes; rateTypeID keeps its current value.
					tvRate.setText(StringUtils.object2String(result.get("TDS_RATE_VALUE")));
				}else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(CashRechargeActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(CashRechargeActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT)
				.show();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Sends the amount, rate type and transaction type to request 8005511 in that parameter order.
	 * On success it calls goPay with the stored money field.
	 */
	class RechargeCheck extends AsyncTask<String, Integer, Map<String, Object>>{
		private ProgressDialog pd;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=new ProgressDialog(CashRechargeActivity.this);
			pd.setMessage("请稍后...");
			pd.show();
			pd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map=new HashMap<String, Object>();
			map.put("CTXAMT", params[0]);
			map.put("RATETYPE", params[1]);
			map.put("TXNTYPE", params[2]);
			return NetCommunicate.getData(URLUtil.getURL(CashRechargeActivity.this, "8005511"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if(!isFinishing()){
				pd.cancel();  
			}
			if(result!=null){
				if ("000000".equals(result.get("RSPCOD"))) {
					goPay(money);
				}else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(CashRechargeActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}else{
				Toast.makeText(CashRechargeActivity.this,
						"网络信号差，请稍后再试。", Toast.LENGTH_SHORT)
						.show();
			}
			super.onPostExecute(result);
		}
	}
}
