/*
 * Account menu screen: each row opens its matching screen, and logout asks for confirmation before
 * clearing the stored session fields and returning to login. All clicks go through one onClick
 * switch on the view id.
 */
package com.galriren.mz.pay.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galriren.mz.pay.AboutMessageActivity;
import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.LoginActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.UserInfoActivity;
import com.galriren.mz.pay.net.AppContext;

/**
 * 账户管理: links to the user's details, the notices and the version page, and switches account.
 */
public class AccountManagementActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_management);
		// am_tv_back only finishes, returning to whichever screen opened this one.
		findViewById(R.id.am_tv_back).setOnClickListener(this);
		findViewById(R.id.my_details).setOnClickListener(this);
		findViewById(R.id.notice_ann).setOnClickListener(this);
		findViewById(R.id.version_info_new).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.am_tv_back:
			finish();
			break;
		case R.id.my_details:
			startActivity(new Intent(this, UserInfoActivity.class));
			break;
		case R.id.notice_ann:
			startActivity(new Intent(this, AboutMessageActivity.class));
			break;
		case R.id.version_info_new:
			// AboutActivity runs the version check (800190) and leads on to the version details.
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.logout:
			switchingAccount();
			break;
		}
	}

	/**
	 * Like MenuActivity.switchingAccount: clears the session and opens the login screen.
	 */
	private void switchingAccount() {
		// Nothing is cleared unless 确定 is pressed; 取消 only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定要切换账号吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				((AppContext) getApplicationContext()).setCustName(null);
				((AppContext) getApplicationContext()).setPinKey(null);
				((AppContext) getApplicationContext()).setUserMobileNumber(null);
				// Customer name, PIN key and mobile are nulled in AppContext first, so the login
				// screen starts with none of them stored.
				startActivity(new Intent(AccountManagementActivity.this, LoginActivity.class));
				// finish removes only this screen from the back stack and leaves other open
				// screens as they are.
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
}
