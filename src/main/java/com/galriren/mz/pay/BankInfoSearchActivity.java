/*
 * Shows the user's bound bank card, fetched from the server by the user's mobile number as soon as
 * the screen is created, and lets the user go on to edit it. onCreate reads the number from the
 * application context and starts BankCardQueryTask (service code "800025"), whose result fills the
 * text views and the card number, holder name and province, city and bank codes kept in fields.
 * The change button runs CheckPayPwdTask (code "800270"), whose flag chooses between passing those
 * fields to BankInforActivity and sending the user to FindPayPwdActivity. Either task answers a
 * "099990" response code with the inherited re-login dialog.
 */
package com.galriren.mz.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.tools.HttpChannel;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BankInfoSearchActivity extends BaseActivity implements
		View.OnClickListener {
	private Button btnChange;
	private TextView btnBack;
	private TextView  tvBankNum, tvBankName, tvProvinceName,
			tvCityName, tvBankBranch, tvPhone2,tvMessage;
	private TextView tvMoreMessage;
	private HttpChannel channel;
	private List list;
	private String username;
	private ShowDialog dialog;
	
	/**
	 * Filled only by a successful BankCardQueryTask and read by changeBankInfo; until then they
	 * are null.
	 */
	private String bankNum,bankId,provinceId, cityId ,holderName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext app =(AppContext) getApplicationContext();
		username = app.getUserMobileNumber();
		setContentView(R.layout.bank_info_search);
		channel = new HttpChannel(3);
		list = new ArrayList();
		// The query starts before init() looks up the views, which works because onPostExecute
		// runs on the main thread and cannot run until onCreate has returned.
		initDate();
		init();
	}

	private void init() {
		// Without a true "change" extra the button is made INVISIBLE, so it keeps its place in the
		// layout; its click listener is still set below.
		boolean change = getIntent().getBooleanExtra("change", false);
		if (!change) {
			btnChange = (Button) findViewById(R.id.btn_bank_info_save);
			btnChange.setVisibility(View.INVISIBLE);
		}
		btnChange = (Button) findViewById(R.id.btn_bank_info_save);
		btnChange.setOnClickListener(this);

		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		tvBankNum = (TextView) findViewById(R.id.tv_bank_num);
		tvBankName = (TextView) findViewById(R.id.tv_bank_name);
		tvProvinceName = (TextView) findViewById(R.id.tv_province);
		tvCityName = (TextView) findViewById(R.id.tv_city);
		tvBankBranch = (TextView) findViewById(R.id.tv_bank_branch);
		tvPhone2 = (TextView) findViewById(R.id.tv_phone2);
		tvMoreMessage = (TextView) findViewById(R.id.more_message);
		tvMessage = (TextView) findViewById(R.id.tv_user_info_explain);

	}

	private void initDate() {
		BankCardQueryTask task = new BankCardQueryTask();
		task.execute(username);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_bank_info_save:
			
			AppContext app =(AppContext) getApplicationContext();
			username = app.getUserMobileNumber();
			CheckPayPwdTask task = new CheckPayPwdTask();
			task.execute(username);
			
			break;
		case R.id.btn_back:
			goBack();
			break;

		default:
			break;
		}

	}

	// 带着银行信息，直接跳转到修改页面
	private void changeBankInfo() {
		Intent intent = new Intent(this, BankInforActivity.class);
		 String realName = StringUtils.object2String(getIntent().getStringExtra("REALNAME"));
		   //如果没有传实名名称，采用查询返回的持卡人名称
		   if(realName == null || "".equals(realName)){
			   realName = holderName;
		   }
		intent.putExtra("REALNAME", realName);
		intent.putExtra("type", "changeBank");
		// Appending "" turns each view's CharSequence into a String, so the edit page gets what is
		// on screen.
		intent.putExtra("bankName", tvBankName.getText() + "");// 名称
		intent.putExtra("bankId", bankId);// 银行编码
		intent.putExtra("provinceName", tvProvinceName.getText() + "");// 省名称
		intent.putExtra("provinceId", provinceId);// 省id
		intent.putExtra("cityName", tvCityName.getText() + "");
		intent.putExtra("cityId", cityId);// 城市id
		intent.putExtra("bankBranch", tvBankBranch.getText() + "");
		// The unmasked number from the query is sent, not the masked text shown in tvBankNum.
		intent.putExtra("bankNum", bankNum);// 银行卡号
		intent.putExtra("RESERVED_PHONE", tvPhone2.getText() + "");// 银行预留手机号
		startActivity(intent);
	}
	
	/**
	 * 
	 * @Function:com.galriren.mz.pay.BankInfoSearchActivity.goBack
	 * @Description: 返回
	 *
	 */
	private void goBack() {
		finish();
	}
	
	class CheckPayPwdTask extends AsyncTask<String, Integer, Map<String, Object>>{
		ProgressDialog pd;
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(BankInfoSearchActivity.this);
			pd.setMessage("请稍后...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
			super.onPreExecute();
		}
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> paramters = new HashMap<String, Object>();
			paramters.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(
					BankInfoSearchActivity.this, "800270"), paramters);
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// The progress dialog is closed before any branch, so it also goes away on a null
			// result or an error code.
			pd.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// "02" opens the edit page, and this screen then finishes so it is not left
					// behind it. "01" and any other value, including a missing flag, both open
					// FindPayPwdActivity with verifyType 3; only the toast text differs.
					if("02".equals(StringUtils.object2String(result.get("USRLIQFLG")))) {
						changeBankInfo();
						BankInfoSearchActivity.this.finish();
					}else if ("01".equals(StringUtils.object2String(result.get("USRLIQFLG")))) {
						Toast.makeText(BankInfoSearchActivity.this, "请重新设置交易密码", Toast.LENGTH_SHORT).show();
						Intent it = new Intent(BankInfoSearchActivity.this,FindPayPwdActivity.class);
						it.putExtra("verifyType", 3);
						it.putExtra("userName", username);
						startActivity(it);
					} else {
						Toast.makeText(BankInfoSearchActivity.this, "请先设置交易密码", Toast.LENGTH_SHORT).show();
						Intent it = new Intent(BankInfoSearchActivity.this,FindPayPwdActivity.class);
						it.putExtra("verifyType", 3);
						it.putExtra("userName", username);
						startActivity(it);
					}
				}else if("099990".equals(result.get("RSPCOD"))){
					checkLogin();
				} else {
					// For any other response code the server's RSPMSG is shown as is.
					Toast.makeText(BankInfoSearchActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(BankInfoSearchActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}		
	}

	class BankCardQueryTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected void onPreExecute() {
			// Kept in the shared field so onPostExecute can close the same dialog.
			dialog = new ShowDialog(BankInfoSearchActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> paramters = new HashMap<String, Object>();
			paramters.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(
					BankInfoSearchActivity.this, "800025"),
					paramters);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			dialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					list.clear();
					Object obj = result.get("GRP");
				    
					if(result.get("AUTHSTAT")!=null){
						tvMessage.setText(result.get("AUTHSTAT").toString());
					}
					 
					// GRP的值是list结构
					if (obj instanceof List) {
						ArrayList<Map<String, Object>> objList = (ArrayList<Map<String, Object>>) obj;
						Map<String, Object> map = new HashMap<String, Object>();
						map = objList.get(0);
						    bankNum = StringUtils.object2String(map.get("BANKCARDNO"));
						    holderName=StringUtils.object2String(map.get("ACCOUNT_NAME"));
						
						// The display goes through StringUtils.hideString with 4 and 4, while the
						// raw number stays in bankNum for the edit page.
						tvBankNum.setText(StringUtils.hideString(bankNum, 4, 4));
						// Concatenating with "" turns a missing key into the text "null" in this
						// branch.
						tvBankName.setText(map.get("BANKNAME") + "");
						tvProvinceName.setText(map.get("PROVINCE") + "");
						tvCityName.setText(map.get("CITY") + "");
						tvBankBranch.setText(map.get("BRANCHNAME") + "");
						// An absent reserved phone leaves the field empty instead of showing
						// "null".
						if(map.get("RESERVED_PHONE")==null){
							tvPhone2.setText("");
						}else{
							tvPhone2.setText(map.get("RESERVED_PHONE").toString());	
						}
						
						provinceId = map.get("PROVINCEID") + "";
						cityId = map.get("CITYID") + "";
						bankId = map.get("BANKCODE") + "";
						
					} else {
						// Otherwise GRP is treated as a single card map and read through
						// object2String.
						Map<String, Object> map = (Map<String, Object>) obj;
						holderName=StringUtils.object2String(map.get("ACCOUNT_NAME"));
						bankNum = StringUtils.object2String(map.get("BANKCARDNO"));
						String bankName=StringUtils.object2String(map.get("BANKNAME"));
						String province=StringUtils.object2String(map.get("PROVINCE"));
						String city=StringUtils.object2String(map.get("CITY"));
						String branchname=StringUtils.object2String(map.get("BRANCHNAME"));
						tvBankNum.setText(StringUtils.hideString(bankNum, 4, 4));
						tvBankName.setText(bankName);
						tvProvinceName.setText(province);
						tvCityName.setText(city);
						tvBankBranch.setText(branchname);
						tvPhone2.setText(StringUtils.object2String(map.get("RESERVED_PHONE")));
						// The three codes here are read with toString(), unlike the other fields
						// in this branch.
						provinceId = map.get("PROVINCEID").toString();
						cityId = map.get("CITYID").toString();
						bankId = map.get("BANKCODE").toString();
					}
					// CARMSG is shown whichever shape GRP had.
					tvMoreMessage.setText(StringUtils.object2String(result.get("CARMSG")));
				}else if("099990".equals(result.get("RSPCOD"))){
					checkLogin();
				} else {
					Toast.makeText(BankInfoSearchActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(BankInfoSearchActivity.this, "网络异常,请重新再试一次。",
						Toast.LENGTH_SHORT).show();
				// A failed query closes the screen, while a failed CheckPayPwdTask only shows a
				// toast.
				finish();
			}
			super.onPostExecute(result);
		}
	}

}
