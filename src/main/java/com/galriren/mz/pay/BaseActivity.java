/*
 * Base for the app's screens: each one registers with the AppManager singleton when created and is
 * handed to finishActivity when destroyed, and subclasses inherit helpers for re-login, going back
 * to the first screen, the app version and the stored gesture password. usermp is read once in
 * onCreate from the "config" preferences and is later used by checkLogin, through checkPwd, to
 * choose between LockActivity and LoginActivity.
 */
package com.galriren.mz.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galriren.mz.pay.lock.LockActivity;
import com.galriren.mz.pay.lock.LocusPassWordView;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.utils.AppManager;

/**
 * 
 * 类似于Framework，为了防止Activity不Finish所有打开的Activity造成过多占用内存。 使Activity继承该类即可.
 * 
 */
public class BaseActivity extends Activity {
	private String usermp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Empty when no user name has been saved in the "config" file.
		usermp =getSharedPreferences("config", Context.MODE_PRIVATE).getString("username","");
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManager().finishActivity(this);
		super.onDestroy();
	}

	public String getUserMp() {
		// getPreferences reads this activity's own preference file, not the "config" file read in
		// onCreate.
		String user = getPreferences(Context.MODE_PRIVATE).getString("username", "");
		return user;
	}
	/**
	 * The dialog cannot be cancelled, so the user must confirm, which first clears the mobile
	 * number held in AppContext.
	 */
	public void checkLogin(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("提示信息");
		builder.setMessage("超过有效时间未操作，请重新登录");
		builder.setIcon(R.drawable.msp_failed);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						((AppContext) getApplicationContext())
								.setUserMobileNumber("");
						// A stored gesture password for this user leads to the lock screen with
						// "relogin" set; otherwise the user goes to the full login screen.
						if (checkPwd(usermp)) {
							Intent it = new Intent(BaseActivity.this,
									LockActivity.class);
							it.putExtra("relogin", true);
							startActivity(it);

						} else {
							Intent it = new Intent(BaseActivity.this,
									LoginActivity.class);
							startActivity(it);
						}
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
	public void comeBackToMenu(){
		AppManager appManage = AppManager.getAppManager();  
        appManage.finishActivityExceptFirst();
	}
	
	public int getVersion() {  
        int versionCode = 0;  
        try {  
            // ---get the package info---  
            PackageManager pm = getPackageManager();  
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);  
            versionCode = pi.versionCode;  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        // Stays 0 when the package lookup throws.
        return versionCode;
    }
	
	public String getShareUsrmp(){
		return usermp;
	}
	
	/**
	 * 清除己保存的手势密码
	 */
	public void clearPwd() {
		SharedPreferences settings = getSharedPreferences(
				LocusPassWordView.class.getName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Writing "" instead of removing the key is enough, because checkPwd treats "" as no
		// password.
		editor.putString("password", "");
		editor.commit();
	}

	/**
	 * 判断该用户是否己经设置了手势密码
	 */
	public boolean checkPwd(String usermp) {
		SharedPreferences settings = getSharedPreferences(
				LocusPassWordView.class.getName(),
				Context.MODE_PRIVATE);
		String result = settings.getString("password", "");
		// True only when the stored value is non-empty and starts with usermp. For example, with
		// usermp "abc" a stored "abc123" counts, and with usermp "" any non-empty stored value
		// counts.
		if (!"".equals(result)&&result.startsWith(usermp)) {
			return true;
		}
		return false;
	}
}
