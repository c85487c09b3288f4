/*
 * Signs a user in by mobile number and password. On success it stores the session details and
 * closes the screen. At start-up it restores the last logged-in number from the "config"
 * preferences. If the remember toggle was on, it also restores the saved password from this
 * activity's own preferences. login checks the fields and gathers version and location from
 * AppContext. asyLogin then posts them through an HttpChannel while a progress dialog shows, and
 * every callback path cancels that dialog.
 */
package com.galriren.mz.pay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.tools.HttpChannel;
import com.galriren.mz.pay.tools.HttpRequest;
import com.galriren.mz.pay.tools.ResponseCallback;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private HttpChannel channel;
	private EditText etUserMp;
	private EditText etUserPwd;
	private Button btnLogin;
	private TextView tvRegister;
	private TextView tvfindPwd;
	private String userMp;
	private String userPwd;
	private ToggleButton tbRememberUserName;
	private ProgressDialog dialog;
	private int status;
	private Dialog singledialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_ddf);
		channel = new HttpChannel(3);
		dialog = new ProgressDialog(this, 5);
		// Touching outside the progress dialog does not close it. The login callbacks cancel it.
		dialog.setCanceledOnTouchOutside(false);
		initView();
	}

	private void initView() {
		String username = ((AppContext) getApplication()).getUserMobileNumber();
		// Entering this screen resets any stored mobile number in AppContext to an empty string. A
		// successful login sets it again.
		if (username != null) {
			((AppContext) getApplication()).setUserMobileNumber("");
		}
		etUserMp = (EditText) findViewById(R.id.et_login_user_name);
		etUserPwd = (EditText) findViewById(R.id.et_login_user_pwd);
		findViewById(R.id.iv_logo).setOnClickListener(this);
		btnLogin = (Button) findViewById(R.id.btn_login_login);
		tvRegister = (TextView) findViewById(R.id.btn_login_register);
		tvfindPwd = (TextView) findViewById(R.id.tv_login_to_find_pwd);
		tbRememberUserName = (ToggleButton) findViewById(R.id.tb_login_remember_user_name);
		// This call must come after etUserPwd is assigned, because isRememberName writes the saved
		// password into that field.
		tbRememberUserName.setChecked(isRememberName());
		tbRememberUserName.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		tvRegister.setOnClickListener(this);
		tvfindPwd.setOnClickListener(this);
		// The "config" file is reached by name from any part of the app. The getPreferences file
		// used for the password belongs to this activity only. The number is restored from
		// "config".
		SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		String user = sp.getString("username", "");
		etUserMp.setText(user);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_login_login) {
			login();
		}
		if (id == R.id.btn_login_register) {
			gotoRegister();
		}
		if (id == R.id.tv_login_to_find_pwd) {
			toFindPwd();
		}
		// The ToggleButton flips its own checked state. This branch only plays login_anim on the
		// label next to it.
		if (id == R.id.tb_login_remember_user_name) {
			Animation shake = AnimationUtils.loadAnimation(this,R.anim.login_anim);
		    findViewById(R.id.l_tv_remember_user).startAnimation(shake);
		}
	}

	/**
	 * Returns true only when the remember flag is set and a non-empty password was saved. In that
	 * case it also fills the password field. If the flag is on but the saved password is "", it
	 * returns false.
	 */
	private boolean isRememberName() {
		boolean state = false;
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (!sp.getBoolean("isRememberPassword", false)) {
		} else {
			String password = sp.getString("password", "");
			if (!"".equals(password)) {
				etUserPwd.setText(password);
				state = true;
			}
		}
		return state;
	}

	/**
	 * Runs only after a successful login. When the toggle is off, it overwrites the saved password
	 * with "" and stores the flag as false, so the next start leaves the toggle unchecked.
	 */
	private void saveUserName() {
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		if (tbRememberUserName.isChecked()) {
			et.putString("password", etUserPwd.getText().toString());
		} else {
			et.putString("password", "");
		}
		et.putBoolean("isRememberPassword", tbRememberUserName.isChecked());
		et.commit();
	}

	private void login() {
		String userName = etUserMp.getText().toString();
		if (userName == null || (userName != null && userName.equals(""))) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();

		} else {
			String userPwd = etUserPwd.getText().toString();
			if (userPwd == null || (userPwd != null && userPwd.equals(""))) {
				Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
			} else {
				// Only a minimum length is checked here. "abcd" (four characters) is rejected and
				// "abcde" passes.
				if (userPwd.length() < 5) {
					Toast.makeText(this, "密码长度应为5-15位", Toast.LENGTH_SHORT)
							.show();
				} else {

					// Appending "" turns the value from getVersion into the String sent as
					// VERSION.
					String version = getVersion() + "";
					// The location values are read from AppContext and passed on as they are.
					AppContext appContext = (AppContext) getApplication();
					String latitude = appContext.getLatitude();
					String longitude = appContext.getLongitude();
					String province = appContext.getProvince();
					String city = appContext.getCity();
					String district = appContext.getDistrict();
					asyLogin(userName, userPwd, version, latitude, longitude,
							province, city, district);
				}
			}
		}

	}

	private void gotoRegister() {
		String userMobile = etUserMp.getText().toString();
		String pwd = etUserPwd.getText().toString();
		Intent it = new Intent(LoginActivity.this, MobileVerifyActivity.class);
		startActivity(it);
	}

	private void toFindPwd() {
		Intent it = new Intent(LoginActivity.this, PwdVerifyActivity.class);
		it.putExtra("verifyType", 1);
		startActivity(it);
	}

	private void asyLogin(String userName, String userPwd, String version,
			String latitude, String longitude, String province, String city,
			String district) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", userName);
		map.put("USRPWD", userPwd);
		map.put("VERSION", version);
		map.put("LATITUDE", latitude);
		map.put("LONGITUDE", longitude);
		map.put("PROVINCE", province);
		map.put("CITY", city);
		map.put("DISTRICT", district);
		// Each branch of the callback and onFailure cancels the progress dialog that is shown
		// after this request is built.
		HttpRequest request = new HttpRequest(URLUtil.getURL(this,
				"800011"), map, new ResponseCallback() {

			@Override
			public void onSuccess(Map<String, Object> response,
					int netStatus) {
				// saveUserName runs first, while the password field still holds the typed text.
				// The field may be cleared a few lines further down.
				if ("000000".equals(response.get("RSPCOD"))) {
					saveUserName();
					((AppContext) getApplicationContext())
							.setUserMobileNumber(etUserMp.getText() + "");
					String custName = StringUtils.object2String(response.get("CUST_NAME"));
					((AppContext) getApplicationContext()).setCustName(custName);
					((AppContext) getApplicationContext())
							.setPinKey(StringUtils.object2String(response.get("PINKEY")));
					// The number, customer name and PINKEY are also written to "config". initView
					// reads the "username" entry back on the next start.
					SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("username", etUserMp.getText() + "");
					et.putString("custName", custName);
					et.putString("pinkey", StringUtils.object2String(response.get("PINKEY")));
					et.commit();
					// If the user did not choose to remember, the typed password is removed from
					// the field. This matches the "" that saveUserName just stored.
					if (!tbRememberUserName.isChecked()) {
						etUserPwd.setText("");
					}
					dialog.cancel();
					finish();
				} else {
					Toast.makeText(LoginActivity.this,
							response.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
					dialog.cancel();
				}
			
			}
			
			@Override
			public void onFailure(int netStatus) {
				Toast.makeText(LoginActivity.this,
						"网络异常", Toast.LENGTH_SHORT)
						.show();
				dialog.cancel();
			}
		});
		// The dialog is shown before the request goes to the channel, so it is already visible
		// when any callback cancels it.
		dialog.setMessage("正在登录...");
		dialog.show();
		channel.request(request);
	}

}
