/*
 * Changes the payment password for the user named by the launching intent's userName extra.
 * submit() validates the current, new and repeated password, then RevisePayPwdTask posts them as
 * request "800007" under the same USRMP, USRPWD and NUSRPWD keys as the login-password screen.
 * Success opens a dialog that leads back to the menu, "099990" goes to checkLogin(), and other
 * codes show the reply's message.
 */
package com.galriren.mz.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;

/**
 * 修改支付密码
 */
public class RevisePayPwdActivity extends BaseActivity{
	private EditText etCurrentPwd;//当前密码
	private EditText etNewPwd;//新密码
	private EditText etNewPwdAgain;//确认新密码
	private String userName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.revise_pay_pwd);
		// Read once and reused by every submit; getExtras() is used directly, so the screen must
		// be started with extras.
		userName=getIntent().getExtras().getString("userName");
		initView();
	}
	private void initView(){
		etCurrentPwd=(EditText)findViewById(R.id.et_revise_pay_pwd_current_pwd);
		etNewPwd=(EditText)findViewById(R.id.et_revise_pay_pwd_new_pwd);
		etNewPwdAgain=(EditText)findViewById(R.id.et_revise_pay_pwd_new_pwd_again);
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_revise_pay_pwd_submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	private void submit(){
		// Not trimmed: the current password only has to be non-empty, while spaces around the new
		// one make it fail the pattern.
		String userPasswd=etCurrentPwd.getText().toString();
		if(userPasswd==null||(userPasswd!=null&&userPasswd.equals(""))){
			Toast.makeText(this, "请输入当前密码", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String newPasswd=etNewPwd.getText().toString();
		if(newPasswd==null||(newPasswd!=null&&newPasswd.equals(""))){
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
			return;
		}
		// Letters and digits only, at least six characters: "123456" passes, "12345" and "12 3456"
		// do not.
		if(!newPasswd.matches("^[0-9A-Za-z]{6,}$")){
			Toast.makeText(this, "密码由数字、字母或其组合而成，至少6位。", Toast.LENGTH_SHORT).show();
			return;
		}
		String newPasswdAgain=etNewPwdAgain.getText().toString();
		if(!newPasswd.equals(newPasswdAgain)){
			Toast.makeText(this, "新支付密码二次输入不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		RevisePayPwdTask task=new RevisePayPwdTask();
		// Order must match doInBackground's indexes: 0 user name, 1 current payment password, 2
		// new payment password.
		task.execute(userName,userPasswd,newPasswd);
	}
	class RevisePayPwdTask extends AsyncTask<String, android.R.integer, HashMap<String, Object>>{
		private ShowDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog=new ShowDialog(RevisePayPwdActivity.this);
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map=new HashMap<String, Object>();
			map.put("USRMP",params[0]);
			map.put("USRPWD", params[1]);
			map.put("NUSRPWD", params[2]);
			return NetCommunicate.getMap(URLUtil.getURL(RevisePayPwdActivity.this,"800007"),map,null);
		}
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			dialog.cancel();
			// With a null result the progress dialog closes and nothing else is shown.
			if(result!=null){
				if("000000".equals(result.get("RSPCOD"))){
					showRevisePwdSuccess(result.get("RSPMSG").toString());
				}else if("099990".equals(result.get("RSPCOD"))){
					checkLogin();
				}else {
					Toast.makeText(RevisePayPwdActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
		
	}
	private void showRevisePwdSuccess(String msg){
		// The dialog's title is the reply's message; since it is not cancelable, only its button
		// closes it, which then calls comeBackToMenu().
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(msg);
		builder.setIcon(R.drawable.msp_success);
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				comeBackToMenu();
			}
		});
		AlertDialog dialog=builder.create();
		dialog.show();
	}
}
