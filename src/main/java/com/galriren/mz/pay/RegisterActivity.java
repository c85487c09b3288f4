/*
 * Collects a new user's name, ID number, phone and login password, checks them in a fixed order on
 * the UI thread, and stops at the first failure with a toast. Once all pass, register() adds the
 * user name from the launching intent, fixed defaults and location fields from the application
 * object, and hands fifteen strings to RegisterTask. The task sends them as request "800002" off
 * the UI thread. The reply either opens a success dialog that leads back to the menu or shows the
 * reply's RSPMSG text.
 */
package com.galriren.mz.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.Checkingroutine;
import com.galriren.mz.pay.utils.URLUtil;

import java.text.ParseException;
import java.util.HashMap;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity{
	
	private EditText etRealName;//用户姓名
	private EditText etIdentityCardNo;//证件号
	private EditText etPhone;//联系电话
	private EditText etUserPwd;//登录密码
	private EditText etUserPwdAgain;//确认登录密码
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		initView();
	}
	private void initView(){
		etRealName=(EditText) findViewById(R.id.et_register_real_name);
		etIdentityCardNo=(EditText) findViewById(R.id.et_register_identity_card_no);
		etPhone=(EditText) findViewById(R.id.phone);
		etUserPwd=(EditText) findViewById(R.id.et_register_user_pwd);
		etUserPwdAgain=(EditText) findViewById(R.id.et_register_user_pwd_again);
		
		findViewById(R.id.btn_register_confirm).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					register();
				}
		});
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void register(){
		String realName=etRealName.getText().toString().trim();
		if(realName==null||(realName!=null&&realName.equals(""))){
			Toast.makeText(this, "请输入用户姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		// Pattern.matches needs the whole name to match, so every character must lie in the CJK
		// ideograph ranges U+4E00–U+9FA5 or U+F900–U+FA2D, and at least one is required; a name
		// with any digit, space or Latin letter fails.
		String regEx = "[\\u4e00-\\u9FA5\\uF900-\\uFA2D]+";  
		boolean b=Pattern.matches(regEx, realName);
		if(!b){
			Toast.makeText(this, "用户姓名必须全为中文", Toast.LENGTH_SHORT).show();
			return;
		}
		// Length is counted in chars after trimming, so up to ten ideographs are accepted and an
		// eleventh is rejected.
		if(realName.length()>10){
			Toast.makeText(this, "用户名最多10位", Toast.LENGTH_SHORT).show();
			return;
		}
		String identityCardNo=etIdentityCardNo.getText().toString().trim();
		if(identityCardNo==null||(identityCardNo!=null&&identityCardNo.equals(""))){
			Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The validator's return value is used as an error message, and only an empty string lets
		// registration go on; if it throws ParseException the value stays null, which is also not
		// empty, so registration stops at this check.
		String identifyID = null;
		try {
			// Lower-casing means upper- and lower-case letters in the ID are validated alike; the
			// unchanged identityCardNo is what gets sent.
			identifyID = Checkingroutine.IDCard.IDCardValidate(identityCardNo.toLowerCase());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if(!"".equals(identifyID)){
			Toast.makeText(this, identifyID, Toast.LENGTH_SHORT).show();
			return;
		}
		// The phone number gets no check and may be empty; it travels as the fourteenth task
		// argument.
		String phone=etPhone.getText().toString().trim();
		
		String userPasswd=etUserPwd.getText().toString().trim();
		if(userPasswd==null||(userPasswd!=null&&userPasswd.equals(""))){
			Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
			return;
		}
		// This runs on the trimmed text and allows only letters A–Z, a–z and digits, at least six:
		// "abc123" passes, "abc12" (five) and "abc12!" fail.
		if(!userPasswd.matches("^[0-9A-Za-z]{6,}$")){
			Toast.makeText(this, "登陆密码必须只能是字母、数字或其组合，至少6位。", Toast.LENGTH_SHORT).show();
			return;
		}
		String userPasswdAgain=etUserPwdAgain.getText().toString().trim();
		// The confirmation is trimmed too, so it still matches when only surrounding spaces
		// differ.
		if(!userPasswd.equals(userPasswdAgain)){
			Toast.makeText(this, "登录密码二次输入不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent=getIntent();
		// Read from the launching intent without a check; it is sent as the USRMP field.
		String userName=intent.getStringExtra("userName");
		String paypwd="";//支付密码
		String idTypeCode="0";//证件类型
		String email="";//邮箱
		String version=getVersion()+"";//版本
		
		AppContext appContext=(AppContext)getApplication();
		String latitude=appContext.getLatitude();//纬度
		String longitude=appContext.getLongitude();//经度
		String province=appContext.getProvince();//省
		String city=appContext.getCity();//市
		String district=appContext.getDistrict();//区
		String adress=appContext.getAddress();//地址
		
		RegisterTask task=new RegisterTask();
		// doInBackground reads these by index, so the argument order is part of its contract;
		// inserting or swapping one shifts every later field.
		task.execute(userName,userPasswd,paypwd,realName,idTypeCode,identityCardNo,email,version,latitude
				,longitude,province,city,district,phone,adress);
	}
	/**
	 * Runs the registration request: a blocking progress dialog first, the network call on a
	 * background thread, then result handling back on the UI thread.
	 */
	class RegisterTask extends AsyncTask<String, Integer, HashMap<String, Object>>{
		private ShowDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog=new ShowDialog(RegisterActivity.this);
			// Not cancelable, so the user cannot dismiss it and submit again while the request is
			// running.
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map=new HashMap<String, Object>();
			// Indexes follow the execute() call in register(): for example 0 is the user name, 5
			// the ID number, 13 the phone number and 14 the address.
			map.put("USRMP",params[0]);
			map.put("USRPWD",params[1]);
			map.put("PAYPWD",params[2]);//支付密码
			map.put("USERNAME",params[3]);
			map.put("IDTYPECOD",params[4]);
			map.put("USERNO",params[5]);
			map.put("EMAIL",params[6]);
			map.put("VERSION",params[7]);
			map.put("LATITUDE",params[8]);
			map.put("LONGITUDE",params[9]);
			map.put("PROVINCE",params[10]);
			map.put("CITY",params[11]);
			map.put("DISTRICT",params[12]);
			map.put("RECOMMENDUSRMP",params[13]);
			map.put("FULLADDRESS",params[14]);
			return NetCommunicate.getMap(URLUtil.getURL(RegisterActivity.this,"800002"),map,null);
		}
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			dialog.cancel();
			// A null result means no usable reply and is shown as a network error; RSPCOD "000000"
			// is success, and any other code shows the returned RSPMSG.
			if(result!=null){
				if("000000".equals(result.get("RSPCOD"))){
					showRegisterSuccess(result.get("RSPMSG").toString());
				}else{
					Toast.makeText(RegisterActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(RegisterActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
		
	}
	/**
	 * Back and outside touches cannot close this dialog, so its button is the only way out; it
	 * closes the dialog, calls comeBackToMenu() and then finishes this screen.
	 */
	private void showRegisterSuccess(String msg){
		AlertDialog.Builder builder=new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(msg);
		builder.setIcon(R.drawable.msp_success);
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				comeBackToMenu();
				finish();
			}
		});
		AlertDialog dialog=builder.create();
		dialog.show();
	}
	private void gotoLogin(){
		Intent it = new Intent(this, MenuActivity.class);
		startActivity(it);
	}
}
