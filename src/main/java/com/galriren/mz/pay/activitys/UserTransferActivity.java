/*
 * Starts a transfer to another user by looking up the payee's mobile number. The number is typed
 * in or filled from a contact picked with request code 1; only a mobile-type number is taken. The
 * next button strips spaces, checks the number is present and 11 characters long, then
 * QueryUserInfo sends the caller's number and the payee's. When RSPCOD is "000000", it builds a
 * UserBean from the returned name and the entered number and opens UserTransferActivity2.
 */
package com.galriren.mz.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.beans.UserBean;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 转账到他人账户主界面 
 */
public class UserTransferActivity extends BaseActivity implements OnClickListener{

	private EditText etMP;
	/**
	 * Set when the next button is pressed, so the bean keeps the number as it was then, even if
	 * the field changes during the request.
	 */
	private String mp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_transfer_activity);
		findViewById(R.id.ut_btn_next_step).setOnClickListener(this);
		findViewById(R.id.ut_tv_contacts).setOnClickListener(this);
		findViewById(R.id.uta_tv_back).setOnClickListener(this);
		findViewById(R.id.uta_tv_record).setOnClickListener(this);
		etMP = (EditText) findViewById(R.id.uta_et_mp);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.ut_btn_next_step) {
			// Spaces anywhere are removed: "138 0000 0000" becomes "13800000000", which passes the
			// length check.
			mp = etMP.getText().toString().trim().replace(" ", "");
			String username = ((AppContext)getApplication()).getUserMobileNumber();
			if(mp == null || "".equals(mp)) {
				Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
				return;
			}
			// Only the length is checked; the characters are not.
			if(mp.length() != 11) {
				Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
				return;
			}
			QueryUserInfo task = new QueryUserInfo();
			task.execute(username,mp);
		}else if(id ==R.id.ut_tv_contacts) {
			Intent it = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(it,1);
		}else if(id == R.id.uta_tv_back) {
			finish();
		}else if(id == R.id.uta_tv_record) {
			Intent intent = new Intent(this,RecordActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so any successful result is read as a contact pick.
		if(resultCode == RESULT_OK) {
			Uri contactData = data.getData();
			Cursor c = managedQuery(contactData,null,null,null,null);
			// Moves to the picked contact's row before its columns are read.
			c.moveToFirst();
			String phoneNum = this.getContactPhone(c);
			phoneNum = phoneNum.trim().replace(" ", "");
			etMP.setText(phoneNum);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//获取客户选择的联系人，方法
	private String getContactPhone(Cursor cursor) {
		int phoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		int phoneNum = cursor.getInt(phoneColumn);
		String phoneResult="";
		// Phone rows are queried only when the contact has a phone number; otherwise "" is
		// returned and the field is cleared.
		if(phoneNum > 0) {
			//获得联系人的ID
			int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			String contactId = cursor.getString(idColumn);
			Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					null, 
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
					null, 
					null);
			if(phones.moveToFirst()) {
				while(phones.isAfterLast() == false) {
					int index = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					int typeindex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
					int phone_type = phones.getInt(typeindex);
					String phoneNumber = phones.getString(index);
					// Only TYPE_MOBILE (2) is kept. Home (1) and work (3) numbers are skipped, and
					// the loop goes on, so the last mobile number wins.
					switch(phone_type) {
					case 1:
						break;
					case 2:
						//手机
						phoneResult = phoneNumber;
						break;
					case 3:
						break;
					}
					phones.moveToNext();
				}
				if(!phones.isClosed()) {
					phones.close();
				}
			}
		}
		return phoneResult;
	}
	
	class QueryUserInfo extends AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(UserTransferActivity.this);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			// USRMP is the caller's own number and USRMPT is the payee's.
			map.put("USRMPT", params[1]);
			return NetCommunicate.getData(URLUtil.getURL(UserTransferActivity.this, "800800"), map);
		}
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if(result != null) {
				if("000000".equals(result.get("RSPCOD"))) {
					// GRP is cast straight to a Map, and USERNAMET is taken from it as the payee
					// name.
					Map<String,Object> map = (Map<String,Object>)result.get("GRP");
					UserBean userbean = new UserBean();
					userbean.setUsername(StringUtils.object2String(map.get("USERNAMET")));
					userbean.setMobilephone(mp);
					Intent intent = new Intent(UserTransferActivity.this,UserTransferActivity2.class);
					intent.putExtra("userBean", userbean);
					startActivity(intent);
				} else if("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(UserTransferActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(UserTransferActivity.this,
						"网络信号差", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
