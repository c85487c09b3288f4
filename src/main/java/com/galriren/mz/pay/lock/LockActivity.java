/*
 * Works in two modes, chosen in onCreate from the "setLock" extra, and both use one
 * SharedPreferences entry, "password", whose value is the mobile number followed by the drawn
 * pattern. Setting mode keeps a pattern of at least MIN_LENGTH points in newPassword until save
 * writes it. Unlock mode rebuilds the same string from getShareUsrmp and compares it. On a match,
 * the relogin path either calls 800011 or sends the user to LoginActivity, and the normal path
 * copies the saved user into AppContext.
 */
package com.galriren.mz.pay.lock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.LoginActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.tools.HttpChannel;
import com.galriren.mz.pay.tools.HttpRequest;
import com.galriren.mz.pay.tools.ResponseCallback;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 手势密码。默认是解锁：画对了就用 "config" 里保存的用户恢复登录状态；
 * 会话超时进来的（extra "relogin"）用记住的密码重新登录（800011），没记住密码就去登录页。
 * 带 extra "setLock"=true 时是设置手势（密码管理进入）：画好后保存或重画。
 */
public class LockActivity extends BaseActivity implements View.OnClickListener {

	private LocusPassWordView lockView;
	/**
	 * Put in front of the pattern so that a stored gesture only matches for the same number. For
	 * example, "13800000000" with pattern "0125" is stored as "138000000000125".
	 */
	private String usermp;
	/** 设置手势时画好的密码串，"" 表示还没画 */
	private String newPassword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("setLock", false)) {
			setContentView(R.layout.set_lock_activity);
			usermp = ((AppContext) getApplicationContext()).getUserMobileNumber();
			if (usermp == null || "".equals(usermp)) {
				Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			findViewById(R.id.reset).setOnClickListener(this);
			findViewById(R.id.save).setOnClickListener(this);
			lockView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
			lockView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
				@Override
				public void onComplete(String password) {
					// A short pattern is shown as an error and newPassword is cleared, so save
					// refuses until a long enough one is drawn.
					if (password.length() < LocusPassWordView.MIN_LENGTH) {
						lockView.markError();
						newPassword = "";
						Toast.makeText(LockActivity.this, "至少连接4个点", Toast.LENGTH_SHORT).show();
					} else {
						newPassword = password;
					}
				}
			});
		} else {
			setContentView(R.layout.lock_activity);
			usermp = getShareUsrmp();
			((TextView) findViewById(R.id.lock_name)).setText(StringUtils.hideString(usermp, 3, 4));
			findViewById(R.id.forget_pwd).setOnClickListener(this);
			findViewById(R.id.switch_user).setOnClickListener(this);
			lockView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
			lockView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
				@Override
				public void onComplete(String password) {
					unlock(password);
				}
			});
		}
	}

	private SharedPreferences lockPrefs() {
		// Setting mode writes this file and unlock mode reads it.
		return getSharedPreferences(LocusPassWordView.class.getName(), Context.MODE_PRIVATE);
	}

	private void unlock(String password) {
		String saved = lockPrefs().getString("password", "");
		// An empty number never unlocks, even when the drawn pattern alone equals the stored
		// string.
		if (!"".equals(usermp) && saved.equals(usermp + password)) {
			if (getIntent().getBooleanExtra("relogin", false)) {
				// The session timed out: log in again with the password LoginActivity remembered.
				String pwd = getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).getString("password", "");
				// With no remembered password, the user goes to the login page instead of sending
				// an empty one.
				if ("".equals(pwd)) {
					toLogin();
				} else {
					relogin(usermp, pwd);
				}
				return;
			}
			restore();
		} else {
			lockView.markError();
			Toast.makeText(this, "手势密码错误，请重新绘制", Toast.LENGTH_SHORT).show();
		}
	}

	/** Restores the app's login state from the user kept in "config". */
	private void restore() {
		SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
		AppContext app = (AppContext) getApplicationContext();
		// Missing keys fall back to "", which is then set in AppContext unchecked.
		app.setUserMobileNumber(config.getString("username", ""));
		app.setCustName(config.getString("custName", ""));
		app.setPinKey(config.getString("pinkey", ""));
		finish();
	}

	private void toLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	/** 800011 as LoginActivity sends it; on success the app's login state is restored. */
	private void relogin(String userName, String pwd) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", userName);
		map.put("USRPWD", pwd);
		map.put("VERSION", getVersion() + "");
		new HttpChannel(1).request(new HttpRequest(URLUtil.getURL(this, "800011"), map, new ResponseCallback() {
			@Override
			public void onSuccess(Map<String, Object> response, int netStatus) {
				// Any code other than "000000" shows the server message and sends the user to
				// LoginActivity.
				if (!"000000".equals(response.get("RSPCOD"))) {
					Toast.makeText(LockActivity.this, response.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
					toLogin();
					return;
				}
				// Only custName and pinkey are refreshed, and username keeps its stored value.
				// They are written before restore() so that it reads the new values.
				getSharedPreferences("config", Context.MODE_PRIVATE).edit()
						.putString("custName", StringUtils.object2String(response.get("CUST_NAME")))
						.putString("pinkey", StringUtils.object2String(response.get("PINKEY"))).commit();
				restore();
			}

			@Override
			public void onFailure(int netStatus) {
				// Nothing else changes: the screen stays open and the login state is not restored.
				Toast.makeText(LockActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.reset) {
			// Clears both the kept pattern and the drawing, so save refuses until a new pattern is
			// drawn.
			newPassword = "";
			lockView.clearPassword();
		} else if (id == R.id.save) {
			if ("".equals(newPassword)) {
				Toast.makeText(this, "请先绘制手势密码", Toast.LENGTH_SHORT).show();
				return;
			}
			SharedPreferences.Editor editor = lockPrefs().edit();
			// Written in the same number-plus-pattern form that unlock compares against, replacing
			// any earlier gesture.
			editor.putString("password", usermp + newPassword);
			editor.commit();
			Toast.makeText(this, "手势密码设置成功", Toast.LENGTH_SHORT).show();
			finish();
		} else if (id == R.id.forget_pwd || id == R.id.switch_user) {
			// Both buttons take the same path: clearPwd, then the login page, and this screen
			// closes.
			clearPwd();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}
}
