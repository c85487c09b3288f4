/*
 * Serves as the entry screen for password settings. The three password buttons open other
 * activities with the mobile number as userName, and the hand_lock row toggles the gesture lock.
 * The lock state comes from hasLock and is redrawn by showLockStatus in onResume, so returning
 * from LockActivity shows the new state.
 */
package com.galriren.mz.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galriren.mz.pay.lock.LockActivity;
import com.galriren.mz.pay.net.AppContext;

/**
 * 密码管理：修改登录密码、修改支付密码、找回支付密码，手势密码的开关与重设。
 */
public class PwdManageActivity extends BaseActivity implements View.OnClickListener {

	private String userName;
	private TextView tvStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd_manage);
		userName = ((AppContext) getApplicationContext()).getUserMobileNumber();
		((TextView) findViewById(R.id.title)).setText("密码管理");
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.btn_pwd_manage_revise_login_pwd).setOnClickListener(this);
		findViewById(R.id.btn_pwd_manage_revise_pay_pwd).setOnClickListener(this);
		findViewById(R.id.btn_pwd_manage_find_pay_pwd).setOnClickListener(this);
		findViewById(R.id.hand_lock).setOnClickListener(this);
		findViewById(R.id.reset_hand_lock).setOnClickListener(this);
		tvStatus = (TextView) findViewById(R.id.status);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 设置手势的界面关闭后回到这里，刷新开关状态
		showLockStatus();
	}

	private void showLockStatus() {
		// The reset entry is visible only while a lock is set.
		boolean on = hasLock();
		tvStatus.setText(on ? "已开启" : "未开启");
		findViewById(R.id.reset_hand_lock).setVisibility(on ? View.VISIBLE : View.GONE);
	}

	private boolean hasLock() {
		// An empty or missing mobile number counts as no lock, and checkPwd is not called.
		return userName != null && !"".equals(userName) && checkPwd(userName);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		} else if (id == R.id.btn_pwd_manage_revise_login_pwd) {
			Intent it = new Intent(this, ReviseLoginPwdActivity.class);
			it.putExtra("userName", userName);
			startActivity(it);
		} else if (id == R.id.btn_pwd_manage_revise_pay_pwd) {
			Intent it = new Intent(this, RevisePayPwdActivity.class);
			it.putExtra("userName", userName);
			startActivity(it);
		} else if (id == R.id.btn_pwd_manage_find_pay_pwd) {
			// 先用短信验证码确认手机，再重设支付密码
			Intent it = new Intent(this, PwdVerifyActivity.class);
			// verifyType 2 makes PwdVerifyActivity lock the phone field and continue to
			// FindPayPwdActivity.
			it.putExtra("verifyType", 2);
			it.putExtra("userName", userName);
			startActivity(it);
		} else if (id == R.id.hand_lock) {
			// Turning the lock off happens here through clearPwd, so the status is redrawn
			// immediately. Turning it on opens LockActivity, and the status catches up in
			// onResume.
			if (hasLock()) {
				clearPwd();
				showLockStatus();
			} else {
				setLock();
			}
		} else if (id == R.id.reset_hand_lock) {
			setLock();
		}
	}

	private void setLock() {
		Intent it = new Intent(this, LockActivity.class);
		it.putExtra("setLock", true);
		startActivity(it);
	}
}
