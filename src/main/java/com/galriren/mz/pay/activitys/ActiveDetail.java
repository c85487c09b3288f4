/*
 * Loads and shows one promotional activity, chosen by the ACTACCNO intent extra, and lets the user
 * join it or share it. initData starts QueryTask, and also QueryShareTask for AC00002; the two run
 * at the same time and may finish in either order. When QueryTask succeeds it stores the response
 * in map, splits its TXT field into steps and calls initView, which builds the numbered rules and
 * wires the next button. For AC00001, tapping next runs CheckTask to route the user to
 * authentication, bank card editing or recharge; for AC00002 it shares the text that
 * QueryShareTask stored.
 */
package com.galriren.mz.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.AuthenticationActivity;
import com.galriren.mz.pay.BankInfoSearchActivity;
import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.bank.CashRechargeActivity;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 活动专区
 * 
 */

public class ActiveDetail extends BaseActivity implements OnClickListener {
	/**
	 * Pieces of TXT cut at numbered markers such as "1、"; index 0 holds whatever comes before the
	 * first marker, so initView starts at 1.
	 */
	private String[] steps;
	/**
	 * The successful 800802 response. initView, onClick and CheckTask all read it, and all of them
	 * run only after QueryTask has set it.
	 */
	private Map<String, Object> map;
	private String actaccno,username;
	/**
	 * These stay null until QueryShareTask receives code 000000.
	 */
	private String shareTitle,shareContent,shareAddress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.active_detail);
		initData();
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ActiveDetail.this.finish();
			}
		});
	}
	private void initData() {
		actaccno=this.getIntent().getStringExtra("ACTACCNO");
		username = ((AppContext) getApplicationContext()).getUserMobileNumber();
		// Only activity AC00002 fetches share content; every activity runs QueryTask.
		if ("AC00002".equals(actaccno)) {
			configPlatforms();
			QueryShareTask qst = new QueryShareTask();
			qst.execute(username);
		}
		QueryTask qt=new QueryTask();
		qt.execute(username,actaccno);
	}

	private void configPlatforms() {
		// 添加QQ、QZone平台
		addQQQZonePlatform();
		// 添加微信、微信朋友圈平台
		addWXPlatform();
	}

	private void addQQQZonePlatform() {
	}

	private void addWXPlatform() {
	}

	private void initView() {
		LinearLayout ll=(LinearLayout)findViewById(R.id.condition);
		// Example: TXT "1、Sign up2、Top up" splits into ["", "Sign up", "Top up"], so this loop
		// adds the rows "1. Sign up" and "2. Top up". A TXT without markers gives length 1 and
		// adds no rows.
		for (int i = 1; i < steps.length; i++) {
			// The same params object is reused for both views in the row.
			LayoutParams lp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			TextView tv1=new TextView(this);
			tv1.setText(i+".");
			tv1.setTextColor(getResources().getColor(R.color.new_new));
			TextView tv2=new TextView(this);
			tv2.setText(steps[i]);
			tv2.setTextColor(getResources().getColor(R.color.new_new_text));
			LinearLayout mll=new LinearLayout(this);
			mll.setOrientation(LinearLayout.HORIZONTAL);
			mll.addView(tv1,lp);
			mll.addView(tv2,lp);
			mll.setPadding(20, 20, 20, 20);
			ll.addView(mll);
		}
		TextView tv=(TextView)findViewById(R.id.title);
		TextView cardamount=(TextView)findViewById(R.id.tv);
		Button next=(Button)findViewById(R.id.next);
		next.setOnClickListener(this);
		tv.setText(map.get("ACTACCNAM").toString());
		String isjoin=StringUtils.object2String(map.get("PARTICIPATION"));
		// The button stays enabled when the user has not joined (PARTICIPATION "0") or the
		// activity is not AC00001. Only an AC00001 that has already been joined is disabled and
		// greyed out.
		if ("0".equals(isjoin)||!"AC00001".equals(actaccno)) {
			
		}else{
			next.setEnabled(false);
			next.setBackgroundResource(R.drawable.bg_rect_corner_gray);
		}
		// AC00001 shows the ACTACCPAR amount as plain text. Every other activity shows an
		// invited-friends link that opens ShareFriend.
		if ("AC00001".equals(actaccno)) {
			cardamount.setText(map.get("ACTACCPAR").toString());
			cardamount.setEnabled(false);
			next.setText("立即参与");
		}else {
			cardamount.setText("我的受邀好友+");
			next.setText("立即分享");
			cardamount.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent_share=new Intent(ActiveDetail.this,ShareFriend.class);
					startActivity(intent_share);
				}
			});
		}
		
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		if (id==R.id.next) {
			String isjoin=StringUtils.object2String(map.get("PARTICIPATION"));
			// Only AC00001 with PARTICIPATION "0" triggers the status check. AC00002 taps open
			// the share chooser with the fetched share text.
			if ("0".equals(isjoin)&&"AC00001".equals(actaccno)) {
				// The user's mobile number becomes the USRMP value of the 800003 status request.
				String typecode = ((AppContext) getApplicationContext()).getUserMobileNumber();
				CheckTask ct=new CheckTask();
				ct.execute(typecode);
			}else if ("AC00002".equals(actaccno)) {
				//分享
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
				// trim drops the joining space when the address is empty, so "Join" with "" gives
				// "Join".
				intent.putExtra(Intent.EXTRA_TEXT, (shareContent + " " + shareAddress).trim());
				startActivity(Intent.createChooser(intent, shareTitle));
			}
		}
	}

	private void setShareContent(String title,String logourl,String content,String address){
		shareTitle = title;
		shareContent = content;
		shareAddress = address;
	}
 /**
  * Posts the user's mobile number as USRMP to service 900160 and keeps the title, details and
  * address for the share intent.
  */
 class QueryShareTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> smap = new HashMap<String, Object>();
			smap.put("USRMP", params[0]);
			return NetCommunicate.getData(
					URLUtil.getURL(ActiveDetail.this, "900160"), smap);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				// All three tasks use this pattern: "000000" means success, "099990" goes to
				// checkLogin, and any other code shows the server's RSPMSG.
				if ("000000".equals(result.get("RSPCOD"))) {
					//TITLE,LOGOURL,DETAILS,ADDRESSACCESS
					setShareContent(StringUtils.object2String(result.get("TITLE")),
							StringUtils.object2String(result.get("LOGOURL")),
							StringUtils.object2String(result.get("DETAILS")),
							StringUtils.object2String(result.get("ADDRESSACCESS")));
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(ActiveDetail.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// A null result means getData returned no response.
				Toast.makeText(ActiveDetail.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	class CheckTask extends AsyncTask<String, Integer, Map<String, Object>>{
		/**
		 * The dialog is created together with the task, shown before the request starts, and
		 * cancelled first in onPostExecute so that every outcome dismisses it.
		 */
		ProgressDialog pd =new ProgressDialog(ActiveDetail.this);
		@Override
		protected void onPreExecute() {
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}
		@Override
		protected Map<String, Object> doInBackground(String... arg0) {
			Map<String, Object> smap = new HashMap<String, Object>();
			smap.put("USRMP", arg0[0]);
			return NetCommunicate.getData(
					URLUtil.getURL(ActiveDetail.this, "800003"), smap);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// A missing USR_STATUS, or a missing or empty TERMTYPE, sends the user to
					// authentication and stops here.
					if (result.get("USR_STATUS")==null||result.get("TERMTYPE")==null||"".equals(result.get("TERMTYPE"))) {
						// 跳转到实名认证
						Intent toAuth = new Intent(ActiveDetail.this,AuthenticationActivity.class);
						startActivity(toAuth);
						Toast.makeText(ActiveDetail.this, "请先进行实名认证、刷卡头绑定的操作",
								Toast.LENGTH_SHORT).show();
						return;
					}
					String uStatus = result.get("USR_STATUS").toString();
					String bankFlag =StringUtils.object2String(result.get("BANK_FLAG"));
					// Only status "2" goes further. BANK_FLAG "0" opens the bank info screen in
					// change mode; any other BANK_FLAG opens recharge.
					if ("2".equals(uStatus)) {
						if ("0".equals(bankFlag)) {
							Intent intent = new Intent(ActiveDetail.this,BankInfoSearchActivity.class);
							intent.putExtra("change",true);
							startActivity(intent);
							Toast.makeText(ActiveDetail.this,"用户银行卡信息异常，请先修改银行卡", Toast.LENGTH_LONG).show();
						}else{
							Intent reIntent=new Intent(ActiveDetail.this,CashRechargeActivity.class);
							reIntent.putExtra("POSTYPE",StringUtils.object2String(result.get("TERMTYPE")));
							reIntent.putExtra("POSNAME",StringUtils.object2String(result.get("TERMNAME")));
							reIntent.putExtra("txntype","06");//充值业务代码
							// The recharge amount is the activity's ACTACCPAR, the same value
							// initView shows in cardamount.
							reIntent.putExtra("txamt", StringUtils.object2String(map.get("ACTACCPAR")));
							startActivity(reIntent);
						}							
					}else {
						// Statuses "0", "1" and "3" each get their own message; any other value
						// gets the generic abnormal-status toast.
						if ("0".equals(uStatus)) {
							Toast.makeText(ActiveDetail.this, "用户未认证",Toast.LENGTH_SHORT).show();
							return;
						} else if ("1".equals(uStatus)) {
							Toast.makeText(ActiveDetail.this, "用户认证审核中",Toast.LENGTH_SHORT).show();
						} else if ("3".equals(uStatus)) {
							Toast.makeText(ActiveDetail.this, "用户认证未通过",Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(ActiveDetail.this, "用户认证状态异常",Toast.LENGTH_SHORT).show();
						}
					}
			
				}else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				}else {
					Toast.makeText(ActiveDetail.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(ActiveDetail.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends the mobile number and the activity number to service 800802 to fetch the activity's
	 * name, rules, amount and participation flag.
	 */
	class QueryTask extends AsyncTask<String, Integer, Map<String, Object>>{
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> smap = new HashMap<String, Object>();
			smap.put("USRMP", params[0]);
			smap.put("ACTACCNO", params[1]);
			return NetCommunicate.getData(
					URLUtil.getURL(ActiveDetail.this, "800802"), smap);
		
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// map has to be set before initView, which reads it. The next listener is
					// attached only inside initView, so taps never see an empty map.
					map=result;
					// The regex splits wherever one or more digits are followed by the ideographic
					// comma "、".
					steps= StringUtils.object2String(map.get("TXT")).split("\\d+[、]");
					initView();
				}else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				}else {
					Toast.makeText(ActiveDetail.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(ActiveDetail.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
