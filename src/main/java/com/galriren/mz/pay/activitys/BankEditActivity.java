/*
 * Reuses the card form to edit or delete a saved card. setView replaces the parent's layout, loads
 * bankInfo and prefills every picker and field, so checkCard and cardMap work unchanged. submit
 * adds BAKOPENNUM and sends 9100019, while delete asks for confirmation and sends 9100018 with
 * just the mobile and BAKOPENNUM.
 */
package com.galriren.mz.pay.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.beans.BankInfoBean;

import java.util.HashMap;

/**
 * 修改银行卡: the card form of AddBankCardActivity, filled from the extra bankInfo (a row of
 * MyBankCards); 9100019 saves the changes, 9100018 deletes the card. The card is named by its
 * BAKOPENNUM.
 */
public class BankEditActivity extends AddBankCardActivity {

	private BankInfoBean bankInfo;

	@Override
	protected void setView() {
		setContentView(R.layout.bank_edit);
		// bankInfo is read inside setView because the parent's onCreate calls setView. The extra
		// must be present, since its getters are used straight away.
		bankInfo = (BankInfoBean) getIntent().getSerializableExtra("bankInfo");
		btnBank = (Button) findViewById(R.id.btn_bank_name);
		btnProvince = (Button) findViewById(R.id.btn_province);
		btnCity = (Button) findViewById(R.id.btn_city);
		etBranch = (EditText) findViewById(R.id.et_bank_branch);
		etBankNum = (EditText) findViewById(R.id.et_bank_num);
		etBankNumAgain = (EditText) findViewById(R.id.et_bank_num_again);
		bankCode = bankInfo.getBankCode();
		bankName = bankInfo.getBankName();
		provinceId = bankInfo.getProvinceID();
		province = bankInfo.getProvince();
		cityId = bankInfo.getCityID();
		city = bankInfo.getCity();
		btnBank.setText(bankName);
		btnProvince.setText(province);
		btnCity.setText(city);
		etBranch.setText(bankInfo.getBranchName());
		etBankNum.setText(bankInfo.getBankNum());
		// Both number fields start equal, so an unchanged card passes the repeat check.
		etBankNumAgain.setText(bankInfo.getBankNum());
		findViewById(R.id.btn_commit).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Delete is handled here; commit and back fall through to the parent, where commit reaches
		// the overridden submit.
		if (v.getId() == R.id.delete) {
			new AlertDialog.Builder(this).setMessage("确定要删除该银行卡吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("USRMP", usermp);
							map.put("BAKOPENNUM", bankInfo.getId());
							new SubmitTask("9100018").execute(map);
						}
					}).setNegativeButton("取消", null).show();
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void submit() {
		// There is no holder or reserved-phone check, because this layout has no such fields and
		// they are not sent.
		if (checkCard()) {
			HashMap<String, Object> map = cardMap();
			map.put("BAKOPENNUM", bankInfo.getId());
			new SubmitTask("9100019").execute(map);
		}
	}
}
