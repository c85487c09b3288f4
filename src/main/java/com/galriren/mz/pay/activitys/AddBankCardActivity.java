/*
 * Collects a bank card from the user and sends it in one request. Bank, province and city come
 * from server lists that PickTask fetches and shows in a picker, and onPicked stores the chosen id
 * and name and labels the button. submit validates the holder, the shared card fields through
 * checkCard and the reserved phone, then builds the request from cardMap; SubmitTask closes the
 * screen on success. setView, checkCard, cardMap and submit are protected, so a subclass can reuse
 * the form with another layout and request.
 */
package com.galriren.mz.pay.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加银行卡: the bank (800244), province (800242) and city (800243) are picked from server lists,
 * the rest is typed; 800123 adds the card. The form and its pickers are shared with
 * BankEditActivity.
 */
public class AddBankCardActivity extends BaseActivity implements View.OnClickListener {

	protected Button btnBank;
	protected Button btnProvince;
	protected Button btnCity;
	protected EditText etBranch;
	protected EditText etBankNum;
	protected EditText etBankNumAgain;
	private EditText etHolder;
	private EditText etPhone;
	protected String usermp;
	protected String bankCode = "";
	protected String bankName = "";
	protected String provinceId = "";
	protected String province = "";
	protected String cityId = "";
	protected String city = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The mobile is read before setView, so usermp is set for any request the screen sends.
		usermp = ((AppContext) getApplicationContext()).getUserMobileNumber();
		setView();
		// setView must assign btnBank, btnProvince and btnCity, or these calls throw. The submit
		// and back buttons are bound inside setView because their ids differ per layout.
		btnBank.setOnClickListener(this);
		btnProvince.setOnClickListener(this);
		btnCity.setOnClickListener(this);
	}

	/**
	 * Sets the layout and binds the form's views.
	 */
	protected void setView() {
		setContentView(R.layout.add_bank_card);
		etHolder = (EditText) findViewById(R.id.et_holder_name);
		etHolder.setText(StringUtils.object2String(((AppContext) getApplicationContext()).getCustName()));
		btnBank = (Button) findViewById(R.id.btn_bank_info_write_bank_name);
		btnProvince = (Button) findViewById(R.id.btn_bank_info_write_bank_province);
		btnCity = (Button) findViewById(R.id.btn_bank_info_write_bank_city);
		etBranch = (EditText) findViewById(R.id.et_bank_info_write_bank_branch);
		etBankNum = (EditText) findViewById(R.id.et_bank_info_write_bank_num);
		etBankNumAgain = (EditText) findViewById(R.id.et_bank_info_write_bank_num_again);
		etPhone = (EditText) findViewById(R.id.et_bank_info_phone);
		findViewById(R.id.btn_bank_info_write_next_step).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnBank) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", usermp);
			new PickTask("800244", "请选择开户行", "BANKCODE", "BANKNAME").execute(map);
		} else if (v == btnProvince) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", usermp);
			new PickTask("800242", "请选择省份", "PROVINCEID", "PROVINCE").execute(map);
		} else if (v == btnCity) {
			// City lists are per province, so without a province there is nothing to ask for. The
			// 800243 map carries only PROVINCEID.
			if ("".equals(provinceId)) {
				Toast.makeText(this, "请先选择省份", Toast.LENGTH_SHORT).show();
				return;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("PROVINCEID", provinceId);
			new PickTask("800243", "请选择城市", "CITYID", "CITY").execute(map);
		} else if (v.getId() == R.id.back) {
			finish();
		} else {
			// Any other bound view, here the next-step button, submits.
			submit();
		}
	}

	/**
	 * Stores a picked row and shows it on its button. A new province clears the city.
	 */
	private void onPicked(String code, String id, String name) {
		if ("800244".equals(code)) {
			bankCode = id;
			bankName = name;
			btnBank.setText(name);
		} else if ("800242".equals(code)) {
			// Picking the same province again keeps the city, but a different one clears it. A
			// city from the old province is therefore never sent with the new province id.
			if (!id.equals(provinceId)) {
				cityId = "";
				city = "";
				btnCity.setText("请选择城市");
			}
			provinceId = id;
			province = name;
			btnProvince.setText(name);
		} else {
			cityId = id;
			city = name;
			btnCity.setText(name);
		}
	}

	/**
	 * Checks the fields both forms share; shows a toast and returns false on the first bad one.
	 */
	protected boolean checkCard() {
		// Checks run in order and only the first failure is shown. For example, with no bank
		// picked and a bad card number, only 请选择开户行 appears.
		String msg = null;
		String num = etBankNum.getText().toString().trim();
		if ("".equals(bankCode)) {
			msg = "请选择开户行";
		} else if ("".equals(provinceId)) {
			msg = "请选择省份";
		} else if ("".equals(cityId)) {
			msg = "请选择城市";
		} else if ("".equals(etBranch.getText().toString().trim())) {
			msg = "请输入开户支行";
		} else if (!num.matches("\\d{12,19}")) {
			msg = "请输入正确的银行卡号";
		} else if (!num.equals(etBankNumAgain.getText().toString().trim())) {
			msg = "两次输入的银行卡号不一致";
		}
		if (msg != null) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * The card fields of a request, under the names of the 800025 card rows.
	 */
	protected HashMap<String, Object> cardMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", usermp);
		map.put("BANKCODE", bankCode);
		map.put("BANKNAME", bankName);
		map.put("PROVINCEID", provinceId);
		map.put("PROVINCE", province);
		map.put("CITYID", cityId);
		map.put("CITY", city);
		map.put("BRANCHNAME", etBranch.getText().toString().trim());
		map.put("BANKCARDNO", etBankNum.getText().toString().trim());
		return map;
	}

	protected void submit() {
		String holder = etHolder.getText().toString().trim();
		String phone = etPhone.getText().toString().trim();
		if ("".equals(holder)) {
			Toast.makeText(this, "请输入持卡人姓名", Toast.LENGTH_SHORT).show();
		} else if (checkCard()) {
			// The phone is checked after checkCard, so card errors are reported before a bad
			// reserved phone. The pattern needs 11 digits starting with 1.
			if (!phone.matches("1\\d{10}")) {
				Toast.makeText(this, "请输入正确的预留手机号", Toast.LENGTH_SHORT).show();
				return;
			}
			HashMap<String, Object> map = cardMap();
			// Holder name and reserved phone are added only here; cardMap holds just the fields
			// the edit screen also sends.
			map.put("ACCOUNT_NAME", holder);
			map.put("RESERVED_PHONE", phone);
			new SubmitTask("800123").execute(map);
		}
	}

	/**
	 * Fetches a picker list (GRP rows, or one map for one row) and shows it; the picked row's idKey
	 * and nameKey values go to onPicked.
	 */
	class PickTask extends CardTask {
		private String title;
		private String idKey;
		private String nameKey;

		PickTask(String code, String title, String idKey, String nameKey) {
			super(code);
			this.title = title;
			this.idKey = idKey;
			this.nameKey = nameKey;
		}

		@Override
		protected void onOk(Map<String, Object> result) {
			// rows turns a one-row Map reply into a one-element list and a missing GRP into an
			// empty one, which gives an empty picker.
			final List<Map<String, Object>> rows = rows(result.get("GRP"));
			String[] names = new String[rows.size()];
			// names[i] and rows[i] share an index, so the dialog's which position picks the
			// matching row.
			for (int i = 0; i < names.length; i++) {
				names[i] = StringUtils.object2String(rows.get(i).get(nameKey));
			}
			new AlertDialog.Builder(AddBankCardActivity.this).setTitle(title)
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, Object> row = rows.get(which);
							// code is this task's request code, which tells onPicked which of the
							// three pickers answered.
							onPicked(code, StringUtils.object2String(row.get(idKey)),
									StringUtils.object2String(row.get(nameKey)));
						}
					}).show();
		}
	}

	/**
	 * Sends a card change (add, update or delete); on success shows RSPMSG and closes the screen,
	 * so the card list reloads.
	 */
	class SubmitTask extends CardTask {
		SubmitTask(String code) {
			super(code);
		}

		@Override
		protected void onOk(Map<String, Object> result) {
			toast(StringUtils.object2String(result.get("RSPMSG")));
			// The RSPMSG toast is queued before finish, so it stays visible after the screen
			// closes.
			finish();
		}
	}

	/**
	 * Sends its map (the only parameter) to code.
	 */
	abstract class CardTask extends ProgressTask<Map<String, Object>> {
		protected String code;

		CardTask(String code) {
			super(AddBankCardActivity.this);
			this.code = code;
		}

		@Override
		protected Map<String, Object> doInBackground(Map<String, Object>... params) {
			// Each task sends exactly one map, params[0]; any further parameters are ignored.
			return NetCommunicate.getData(URLUtil.getURL(AddBankCardActivity.this, code), params[0]);
		}
	}
}
