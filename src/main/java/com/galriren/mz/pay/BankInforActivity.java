/*
 * Collects the settlement card details and either forwards them for photo upload or submits them
 * directly. Bank, province and city are chosen from server lists through PickTask and showPicker,
 * which store the chosen codes in bankId, provinceId and cityId; an empty string in any of these
 * means nothing has been chosen yet. next() validates all fields and packs them into one map.
 * Depending on extra message, it hands that map to RealNameAuthenticationActivity or to
 * SubmitTask, with the service code chosen from message.
 */
package com.galriren.mz.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 结算卡信息。extra message：
 * uploadAll（首次实名认证）→ 填好后到 RealNameAuthenticationActivity 拍照，一起提交 800225；
 * uploadBankInfo（认证时银行卡信息不通过）→ 只重新提交银行卡信息 800225；
 * 没有 message、type=changeBank（结算卡查询里修改）→ 800023 更换结算卡。
 * 开户行从 800244 选，省、市从 800242 选。
 */
public class BankInforActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Each PICK_ value is both the argument given to PickTask and the kind showPicker uses to
	 * choose its id and name keys.
	 */
	private static final int PICK_BANK = 0;
	private static final int PICK_PROVINCE = 1;
	private static final int PICK_CITY = 2;

	private String message;
	private String userMp;
	private EditText etHolderName, etBranch, etBankNum, etBankNumAgain, etPhone;
	private Button btnBankName, btnProvince, btnCity;
	/**
	 * These start empty; next() treats an empty id as not chosen, and the city button refuses to
	 * open until provinceId is set.
	 */
	private String bankId = "", provinceId = "", cityId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_info);
		userMp = ((AppContext) getApplicationContext()).getUserMobileNumber();
		Intent intent = getIntent();
		message = intent.getStringExtra("message");
		TextView title = (TextView) findViewById(R.id.bi_tv_title);
		// The title follows the same extras as next(): uploadAll first, then type changeBank only
		// when no message was given.
		if ("uploadAll".equals(message)) {
			title.setText("实名认证");
		} else if ("changeBank".equals(intent.getStringExtra("type")) && message == null) {
			title.setText("修改结算卡");
		} else {
			title.setText("结算卡信息");
		}
		findViewById(R.id.bi_tv_back).setOnClickListener(this);
		etHolderName = (EditText) findViewById(R.id.et_holder_name);
		btnBankName = (Button) findViewById(R.id.btn_bank_info_write_bank_name);
		btnProvince = (Button) findViewById(R.id.btn_bank_info_write_bank_province);
		btnCity = (Button) findViewById(R.id.btn_bank_info_write_bank_city);
		etBranch = (EditText) findViewById(R.id.et_bank_info_write_bank_branch);
		etBankNum = (EditText) findViewById(R.id.et_bank_info_write_bank_num);
		etBankNumAgain = (EditText) findViewById(R.id.et_bank_info_write_bank_num_again);
		etPhone = (EditText) findViewById(R.id.et_bank_info_phone);
		btnBankName.setOnClickListener(this);
		btnProvince.setOnClickListener(this);
		btnCity.setOnClickListener(this);
		findViewById(R.id.btn_bank_info_write_next_step).setOnClickListener(this);

		// 结算卡修改时带着原来的卡信息进来
		String realName = intent.getStringExtra("REALNAME");
		// A known real name is filled in and the field is disabled, so the holder name cannot be
		// changed here.
		if (realName != null && !"".equals(realName)) {
			etHolderName.setText(realName);
			etHolderName.setEnabled(false);
		}
		// The presence of bankNum decides whether the whole old card is restored, ids included, so
		// next() accepts it without picking again. etBankNumAgain is not filled, so the number
		// must still be typed a second time to pass the match check.
		if (intent.getStringExtra("bankNum") != null) {
			btnBankName.setText(intent.getStringExtra("bankName"));
			bankId = StringUtils.object2String(intent.getStringExtra("bankId"));
			btnProvince.setText(intent.getStringExtra("provinceName"));
			provinceId = StringUtils.object2String(intent.getStringExtra("provinceId"));
			btnCity.setText(intent.getStringExtra("cityName"));
			cityId = StringUtils.object2String(intent.getStringExtra("cityId"));
			etBranch.setText(intent.getStringExtra("bankBranch"));
			etBankNum.setText(intent.getStringExtra("bankNum"));
			etPhone.setText(intent.getStringExtra("RESERVED_PHONE"));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bi_tv_back) {
			finish();
		} else if (id == R.id.btn_bank_info_write_bank_name) {
			new PickTask().execute(PICK_BANK);
		} else if (id == R.id.btn_bank_info_write_bank_province) {
			new PickTask().execute(PICK_PROVINCE);
		} else if (id == R.id.btn_bank_info_write_bank_city) {
			// The city list is requested per province, so without a province there is nothing to
			// ask for.
			if ("".equals(provinceId)) {
				Toast.makeText(this, "请先选择开户省份", Toast.LENGTH_SHORT).show();
			} else {
				new PickTask().execute(PICK_CITY);
			}
		} else if (id == R.id.btn_bank_info_write_next_step) {
			next();
		}
	}

	private void next() {
		String holder = etHolderName.getText().toString().trim();
		String branch = etBranch.getText().toString().trim();
		String bankNum = etBankNum.getText().toString().trim();
		String phone = etPhone.getText().toString().trim();
		// Checks run in order and stop at the first failure, showing one message. The card number
		// must be 12 to 19 digits only, so "1234 5678 9012 3456" with spaces fails. The phone must
		// be 11 digits starting with 1, so a 10-digit number or one starting with 2 fails.
		if ("".equals(holder)) {
			Toast.makeText(this, "请输入持卡人姓名", Toast.LENGTH_SHORT).show();
		} else if ("".equals(bankId)) {
			Toast.makeText(this, "请选择开户银行", Toast.LENGTH_SHORT).show();
		} else if ("".equals(provinceId) || "".equals(cityId)) {
			Toast.makeText(this, "请选择开户省市", Toast.LENGTH_SHORT).show();
		} else if ("".equals(branch)) {
			Toast.makeText(this, "请输入开户支行", Toast.LENGTH_SHORT).show();
		} else if (!bankNum.matches("^\\d{12,19}$")) {
			Toast.makeText(this, "请输入正确的银行卡号", Toast.LENGTH_SHORT).show();
		} else if (!bankNum.equals(etBankNumAgain.getText().toString().trim())) {
			Toast.makeText(this, "两次输入的卡号不一致", Toast.LENGTH_SHORT).show();
		} else if (!phone.matches("^1\\d{10}$")) {
			Toast.makeText(this, "请输入正确的银行预留手机号", Toast.LENGTH_SHORT).show();
		} else {
			// The keys here are the request field names; the button texts supply the chosen
			// display names beside their codes.
			HashMap<String, String> bankInfo = new HashMap<String, String>();
			bankInfo.put("ACCOUNT_NAME", holder);
			bankInfo.put("BANKCODE", bankId);
			bankInfo.put("BANKNAME", btnBankName.getText().toString());
			bankInfo.put("PROVINCEID", provinceId);
			bankInfo.put("PROVINCE", btnProvince.getText().toString());
			bankInfo.put("CITYID", cityId);
			bankInfo.put("CITY", btnCity.getText().toString());
			bankInfo.put("BRANCHNAME", branch);
			bankInfo.put("BANKCARDNO", bankNum);
			bankInfo.put("RESERVED_PHONE", phone);
			// A HashMap is Serializable, so the whole map travels as one extra, and
			// RealNameAuthenticationActivity merges it into its 800225 request.
			if ("uploadAll".equals(message)) {
				Intent it = new Intent(this, RealNameAuthenticationActivity.class);
				it.putExtra("message", message);
				it.putExtra("bankInfo", bankInfo);
				startActivity(it);
			} else {
				// 只提交银行卡：认证补交用 800225，修改结算卡用 800023
				new SubmitTask("uploadBankInfo".equals(message) ? "800225" : "800023").execute(bankInfo);
			}
		}
	}

	/**
	 * 选择开户行、省或市。GRP 为一行时是 Map，多行时是 List。
	 */
	class PickTask extends ReplyTask<Integer> {
		/**
		 * Set in doInBackground and read later in onOk; AsyncTask runs the main-thread completion
		 * only after doInBackground returns, so the value is the kind of this task.
		 */
		private int kind;

		PickTask() {
			super(BankInforActivity.this);
		}

		@Override
		protected Map<String, Object> doInBackground(Integer... params) {
			kind = params[0];
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", userMp);
			// Banks come from 800244; provinces and cities share 800242, and only the city request
			// adds PROVINCEID.
			if (kind == PICK_BANK) {
				return NetCommunicate.getData(URLUtil.getURL(BankInforActivity.this, "800244"), map);
			}
			if (kind == PICK_CITY) {
				map.put("PROVINCEID", provinceId);
			}
			return NetCommunicate.getData(URLUtil.getURL(BankInforActivity.this, "800242"), map);
		}

		@Override
		protected void onOk(Map<String, Object> result) {
			showPicker(kind, rows(result.get("GRP")));
		}
	}

	private void showPicker(final int kind, final List<Map<String, Object>> rows) {
		// For example, PICK_CITY selects CITYID and CITY, so the dialog lists each row's CITY and
		// a click stores that row's CITYID.
		final String idKey = kind == PICK_BANK ? "BANKCODE" : kind == PICK_PROVINCE ? "PROVINCEID" : "CITYID";
		final String nameKey = kind == PICK_BANK ? "BANKNAME" : kind == PICK_PROVINCE ? "PROVINCE" : "CITY";
		// names[i] comes from row i, so the index which in the click handler points back to the
		// same row.
		String[] names = new String[rows.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = StringUtils.object2String(rows.get(i).get(nameKey));
		}
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String id = StringUtils.object2String(rows.get(which).get(idKey));
						String name = StringUtils.object2String(rows.get(which).get(nameKey));
						if (kind == PICK_BANK) {
							bankId = id;
							btnBankName.setText(name);
						} else if (kind == PICK_PROVINCE) {
							// 换了省份，原来选的城市作废
							if (!id.equals(provinceId)) {
								cityId = "";
								btnCity.setText("");
							}
							// Choosing the same province again leaves cityId untouched, because
							// the clearing above runs only when the id differs.
							provinceId = id;
							btnProvince.setText(name);
						} else {
							cityId = id;
							btnCity.setText(name);
						}
					}
				}).show();
	}

	class SubmitTask extends ReplyTask<HashMap<String, String>> {
		private final String code;

		SubmitTask(String code) {
			super(BankInforActivity.this);
			this.code = code;
		}

		@Override
		protected Map<String, Object> doInBackground(HashMap<String, String>... params) {
			// The string map is copied into an Object-valued map so USRMP can be added without
			// changing the caller's bankInfo.
			HashMap<String, Object> map = new HashMap<String, Object>(params[0]);
			map.put("USRMP", userMp);
			return NetCommunicate.getData(URLUtil.getURL(BankInforActivity.this, code), map);
		}

		@Override
		protected void onOk(Map<String, Object> result) {
			showMsg(result);
		}
	}
}
