/*
 * Shows the user's identity-review and card-reader binding status, and sends each button tap to
 * the screen that can change that status. onCreate starts BoundMessageTask, which sends the stored
 * user id and app version with request code "800003". On a success code, its onPostExecute stores
 * USR_STATUS, CUST_REG_STATUS, TER_ACTION and CERT_FAILCAUSE in fields and only then calls init(),
 * which wires the buttons and fills the labels. onClick reads the same fields to pick a
 * destination; check status "03" first runs BankCardQueryTask to fetch the saved bank card. Both
 * tasks share the static ProgressDialog through showPDDialog and closePDDialog.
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

import com.galriren.mz.pay.fragment.TabOneFragment;
import com.galriren.mz.pay.fragment.TabTwoFragment;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticationActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Shared by both tasks: each one's onPreExecute puts a new dialog here before showing it, and
	 * closePDDialog sets it back to null.
	 */
	private static ProgressDialog pd;
	private Button btnRealName, btnBoundPos;
	private TextView tvDetail;
	private String bankName, provinceName, cityName, bankBranch, bankNum,
			phone2, provinceId, cityId, bankId, errormsg, userMp;
	/**
	 * Written by BoundMessageTask and read by init and onClick; "-1" marks a field that was
	 * missing from the server response.
	 */
	public static String realNameStatus, boundPosStatus, checkDetail;
	private final String[] type = {"艾创蓝牙刷卡器", "BBPOS音频刷卡器",
			"新大陆音频刷卡器", "艾创音频刷卡器",
			"联迪音频刷卡器"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authentication);
		TextView title= (TextView)findViewById(R.id.title);
		title.setText("信息认证");		
		// This mobile number is later sent to BankCardQueryTask, while the stored "username" value
		// below is what BoundMessageTask sends under the same USRMP key.
		userMp = ((AppContext) getApplicationContext()).getUserMobileNumber();
		String userId = getSharedPreferences("config", MODE_PRIVATE).getString("username", "");
		String version = "" + getVersion();
		BoundMessageTask boundTask = new BoundMessageTask();
		// init() is not called here, so the buttons and labels stay unwired until this request
		// returns a success code.
		boundTask.execute(userId, version);
	

	// These fragments read boundPosStatus now, before the task finishes, so they get whatever an
	// earlier response left in the static field, or null if there was none.
	TabOneFragment tabOneFragment = new TabOneFragment();
	Bundle bundle = new Bundle();
	bundle.putString("posType", AuthenticationActivity.boundPosStatus);
	tabOneFragment.setArguments(bundle);
	
	TabTwoFragment tabTwoFragment = new TabTwoFragment();
	Bundle bundleTab2 = new Bundle();
	bundleTab2.putString("posType", AuthenticationActivity.boundPosStatus);
	tabTwoFragment.setArguments(bundleTab2);

	}
	private void init() {
		btnRealName = (Button) findViewById(R.id.btn_real_name_authentication);
		btnBoundPos = (Button) findViewById(R.id.btn_bound_pos);
		TextView tvName = (TextView) findViewById(R.id.authentication_name);
		tvDetail = (TextView) findViewById(R.id.authentication_message);
				
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnRealName.setOnClickListener(this);
		btnBoundPos.setOnClickListener(this);
		// Codes "01" to "04" all show the same failure reason, and "-1" clears the text; any other
		// value leaves the text as it was.
		if ("-1".equals(checkDetail)) {
			tvDetail.setText("");
		} else if ("01".equals(checkDetail)) {
			tvDetail.setText("失败原因："+errormsg);
		} else if ("02".equals(checkDetail)) {
			tvDetail.setText("失败原因："+errormsg);
		} else if ("03".equals(checkDetail)) {
			tvDetail.setText("失败原因："+errormsg);
		} else if ("04".equals(checkDetail)) {
			tvDetail.setText("失败原因："+errormsg);
		}
		// Only "0" to "3" have a label, so "-1" (field missing) and any unknown code show blank.
		if ("0".equals(realNameStatus)) {
			tvName.setText("用户身份资料未认证");
		} else if ("1".equals(realNameStatus)) {
			tvName.setText("用户资料审核处理中");
		} else if ("2".equals(realNameStatus)) {
			tvName.setText("用户身份资料审核已通过");
		} else if ("3".equals(realNameStatus)) {
			tvName.setText("用户身份资料审核未通过");
		} else {
			tvName.setText("");
		}
		TextView tvBoundMessage = (TextView) findViewById(R.id.tv_bound_pos);
		// BoundMessageTask only ever sets "-1" or "1", so one of these two labels is always chosen
		// after a successful response.
		if ("-1".equals(boundPosStatus)) {
			tvBoundMessage.setText("刷卡器未绑定");
		} else if ("1".equals(boundPosStatus)) {
			tvBoundMessage.setText("刷卡器已绑定");
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_real_name_authentication:
			// Status 1 (under review) and status 2 (passed) block changes, and statuses 0 and 3
			// branch on checkDetail. For example, realNameStatus "3" with checkDetail "03" runs
			// the bank card query, then opens BankInforActivity.
			if ("1".equals(realNameStatus) || "2".equals(realNameStatus)) {
				Toast.makeText(AuthenticationActivity.this, "该状态不支持修改", Toast.LENGTH_SHORT).show();
			} else if ("0".equals(realNameStatus) || "3".equals(realNameStatus)) {
				// "-1" means no registration status was returned, so the full upload flow opens.
				// "01" and "02" ask only for photos, "03" refetches the bank card and "04" opens
				// user-info editing.
				if ("-1".equals(checkDetail)) {
					Intent intentCheck = new Intent(AuthenticationActivity.this, BankInforActivity.class);
					intentCheck.putExtra("parentName", "Authentication");
					intentCheck.putExtra("message", "uploadAll");
					startActivity(intentCheck);
				} else if ("01".equals(checkDetail)) {
					Intent intentPic = new Intent(AuthenticationActivity.this, RealNameAuthenticationActivity.class);
					intentPic.putExtra("message", "uploadPic");
					startActivity(intentPic);
				} else if ("02".equals(checkDetail)) {
					Intent intentPic = new Intent(AuthenticationActivity.this, RealNameAuthenticationActivity.class);
					intentPic.putExtra("message", "uploadPic");
					startActivity(intentPic);

				} else if ("03".equals(checkDetail)) {
					BankCardQueryTask task = new BankCardQueryTask();
					task.execute(userMp);

				} else if ("04".equals(checkDetail)) {
					Intent intent = new Intent(AuthenticationActivity.this, ChangeUserInfoActivity.class);
					startActivity(intent);
				}
			} else {
				Toast.makeText(AuthenticationActivity.this, "该状态不支持修改", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_bound_pos:
			if ("-1".equals(boundPosStatus)) {
				selectMobilePos();
			} else {
				Toast.makeText(AuthenticationActivity.this, "刷卡器已经绑定", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 显示网络请求进度等待对话框
	 * 
	 * @param tips
	 *            提示信息
	 */
	private void showPDDialog(String tips) {
		// 如果activity请求结束，就不显示对话框
		if (!isFinishing()) {
			// A dialog is only built here when none exists; both tasks already assign a new one
			// before calling this, so each request gets a fresh dialog.
			if (pd == null) {
				pd = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
			}
			pd.setMessage(tips);
			pd.show();
		}
	}

	/**
	 * 关闭网络请求进度等待对话框
	 */
	private void closePDDialog() {
		// 如果activity请求结束，就不关闭对话框
		if (!isFinishing() && pd != null) {
			// Clearing the reference makes the next showPDDialog call build a new dialog.
			pd.cancel();
			pd = null;
		}
	}

	private void selectMobilePos() {
		Intent intent = new Intent(AuthenticationActivity.this, MobilePosType.class);
		startActivity(intent);

	}

	class BoundMessageTask extends
			AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected void onPreExecute() {
			// A fresh dialog is created here, and showPDDialog then sets its message and shows it.
			pd = new ProgressDialog(AuthenticationActivity.this);
			AuthenticationActivity.this.showPDDialog("加载中，请稍后...");
			super.onPreExecute();
		}
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("VERSION",  params[1]);
			// Lists the response fields this screen reads later in onPostExecute.
			String[] strings={"USR_STATUS","TER_ACTION","CUST_REG_STATUS","CERT_FAILCAUSE"};
			Map<String, Object> result = NetCommunicate.getMap(
					URLUtil.getURL(AuthenticationActivity.this, "800003"), map,strings);
			return result;
		}

		protected void onPostExecute(Map<String, Object> result) {
			closePDDialog();
			// A null result is treated as a network failure, and the whole screen closes.
			if (result == null) {
				Toast.makeText(AuthenticationActivity.this, "网络异常，请确认网络连接",
						Toast.LENGTH_SHORT).show();
				AuthenticationActivity.this.finish();
			} else {
				// "000000" means success, "099990" sends the user to checkLogin(), and any other
				// code shows the server's RSPMSG.
				if ("000000".equals(result.get("RSPCOD"))) {
					errormsg = StringUtils.object2String(result.get("CERT_FAILCAUSE"))	;
					// A missing CUST_REG_STATUS becomes "-1", which later makes onClick open the
					// full upload flow.
					if (result.get("CUST_REG_STATUS") == null) {
						checkDetail = "-1";
					} else {
						checkDetail = result.get("CUST_REG_STATUS").toString();
					}

					//实名
					if (result.get("USR_STATUS") == null) {
						realNameStatus = "-1";
					} else {
						realNameStatus = result.get("USR_STATUS").toString();
					}
					//绑定刷卡
					if ( result.get("TER_ACTION") == null){
						boundPosStatus = "-1";
						
					} else {
						boundPosStatus = "1";
					}
					
					// init() has to run after the fields are set, because its labels and the click
					// handler read them.
					init();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(AuthenticationActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}

	
	class BankCardQueryTask extends
	AsyncTask<String, Integer, Map<String, Object>> {
		List list = new ArrayList();
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(AuthenticationActivity.this);
			AuthenticationActivity.this.showPDDialog("请稍后...");
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			Map<String, Object> result = NetCommunicate.getData(
					URLUtil.getURL(AuthenticationActivity.this, "800025"), map);
			return result;
		}

		protected void onPostExecute(Map<String, Object> result) {
			closePDDialog();
			// Same handling as the status request: a null result closes the screen.
			if (result == null) {
				Toast.makeText(AuthenticationActivity.this, "网络异常,请重新再试一次。",
						Toast.LENGTH_SHORT).show();
				AuthenticationActivity.this.finish();
			} else {

				if ("000000".equals(result.get("RSPCOD"))) {
					list.clear();
					Object objects = result.get("GRP");
					// GRP comes back either as a list of rows or as a single row
					if (objects instanceof List) {
						ArrayList<Map<String, Object>> gLIst = (ArrayList<Map<String, Object>>) objects;
						Map<String, Object> g = new HashMap<String, Object>();

						// Only the first row of the list is read.
						g = gLIst.get(0);

						bankNum = g.get("BANKCARDNO").toString();
						bankName = StringUtils.object2String(g.get("BANKNAME"));
						provinceName = StringUtils.object2String(g.get("PROVINCE"));
						cityName = StringUtils.object2String(g.get("CITY"));
						bankBranch = StringUtils.object2String(g.get("BRANCHNAME"));
						phone2 = StringUtils.object2String(g.get("RESERVED_PHONE"));
						provinceId = StringUtils.object2String(g.get("PROVINCEID"));
						cityId = StringUtils.object2String(g.get("CITYID"));
						bankId = StringUtils.object2String(g.get("BANKCODE"));
					} else {
						Map<String, Object> g = (Map<String, Object>) objects;

						bankNum = g.get("BANKCARDNO").toString();
						bankName = StringUtils.object2String(g.get("BANKNAME"));
						provinceName = StringUtils.object2String(g.get("PROVINCE"));
						cityName = StringUtils.object2String(g.get("CITY"));
						bankBranch = StringUtils.object2String(g.get("BRANCHNAME"));
						phone2 = StringUtils.object2String(g.get("RESERVED_PHONE"));
						provinceId = StringUtils.object2String(g.get("PROVINCEID"));
						cityId = StringUtils.object2String(g.get("CITYID"));
						bankId = StringUtils.object2String(g.get("BANKCODE"));
					}
					// These extras give BankInforActivity the current card details so it opens in
					// bank-change mode.
					Intent intent = new Intent(AuthenticationActivity.this, BankInforActivity.class);
					intent.putExtra("message", "uploadBankInfo");
					intent.putExtra("type", "changeBank");
					intent.putExtra("bankName", bankName);
					intent.putExtra("bankId", bankId);
					intent.putExtra("provinceName", provinceName);
					intent.putExtra("provinceId", provinceId);
					intent.putExtra("cityName", cityName);
					intent.putExtra("cityId", cityId);
					intent.putExtra("bankBranch", bankBranch);
					intent.putExtra("bankNum", bankNum);
					intent.putExtra("RESERVED_PHONE", phone2);
					intent.putExtra("changeType", "authBank");
					startActivity(intent);

				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(AuthenticationActivity.this, result.get(
							"RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}
}
