/*
 * Shows a card payment for confirmation and submits it. The launching Intent's CardPayData bundle
 * fills the fields, and onCreate uses them to pick the payment label and to decide whether the
 * password row shows. The pay button's onClick turns the password into a PIN block and starts
 * CardPayTask. That task sends 22 values to the 800222 request off the main thread, then routes
 * the response code to a message screen, a login check or a retry. payPwd is shared by onClick and
 * CardPayTask, which clears it to make the next click read a typed password.
 */
package com.galriren.mz.pay.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowDialog;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.bank.UploadSignActivity;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.PinDes;
import com.galriren.mz.pay.utils.PinUtils;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;
import com.hx.messagejar.GetMessage;
import com.hx.messagejar.InfoListener;

import java.util.HashMap;
import java.util.Map;

public class PayByCardConfirmActivity extends BaseActivity implements View.OnClickListener{
	
	private Button btnPay;
	private TextView tvHolderName;
	private TextView tvCardNo;
	private EditText etPwd;
	
	/**
	 * Transaction type code from the bundle; L01, L02, L04, L08 and L09 pick both the reader label
	 * in onCreate and the password-unwrapping branch in onClick.
	 */
	private String tratyp;
	private String ZmkDeKey;
	private String orderNo;
	private String orderMoney;
	private String cardNo;
	/**
	 * Holds the bundle's password value or, when that is empty or starts with a comma, the typed
	 * password; onClick puts the original value back after building the PIN block.
	 */
	private String payPwd;
	private String trmmodno;
	private String userName;
	private String randomNum;
	private String encTrackData;
	private String mobile;
	private String rateType;
	private String DCdata;
	private String ICnumber;
	private String period;
	private String payType;
	private String encbatch;
	private String value;
	private boolean alreadComfirm=false;
	private PopupWindow popupWindow;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_card_confirm);
		initData();
		initView();
		
		// A supplied password together with ENCBATCH means nothing needs typing, so the password
		// row is hidden.
		if(payPwd!=null && !"".equals(payPwd) && encbatch!=null && !"".equals(encbatch)){
			LinearLayout layout=(LinearLayout)findViewById(R.id.pbc_ll);
			layout.setVisibility(View.GONE);
			TextView tv=(TextView)findViewById(R.id.pbc_tv_type);
			tv.setText("芯片卡插卡支付");
		}
		// ENCBATCH alone only changes the label and leaves the password row visible.
		if(encbatch!=null && !"".equals(encbatch)){
			TextView tv=(TextView)findViewById(R.id.pbc_tv_type);
			tv.setText("芯片卡插卡支付");
		}
		
		// Runs last, so for these types the Bluetooth card reader label replaces any chip card
		// label set above, and the password row is hidden.
		if("L01".equals(tratyp) || "L02".equals(tratyp) || "L04".equals(tratyp) || "L08".equals(tratyp) || "L09".equals(tratyp)){
			LinearLayout layout=(LinearLayout)findViewById(R.id.pbc_ll);
			layout.setVisibility(View.GONE);
			TextView tv=(TextView)findViewById(R.id.pbc_tv_type);
			tv.setText("蓝牙刷卡器支付");
		}
	}
	private void initView() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.title)).setText("刷卡支付");
		
		tvHolderName = (TextView) findViewById(R.id.tv_pay_order_show_order_name);
	    tvCardNo = (TextView) findViewById(R.id.tv_pay_by_card_confirm_card_no);
		// Only a masked form of the card number is shown; the full number is still sent as CRDNO.
		tvCardNo.setText(StringUtils.hideString(cardNo, 4, 4));	
		btnPay = (Button) findViewById(R.id.btn_pay_by_card_confirm_pay);
		btnPay.setOnClickListener(this);
		etPwd = (EditText) findViewById(R.id.tv_pay_by_card_confirm_card_pwd);
		EditText etMobile=(EditText) findViewById(R.id.tv_pay_order_show_order_phone);
		// The watcher ties the pay button's enabled state to the phone field's length.
		etMobile.addTextChangedListener(watcher);
		TextView tvOrderNumber = (TextView) findViewById(R.id.tv_pay_order_show_order_number);
		tvOrderNumber.setText(orderNo);
	}
	
	private void initData() {
		
		// Logged-in user's mobile number, sent as USRMP.
		userName = ((AppContext)getApplicationContext()).getUserMobileNumber();
		// The launching Intent must carry this bundle; every field but value is read from it, and
		// value comes from a separate string extra that is sent as TXNTYPE.
		Bundle b = getIntent().getBundleExtra("CardPayData");
		
		tratyp = b.getString("tratyp");
		ZmkDeKey=b.getString("ZMKDEKEY");
		orderNo = b.getString("orderNo");
		orderMoney = b.getString("orderMoney");
		trmmodno = b.getString("trmmodno");
		cardNo = b.getString("cardNo");
		randomNum=b.getString("randomNum");
		encTrackData=b.getString("encTrackData");
		rateType = b.getString("RATE_TYPE");
		DCdata=b.getString("DCdata");
		ICnumber=b.getString("ICnumber");
		period=b.getString("PERIOD");
		payType=b.getString("PAY_TYPE");
		encbatch=b.getString("ENCBATCH");
		payPwd=b.getString("PAYPWD");
		value=getIntent().getStringExtra("value");
	}
	
	@Override
	public void onClick(View v) {
		
		// Saved so payPwd can be restored after the PIN block overwrites it below.
		String rawPwd = payPwd;
		// An empty value, or one starting with a comma, falls back to the typed field, which needs
		// at least 6 characters; on a short entry payPwd is reset so the next click reads the
		// field again.
		if(payPwd==null || "".equals(payPwd)||payPwd.startsWith(",") ){
			payPwd = etPwd.getText().toString().trim();
			if(payPwd.length()<6){
				Toast.makeText(PayByCardConfirmActivity.this, "请输入6位银行卡密码", Toast.LENGTH_SHORT).show();
				payPwd = "";
				return;
			}
		}
		// The phone number is read at click time and sent as MOBILE.
		mobile = ((EditText)findViewById(R.id.tv_pay_order_show_order_phone)).getText().toString().trim();
		if("".equals(payPwd)) {
			Toast.makeText(PayByCardConfirmActivity.this, "请输入银行卡密码", Toast.LENGTH_SHORT).show();
		}else if ("".equals(mobile)) {
			Toast.makeText(PayByCardConfirmActivity.this, "请输入持卡人手机号", Toast.LENGTH_SHORT).show();
		}else{
			//拼接信息
			String pinKey = ((AppContext)getApplicationContext()).getPinKey();
			// The PIN key comes from the application context, else from the "config" preferences;
			// an empty key stops the payment before any request.
			if(pinKey == null) {
				pinKey = getSharedPreferences("config", MODE_PRIVATE).getString("pinkey", "");
				if("".equals(pinKey)) {
					Toast.makeText(PayByCardConfirmActivity.this, "获取pinkey出错", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// Each branch leaves the PIN block in payPwd; for L01 without a ZMKDEKEY, payPwd keeps
			// its incoming value, and that is what goes out as PINBLK.
			if("L01".equals(tratyp)){
				if(ZmkDeKey!=null && !"".equals(ZmkDeKey)){
					// The random key is the value's last 8 characters between a fixed prefix and
					// suffix, 16 characters in all, and the rest is the cipher: a 24-character
					// value gives a 16-character cipher and random key FF + characters 17–24 +
					// 313233.
					String randomKey="FF"+payPwd.substring(payPwd.length()-8, payPwd.length())+"313233";
					String encPwd=payPwd.substring(0, payPwd.length()-8);
					payPwd = PinUtils.UnionDecryptData(PinUtils.GenRandomKey(ZmkDeKey, randomKey), encPwd);
					payPwd = PinDes.pinResultMak("0123456789ABCDEF1111111111111111", pinKey, payPwd);
				}
			}else if("L04".equals(tratyp)){
				// Here the value has the form "cipher,randomKey": for "ABCD,1234" the cipher is
				// ABCD and the random key is 1234, so the value must contain a comma.
				String [] result=payPwd.split(",");
				String encPwd=result[0];//加密密码
				String randomKey=result[1];
				payPwd = PinUtils.UnionDecryptData(PinUtils.GenRandomKey(ZmkDeKey, randomKey), encPwd);
				payPwd = PinDes.pinResultMak("0123456789ABCDEF1111111111111111", pinKey, payPwd);
			}else if(("X08".equals(tratyp) && "02".equals(payType)) || "L08".equals(tratyp) || "L09".equals(tratyp) ||  "L02".equals(tratyp)){
				String [] result=payPwd.split(",");
				String encPwd=result[0];//加密密码
				String randomKey=result[1];
				payPwd = PinUtils.UnionDecryptData(PinUtils.GenRandomKey(ZmkDeKey, randomKey), encPwd);
				payPwd = PinDes.pinResultMak("0123456789ABCDEF1111111111111111", pinKey, payPwd);
			}else if("08".equals(tratyp) && "02".equals(payType)){
				String [] result=payPwd.split(",");
				String encPwd=result[0];//加密密码
				String randomKey=result[1];
				payPwd = PinUtils.UnionDecryptData(PinUtils.GenRandomKey(ZmkDeKey, randomKey), encPwd);
				payPwd = PinDes.pinResultMak("0123456789ABCDEF1111111111111111", pinKey, payPwd);
			}else{
				// Every other type, including a typed password, gets a PIN block that also uses
				// the card number.
				payPwd = PinDes.pinResultMak("0123456789ABCDEF1111111111111111", pinKey, cardNo, payPwd);
			}
			// The PIN block moves to pinBlk and payPwd returns to rawPwd, so a second click starts
			// again from the original input instead of encrypting a PIN block twice.
			String pinBlk = payPwd;
			payPwd = rawPwd;
			// The holder name is taken from a TextView; if it is empty, a toast is shown and no
			// request is sent.
			String holderName="" + tvHolderName.getText();
			if("".equals(holderName)){
				Toast.makeText(PayByCardConfirmActivity.this, "请输入持卡人姓名", Toast.LENGTH_SHORT).show();
			}else{
				CardPayTask task=new CardPayTask();
				
				// MAC and signData are sent as empty strings.
				String mac="";
				String signData="";
				String version=""+getVersion();
				// The order must match the params indexes in doInBackground: 22 values, with
				// payType sent as MEDIATYPE, getStr() as TRANSID and value as TXNTYPE.
				task.execute(userName, trmmodno,tratyp, orderNo, cardNo, orderMoney, pinBlk,encTrackData,randomNum,mac,signData,rateType,mobile,period,payType,encbatch,DCdata,ICnumber,version,getStr(),value,holderName);
			}
		}
	}
	/**
	 * Keeps the last string delivered to getStr's listener; it starts out empty.
	 */
	String str1="";
	/**
	 * Registers a listener with GetMessage and returns str1 as it stands once getTest returns.
	 */
	public String getStr(){
		GetMessage gm=new GetMessage();
		gm.getTest(this, new InfoListener() {
			@Override
			public void returnStr(String str) {
				str1=str;
			}
		});
		return str1;
	}
	/**
	 * The dialog cannot be dismissed except by OK, which opens UploadSignActivity with the
	 * transaction fields; each listed key must be in result, because toString is called on every
	 * value.
	 */
	private void goUpload(final Map<String, Object> result){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(result.get("RSPMSG").toString());
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent it = new Intent(PayByCardConfirmActivity.this,UploadSignActivity.class);
				it.putExtra("tTermId", result.get("TTERMID").toString());
				it.putExtra("srefNo", result.get("SREFNO").toString());
				it.putExtra("mercId", result.get("MERID").toString());
				it.putExtra("crdNo", result.get("CRDNO").toString());
				it.putExtra("traTyp", result.get("TRATYP").toString());
				it.putExtra("txnDate", result.get("ORD_DATE").toString());
				it.putExtra("txnTime", result.get("ORD_TIME").toString());
				it.putExtra("amount", result.get("AMOUNT").toString());
				startActivity(it);
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}
	
	/**
	 * Opens ShowMsgActivity with a response code and message; callers decide whether this screen
	 * then finishes.
	 */
	private void showMsg(String code, String msg) {
		Intent it = new Intent(this, ShowMsgActivity.class);
		it.putExtra("code", code);
		it.putExtra("msg", msg);
		startActivity(it);
	}
	
	/**
	 * Sends the payment request off the main thread while a blocking dialog is shown, and acts on
	 * the response code on the main thread.
	 */
	class CardPayTask extends AsyncTask<String, Integer, Map<String, Object>> {

		private ShowDialog dialog;
		
		@Override
		protected void onPreExecute() {
			
			// The non-cancelable dialog blocks the screen until onPostExecute.
			dialog = new ShowDialog(PayByCardConfirmActivity.this);
			dialog.setCancelable(false);
			dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
		    
			// Each key takes the value at its position in the execute arguments from onClick.
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("USRMP", params[0]);
			map.put("TRMMODNO", params[1]);
			map.put("TRATYP", params[2]);
			map.put("ORD_ID", params[3]);
			map.put("CRDNO", params[4]);
			map.put("AMOUNT", params[5]);
			map.put("PINBLK", params[6]);//加密密码
			map.put("TRACK", params[7]);//加密3磁道
			map.put("CARD_RANDOM", params[8]);//随机数
			map.put("MAC", params[9]);;//签名
			map.put("signData", params[10]);//签名值
			map.put("RATE_TYPE", params[11]);
			map.put("MOBILE", params[12]);
			
			map.put("PERIOD", params[13]);
			map.put("MEDIATYPE", params[14]);
			map.put("ENCBATCH", params[15]);//设置3磁道判断
			map.put("DCData", params[16]);
			map.put("ICNumber", params[17]);
			map.put("VERSION", params[18]);
			map.put("TRANSID", params[19]);
			map.put("TXNTYPE", params[20]);
			map.put("holderName", params[21]);
			
			// onPostExecute treats a null map as no response.
			return NetCommunicate.getData(URLUtil.getURL(PayByCardConfirmActivity.this, "800222"),map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			
			// The dialog is cancelled only while the activity is not finishing.
			if(!PayByCardConfirmActivity.this.isFinishing()) {
				dialog.cancel();
			}
			
			// With a null result nothing more happens and the user stays on this screen.
			if(result != null) {
				// Success opens the message screen and closes this one.
				if("000000".equals(result.get("RSPCOD"))) {
					showMsg(result.get("RSPCOD").toString(), result.get("RSPMSG").toString());
					finish();
				} else  if("099990".equals(result.get("RSPCOD"))){
					// Code 099990 goes to checkLogin from BaseActivity.
					checkLogin();
				}else if("199999".equals(result.get("RSPCOD"))){
					// Wrong password: when DCdata and ICnumber are both empty strings, the screen
					// stays open with payPwd cleared for a retry; otherwise, including when either
					// is null, a message screen opens and this one closes.
					if("".equals(DCdata) && "".equals(ICnumber)){
						payPwd = "";
						Toast.makeText(PayByCardConfirmActivity.this, "密码输入错误", Toast.LENGTH_SHORT).show();
					}else{
						showMsg(result.get("RSPCOD").toString(), "密码输入错误");
						finish();
					}
				}else{
					// Any other code is shown through object2String, which covers a missing RSPCOD
					// or RSPMSG, and the screen closes.
					showMsg(StringUtils.object2String(result.get("RSPCOD")), StringUtils.object2String(result.get("RSPMSG")));
					finish();
				}
			}
			super.onPostExecute(result);
		}
	}
		
	TextWatcher watcher=new TextWatcher() {						
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The pay button is enabled only while the phone field holds exactly 11 characters;
			// any other length disables it and greys its background.
			if(s.length()==11){
				btnPay.setEnabled(true);
				btnPay.setBackgroundResource(R.drawable.new_btn_next_bg);
			}else{
				btnPay.setEnabled(false);
				btnPay.setBackgroundResource(R.drawable.bg_rect_corner_gray);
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
}
