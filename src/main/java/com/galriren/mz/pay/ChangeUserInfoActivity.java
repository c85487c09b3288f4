/*
 * Lets the user correct name, ID number and email and resubmit them. onCreate shows the mobile
 * number and starts UserInfoQueryTask, whose onOk prefills the three fields from 800003. commit()
 * checks the edits and starts ChangeTask, which sends them to 800225B in the parameter order of
 * its execute call.
 */
package com.galriren.mz.pay;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.Checkingroutine;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 认证时用户资料不通过：改姓名、身份证号、邮箱后重新提交（800225B）。先用 800003 取出原资料。
 */
public class ChangeUserInfoActivity extends BaseActivity implements View.OnClickListener {

	private String userName;
	private EditText etName, etEmail, etIdNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_user_info);
		// Despite its name, userName holds the mobile number; it is shown on screen and sent as
		// USRMP in both requests.
		userName = ((AppContext) getApplicationContext()).getUserMobileNumber();
		((TextView) findViewById(R.id.cui_tv_user_mp)).setText(userName);
		etName = (EditText) findViewById(R.id.cui_et_user_name);
		etEmail = (EditText) findViewById(R.id.cui_et_user_email);
		etIdNo = (EditText) findViewById(R.id.cui_et_id_no);
		findViewById(R.id.cui_btn_back).setOnClickListener(this);
		findViewById(R.id.cui_btn_commit).setOnClickListener(this);
		new UserInfoQueryTask().execute(userName);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cui_btn_back) {
			finish();
		} else if (id == R.id.cui_btn_commit) {
			commit();
		}
	}

	private void commit() {
		String name = etName.getText().toString().trim();
		String idNo = etIdNo.getText().toString().trim();
		String email = etEmail.getText().toString().trim();
		// Every character must fall in the listed CJK ranges, so an empty name, a space or any
		// Latin letter fails.
		if (!Pattern.matches("[\\u4e00-\\u9FA5\\uF900-\\uFA2D]+", name)) {
			Toast.makeText(this, "姓名必须全为中文", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(idNo)) {
			Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
			return;
		}
		// An empty string from IDCardValidate means the number passed, and any other text is shown
		// as the error. If it throws ParseException, idError stays null, which is not empty, so
		// the submit also stops there.
		String idError = null;
		try {
			idError = Checkingroutine.IDCard.IDCardValidate(idNo);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (!"".equals(idError)) {
			Toast.makeText(this, idError, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!"".equals(email) && !email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$")) {
			Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
			return;
		}
		// The order must match ChangeTask's params: mobile, name, the fixed IDTYPECOD value, ID
		// number, email.
		new ChangeTask().execute(userName, name, "0", idNo, email);
	}

	class UserInfoQueryTask extends ReplyTask<String> {
		UserInfoQueryTask() {
			super(ChangeUserInfoActivity.this);
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			String[] keys = { "USERNAME", "USERNO", "EMAIL" };
			return NetCommunicate.getMap(URLUtil.getURL(ChangeUserInfoActivity.this, "800003"), map, keys);
		}

		@Override
		protected void onOk(Map<String, Object> result) {
			etName.setText(StringUtils.object2String(result.get("USERNAME")));
			etIdNo.setText(StringUtils.object2String(result.get("USERNO")));
			etEmail.setText(StringUtils.object2String(result.get("EMAIL")));
		}
	}

	class ChangeTask extends ReplyTask<String> {
		ChangeTask() {
			super(ChangeUserInfoActivity.this);
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("USERNAME", params[1]);
			map.put("IDTYPECOD", params[2]);
			map.put("USERNO", params[3]);
			map.put("EMAIL", params[4]);
			return NetCommunicate.getMap(URLUtil.getURL(ChangeUserInfoActivity.this, "800225B"), map, null);
		}

		@Override
		protected void onOk(Map<String, Object> result) {
			showMsg(result);
		}
	}
}
