/*
 * Hosts the main screen: a bottom radio group swaps fragments into the content container, and a
 * side panel shows the customer name and mobile number, with entries that open feature screens
 * only once AppContext holds a mobile number. On creation it shows the checkstand fragment, sends
 * a version check through an HttpChannel, and shows the first message returned by the SQLite
 * helper. Session state lives in AppContext: onResume reads it to fill the side panel, while
 * switching account and quitting clear the customer name, pin key and mobile number. The back key
 * is intercepted to confirm exit, and the SQLite helper opened in onCreate is closed in onDestroy.
 */
package com.galriren.mz.pay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.activitys.AboutActivity;
import com.galriren.mz.pay.activitys.MyBankCards;
import com.galriren.mz.pay.activitys.RecordDetailChoose;
import com.galriren.mz.pay.beans.MessageBean;
import com.galriren.mz.pay.fragment.AppSquareFragment;
import com.galriren.mz.pay.fragment.BaseFragment;
import com.galriren.mz.pay.fragment.CheckstandFragment;
import com.galriren.mz.pay.fragment.MyAccountFragment;
import com.galriren.mz.pay.fragment.PersonalCenterFragment;
import com.galriren.mz.pay.lock.LockActivity;
import com.galriren.mz.pay.lock.LocusPassWordView;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.sqlite.MessageToSqlite;
import com.galriren.mz.pay.tools.HttpChannel;
import com.galriren.mz.pay.tools.HttpRequest;
import com.galriren.mz.pay.tools.ResponseCallback;
import com.galriren.mz.pay.utils.AppManager;
import com.galriren.mz.pay.utils.AppUpdateUtil;
import com.galriren.mz.pay.utils.ConnectionUtil;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuActivity extends BaseFragmentActivity implements View.OnClickListener{

	/**
	 * Slot numbers whose decimal strings are the fragment-manager tags, e.g. ""+HOME_ONE gives tag
	 * "0"; some are also passed to the fragment factories.
	 */
	private static final int HOME_ONE = 0; 
	private static final int HOME_TWO = 1; 
	private static final int HOME_THREE = 2;
	private static final int HOME_FOUR = 3;
	private static final int HOME_MY_ACCOUNT = 4;
	private static final int HOME_MORE = 5;
	private static final int HOME_LOGIN = 6;
	/**
	 * Created in init before versionCheck runs, which needs it to be non-null.
	 */
	private HttpChannel channel;
	/**
	 * Set by the version-check callback before either update dialog is shown; the confirm buttons
	 * of both dialogs parse it, so it must be assigned first.
	 */
	private String apkUrl;
	private TextView tvLeftName;
	private TextView tvLeftMp;
	private MessageToSqlite sqlUtils;
	private String username;
	private RadioButton rb1;
	private RadioButton rb2;
	private RadioButton rb3;
	/**
	 * Passed to AppSquareFragment.newInstance only when the more fragment is first created.
	 */
	private int count; 
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_menu);
		// The home fragment is committed before init sends the version request, so an update
		// dialog opens over the checkstand content.
		replaceMenuOne();
		init();
		sqlUtils=new MessageToSqlite(this);
		List<MessageBean> list=sqlUtils.findAllMessageByTag();
		// Only the first message in the list is shown; an empty list shows no dialog.
		if(list.size()>0){
			 initDialog(list);
		 }
		// These views must be found in onCreate because onResume, which always follows it, writes
		// to them.
		tvLeftName=(TextView) findViewById(R.id.left_name);
		tvLeftMp=(TextView) findViewById(R.id.left_mp);
		
		initRadioButton();
	}
	
	public void test(){
		
	}
	
	private void initRadioButton() {
		
		 rb1 = (RadioButton) findViewById(R.id.rb1);
		 rb2 = (RadioButton) findViewById(R.id.rb2);
		 rb3 = (RadioButton) findViewById(R.id.rb3);
		 
		 changeImageSize();
		
		 RadioGroup rg = (RadioGroup) findViewById(R.id.main_bottom);
		 rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Selecting rb3 without a mobile number starts LoginActivity and still swaps in
				// the personal center fragment, which then sits beneath the login screen.
				if(checkedId == R.id.rb1) {//第一个RadioButton被选中时   
				    	   replaceMenuOne();
				       }else if(checkedId == R.id.rb2) {//第二个RadioButton被选中时   
				    	   replaceMoreFragment();
				       }else if(checkedId == R.id.rb3) {//第三个RadioButton被选中时   	    
				    	   String usermp = ((AppContext) getApplication()).getUserMobileNumber();
				    	   if (usermp == null || "".equals(usermp)) {
				    		   startActivity(new Intent(MenuActivity.this, LoginActivity.class));
				    	   }
				    	   replacePersonalCenterFragment();
				    } 
				
			}
		});
	}
	
	 /**
	  * setCompoundDrawables uses the drawable's own bounds rather than its intrinsic size, so each
	  * icon gets fixed bounds of 69 by 69 pixels; without setBounds the bounds stay empty and
	  * nothing is drawn.
	  */
	 private void changeImageSize(){
		 //第一个
		 Drawable drawableFirst = getResources().getDrawable(R.drawable.menu_radio_btn_xmlbg1);
		 drawableFirst.setBounds(0, 0, 69, 69);
		 rb1.setCompoundDrawables(null,drawableFirst,null,null);
		 //第二个
		 Drawable drawableSecond = getResources().getDrawable(R.drawable.menu_radio_btn_xmlbg2);
		 drawableSecond.setBounds(0, 0, 69, 69);
		 rb2.setCompoundDrawables(null, drawableSecond, null, null);
		 
		 //第三个
		 Drawable drawableThird = getResources().getDrawable(R.drawable.menu_radio_btn_xmlbg3);
		 drawableThird.setBounds(0, 0, 69, 69);
		 rb3.setCompoundDrawables(null,drawableThird,null, null);
	 }

	/**
	 * Shows the first message's content with two actions: cancel calls updateFalg with the
	 * message's id2 and then closes, while go opens AboutMessageActivity and closes without that
	 * call.
	 */
	private void initDialog(List<MessageBean> list) {
		 final MessageBean bean = list.get(0);
		 AlertDialog.Builder builder=new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		 View view =LayoutInflater.from(this).inflate(R.layout.about_message_dialog, null);
		 builder.setView(view);
		 final AlertDialog dialog=builder.create();
		 TextView tvContent=(TextView) view.findViewById(R.id.content);
		 TextView tvCancle=(TextView) view.findViewById(R.id.cancle);
		 TextView tvGo=(TextView) view.findViewById(R.id.go);
		 tvContent.setText(bean.getContent());
		 tvCancle.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
					sqlUtils.updateFalg(bean.getId2());
					dialog.cancel();
			 }
		 });
		 tvGo.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
					startActivity(new Intent(MenuActivity.this,AboutMessageActivity.class));
					dialog.cancel();
			 }
			
		 });
		 dialog.show();
	}
	
	

	@Override
	protected void onResume() {
		username = ((AppContext) getApplicationContext()).getUserMobileNumber();
		String custName = ((AppContext) getApplicationContext()).getCustName();
		// Login is taken to mean a non-empty mobile number, so null or "" shows the not-logged-in
		// label and "--" in place of the number.
		boolean login = username != null && !"".equals(username);
		tvLeftName.setText(login ? custName : "未登录");
		tvLeftMp.setText(login ? username : "--");
		super.onResume();
		// 判断网络是否可用
		if (!ConnectionUtil.isConn(MenuActivity.this))
			ConnectionUtil.setNetworkMethod(MenuActivity.this);
	}

	private void init() {
		/** 开启http传输通道,并指定最多同时处理的任务会话数量3个。 **/
		channel = new HttpChannel(3);
		// 版本检查
		versionCheck();
	}
	
	/**
	 * Handles the side-panel entries; every entry first needs a mobile number in AppContext.
	 */
	public void onClick(View v) {
		String usermp = ((AppContext) getApplication()).getUserMobileNumber();
		int id = v.getId();
		if(usermp==null||"".equals(usermp)){
			SharedPreferences settings2 = getSharedPreferences(LocusPassWordView.class.getName(),
					Context.MODE_PRIVATE);
			SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
			String usermp2 = preferences.getString("username","");
			String result = settings2.getString("password","");
			// If a non-empty gesture password stored under LocusPassWordView's preferences starts
			// with the username saved in the config preferences, LockActivity opens, otherwise
			// LoginActivity; e.g. username "u1" with password "u1xyz" opens LockActivity. A toast
			// then asks for login and no entry opens.
			if (result!=null&&!"".equals(result)&&result.startsWith(usermp2)) {
				startActivity(new Intent(MenuActivity.this,LockActivity.class));
			}else{
				startActivity(new Intent(MenuActivity.this,LoginActivity.class));
			}
			Toast.makeText(MenuActivity.this, "请先登录",Toast.LENGTH_SHORT).show();
		
			return ;
		}
		// Past the login check each of tv1 to tv7 maps to one destination; any other id does
		// nothing.
		if(id==R.id.tv1){
			startActivity(new Intent(MenuActivity.this,RecordDetailChoose.class));
		}else if(id==R.id.tv2){
			Intent intent = new Intent(MenuActivity.this,AuthenticationActivity.class);
			startActivity(intent);
		}else if(id==R.id.tv3){
			Intent it = new Intent(MenuActivity.this,UserInfoActivity.class);
			startActivity(it);
		}else if(id==R.id.tv4){
			startActivity(new Intent(MenuActivity.this,MyBankCards.class));
		}else if(id==R.id.tv5){
			Intent it = new Intent(MenuActivity.this,PwdManageActivity.class);
			startActivity(it);
		}else if(id==R.id.tv6){
			startActivity(new Intent(MenuActivity.this,AboutActivity.class));
		}else if(id==R.id.tv7){
			switchingAccount();  //切换账号
		}
		
	}
	
	/**
	 * 版本检查
	 */
	private void versionCheck() {
		// Sends the app name and the installed versionCode as OLDVERCODE; onFailure does nothing,
		// so a failed check is silent.
		String appName = getResources().getString(R.string.app_name);
		// 版本检查报文
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("APPNAME", appName);
		map.put("OLDVERCODE", String.valueOf(getVersion()));
		// 实例化请求对象 参数:请求url,请求参数,回调接口
		HttpRequest request = new HttpRequest(URLUtil.getURL(
				MenuActivity.this, "800190"), map,
				new ResponseCallback() {

					// Only a RSPCOD of "000000" continues. VERCODE is parsed as an int, so a
					// missing or non-numeric value throws here. Any difference from the installed
					// code, higher or lower, counts as an update, and a dialog appears only when
					// external storage is mounted.
					@Override
					public void onSuccess(Map<String, Object> response,
							int netStatus) {
						// 判断响应码
						if ("000000"
								.equals(response.get("RSPCOD"))) {
							// 服务器版本号
							int versionCode = Integer.parseInt(response.get(
									"VERCODE").toString());
							String oldvername= StringUtils.object2String(response.get("OLDVERNAME"));
							((AppContext)getApplication()).setVersionName(oldvername);
							// 判断是否需要更新
							if (getVersion() != versionCode) {
								if (Environment.MEDIA_MOUNTED
										.equals(Environment
												.getExternalStorageState())) {

									// 获取服务器端apk路径
									apkUrl = response.get("APKURL")
											.toString();
									String apknote = response.get("APPEXPLAIN").toString();
									new AppUpdateUtil(MenuActivity.this,
											apkUrl);
									String flag = StringUtils.object2String(response.get("COMPULSORY_FLAG"));
									// A COMPULSORY_FLAG of "1" selects the dialog without a cancel
									// button; any other value gives the dismissible one.
									if ("1".equals(flag)) {
										showUpdateNoticeDialog(apknote);
									} else {
										showUpdateDialog(apknote);
									}
								}
							}
						}
					}

					@Override
					public void onFailure(int netStatus) {
					}
				});
		channel.request(request);
	}

	/**
	 * Returns the manifest versionCode, or 0 if the package lookup throws; 0 then differs from any
	 * nonzero server code and leads to an update prompt.
	 */
	private int getVersion() {
		int i = 0;
		try {
			// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			i = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}
	
	public void showUpdateNoticeDialog(String apknote){
			
	    AlertDialog.Builder builder= new AlertDialog.Builder(MenuActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);  
	    builder.setTitle("软件版本更新");  
	    // Rebuilds the note so each full stop ends a line: "A。B。" splits into ["A","B"], because
	    // split drops trailing empty strings, and becomes "A。\nB。\n". A note without a final full
	    // stop still gets one.
	    String[] showMsg = apknote.split("。");
	    String msg="";
	    for(int i=0;i<showMsg.length;i++){
	    	msg=msg+showMsg[i]+"。"+"\n";
	    }
	    builder.setMessage(msg);  
		// The only button opens apkUrl in a viewer and finishes this activity; with
		// setCancelable(false) the back key cannot dismiss the dialog either.
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Uri uri = Uri.parse(apkUrl);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				MenuActivity.this.finish();
			}
		});
		Dialog dialog = builder.create();
		// 设置点击空白区域不能取消Dialog
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * Builds the same message as the forced dialog, but adds a cancel button that only closes the
	 * dialog and leaves the activity running.
	 */
	public void showUpdateDialog(String apknote){
		
	    AlertDialog.Builder builder= new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);  
	    builder.setTitle("软件版本更新");  
	    String[] showMsg = apknote.split("。");
	    String msg="";
	    for(int i=0;i<showMsg.length;i++){
	    	msg=msg+showMsg[i]+"。"+"\n";
	    }
	    builder.setMessage(msg);  
	    builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();
	    		Uri uri = Uri.parse(apkUrl);
	    		Intent it = new Intent(Intent.ACTION_VIEW, uri);
	    		startActivity(it);
	    		
	    		MenuActivity.this.finish();
	    	}
	    });  
	    builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {  
	    	@Override  
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();
	    	}  
	    });  
	    Dialog dialog = builder.create();
	    // 设置点击空白区域不能取消Dialog
	    dialog.setCancelable(false);
	    dialog.show();  
	}
	
	
	private void switchingAccount() {
		((AppContext) getApplication()).getUserMobileNumber();
		// Confirming clears the three session fields in AppContext, shows the account fragment and
		// starts LoginActivity; cancelling only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定要切换账号吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
				((AppContext) getApplicationContext()).setCustName(null);
				((AppContext) getApplicationContext()).setPinKey(null);
				((AppContext) getApplicationContext()).setUserMobileNumber(null);
				
				replaceLoginFragment();
				startActivity(new Intent(MenuActivity.this, LoginActivity.class));
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
	
	
	 /**
	  * Reuses a fragment already registered under tag "0" before creating a new one, then replaces
	  * the content container. commitAllowingStateLoss lets the commit run even after the state has
	  * been saved, so the change can be lost if the activity is restored. The other replace
	  * methods follow the same pattern.
	  */
	 public void replaceMenuOne() {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(""+HOME_ONE);
			if (fragment == null) {
				fragment = CheckstandFragment.newInstance(HOME_ONE);  
			}
			ft.replace(R.id.content, fragment, ""+HOME_ONE);
			ft.commitAllowingStateLoss();
			
		}

	 /**
	  * Uses tag "4"; this is also the fragment SafeQuitTask shows on success.
	  */
	 public void replaceLoginFragment() {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(""+HOME_MY_ACCOUNT);
			if (fragment == null) {
				fragment = MyAccountFragment.newInstance(HOME_MY_ACCOUNT);   
			}
			ft.replace(R.id.content, fragment, ""+HOME_MY_ACCOUNT);
			ft.commitAllowingStateLoss();
			
		}
	 
	 /**
	  * Looks up and registers under tag "3", so later selections of rb3 reuse the same fragment.
	  */
	 public void replacePersonalCenterFragment() {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(""+HOME_FOUR);
			if (fragment == null) {
				fragment = PersonalCenterFragment.newInstance(HOME_MY_ACCOUNT);   
			}
			ft.replace(R.id.content, fragment, ""+HOME_FOUR);
			ft.commitAllowingStateLoss();
			
		}
	 
		/**
		 * Uses tag "5"; count is read only when the fragment is created, so a reused fragment
		 * keeps the count it was built with.
		 */
		private void replaceMoreFragment() { 
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(""+HOME_MORE);
			if (fragment == null) {
				fragment = AppSquareFragment.newInstance(HOME_MORE,count);  
			}
			ft.replace(R.id.content, fragment, ""+HOME_MORE);
			ft.commitAllowingStateLoss();
			
		}

		/**
		 * Only the first back press (repeat count 0) opens the exit dialog, and the superclass is
		 * not called for it. Held-down repeats of back and all other keys go to the superclass.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = true;
			// 是否触发按键为back键
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				quit(); // 弹出退出确认框
				result = false;
			} else {
				// 如果不是back键正常响应
				result = super.onKeyDown(keyCode, event);
			}
			return result;
		}
		
		/**
		 * Confirming clears the session fields, asks AppManager to exit and then calls
		 * System.exit(0), which ends the process, so code after it does not run.
		 */
		private void quit(){
			AlertDialog.Builder builder=new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setMessage("您确定退出吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					
					((AppContext) getApplicationContext()).setCustName(null);       
					  ((AppContext) getApplicationContext()).setPinKey(null);              
					  ((AppContext) getApplicationContext()).setUserMobileNumber(null);    
					AppManager.getAppManager().AppExit(MenuActivity.this);
					dialog.dismiss();
					System.exit(0);
				}
			});
			
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		/**
		 * Confirming clears the session fields and asks AppManager to exit, without calling
		 * System.exit.
		 */
		private void quit2(){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您确定要退出应用?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((AppContext) getApplicationContext()).setCustName(null);        
					((AppContext) getApplicationContext()).setPinKey(null);              
					((AppContext) getApplicationContext()).setUserMobileNumber(null);   
					
					AppManager.getAppManager().AppExit(MenuActivity.this);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		
		 /**
		  * On a background thread, sends USRMP to a service through NetCommunicate.getMap while a
		  * ShowDialog is showing. A RSPCOD of "000000" swaps in the account fragment, any other
		  * code toasts RSPMSG, and a null result toasts a network-error text.
		  */
		 class SafeQuitTask extends AsyncTask<String, Integer, HashMap<String, Object>> {

				private ShowDialog dialog;
				
				@Override
				protected void onPreExecute() {
					 dialog = new ShowDialog(MenuActivity.this);
						dialog.show();
						super.onPreExecute();
				}
				
				@Override
				protected HashMap<String, Object> doInBackground(String... params) {
					HashMap<String, Object> map = new HashMap<String, Object>();
				    // params[0] must be supplied to execute; calling execute with no arguments
				    // throws here.
				    map.put("USRMP", params[0]);
				
					HashMap<String, Object> resultMap = NetCommunicate.getMap(URLUtil
							.getURL(MenuActivity.this, "800012"), map, null);
					return resultMap;
					
				}
				
				@Override
				protected void onPostExecute(HashMap<String, Object> result) {
					// The progress dialog is closed first, so it goes away on every outcome.
					dialog.cancel();
					if (result != null) {
						if("000000".equals(result.get("RSPCOD"))) {
							replaceLoginFragment();
						}else{
							// RSPMSG must be present, because calling toString on a missing entry
							// throws.
							Toast.makeText(MenuActivity.this,result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(MenuActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
					}

					super.onPostExecute(result);
				}
				
			}
		 
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// The null check covers an onCreate that ended before the helper was assigned.
			if(sqlUtils!=null){
				sqlUtils.close();
			}
		}
}
