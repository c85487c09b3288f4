/*
 * Collects a receiving bank card, holder name and amount, picks a paying source, and hands an
 * OrderBean to the next screen. On start QueryBalanceTask fetches two balances into availaCash and
 * clearCash and makes the cash account the default selection; ChoosePayActivity can switch the
 * selection through onActivityResult. The text in tvPayMethod is the routing key at next step:
 * "银行卡" goes to CreditAccountRechargeActivityThreeStep, the two account names go to
 * Account2BankTransferConfirm with an order type code, and any other text does nothing.
 */
package com.galriren.mz.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.AppExplain;
import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.beans.Account;
import com.galriren.mz.pay.beans.BankInfoBean;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.ExpresssoinValidateUtil;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

public class AccountTransferActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Order type codes for the two accounts; they equal the account codes QueryBalanceTask
	 * assigns, "1" for cash and "0" for clearing.
	 */
	private static final String AVAILA_CASH = "1";
	private static final String CLEAR_CASH = "0";
	private TextView tvPayMethod;
	/**
	 * Compared against tvPayMethod's text in onClick, so they must equal the names set in
	 * QueryBalanceTask and returned by ChoosePayActivity.
	 */
	private static final String AVAILA_CASH_NAME = "现金账户";
	private static final String CLEAR_CASH_NAME = "清算账户";
	private TextView tvTxamt;
	/**
	 * Both stay null until the balance query succeeds, and the chooser will not open while either
	 * is null.
	 */
	private Account availaCash;
	private Account clearCash;
	private EditText etBankNo;
	private EditText etHolderName;
	private EditText etAccount;
	private EditText etBankNo2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_transfer_activity);
		initView();
		initData();
	}

	private void initData() {
		new QueryBalanceTask().execute(((AppContext) getApplication()).getUserMobileNumber());
	}

	private void initView() {
		etBankNo = (EditText) findViewById(R.id.ata_et_bank_no);
		etHolderName = (EditText) findViewById(R.id.ata_et_holder_name);
		etAccount = (EditText) findViewById(R.id.ata_et_account);
		etBankNo2 = (EditText) findViewById(R.id.ata_et_bank_no2);
		tvPayMethod = (TextView) findViewById(R.id.ata_tv_pay_method);
		findViewById(R.id.ata_btn_next_step).setOnClickListener(this);
		findViewById(R.id.ata_tv_back).setOnClickListener(this);
		findViewById(R.id.explain).setOnClickListener(this);
		findViewById(R.id.ata_tv_agreement).setOnClickListener(this);
		findViewById(R.id.ata_view_choose).setOnClickListener(this);
		tvTxamt = (TextView) findViewById(R.id.ata_tv_txamt);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked; the only request started here uses 2. Choosing "银行卡" hides
		// ata_view and leaves tvTxamt showing the previous balance, while an account choice shows
		// ata_view and that account's balance.
		if (resultCode == RESULT_OK) {
			Account ac = (Account) data.getSerializableExtra("Account");
			if ("银行卡".equals(ac.getAccountName())) {
				findViewById(R.id.ata_view).setVisibility(View.GONE);
				tvPayMethod.setText(ac.getAccountName());
			} else {
				findViewById(R.id.ata_view).setVisibility(View.VISIBLE);
				tvPayMethod.setText(ac.getAccountName());
				tvTxamt.setText(ac.getAccountBalance());

			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ata_btn_next_step:
			String bankNo = etBankNo.getText().toString();
			String holderName = etHolderName.getText().toString();
			String account = etAccount.getText().toString();
			// Checks run in order and stop at the first failure: card number present, card number
			// typed identically twice (exact string match, so a stray space fails), holder name,
			// amount present, amount format.
			if (bankNo == null || "".equals(bankNo)) {
				Toast.makeText(AccountTransferActivity.this, "银行卡号不能为空",
						Toast.LENGTH_SHORT).show();
				return;
			}
			String bankNo2 = etBankNo2.getText().toString();
			if (!bankNo.equals(bankNo2)) {
				Toast.makeText(AccountTransferActivity.this, "两次输入的银行卡号不一致",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (holderName == null || "".equals(holderName)) {
				Toast.makeText(AccountTransferActivity.this, "请填写收款人真实姓名",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (account == null || "".equals(account)) {
				Toast.makeText(AccountTransferActivity.this, "请填写汇款金额",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (!ExpresssoinValidateUtil
					.isNumberInPositiveWhichHasTwolengthAfterPoint2(account)) {
				Toast.makeText(AccountTransferActivity.this, "金额格式不正确且至少1元",
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();

			// Amount and amount sum both get the entered value; the receiving card carries only
			// number and holder name.
			OrderBean orderBean = new OrderBean();
			BankInfoBean bankInfoBean = new BankInfoBean();
			bankInfoBean.setBankNum(bankNo);
			bankInfoBean.setHolderName(holderName);
			orderBean.setReceiptBankInfo(bankInfoBean);
			orderBean.setAmount(account);
			orderBean.setAmountSum(account);
			String payMethod = tvPayMethod.getText().toString();
			if ("银行卡".equals(payMethod)) {
				intent.setClass(AccountTransferActivity.this,
						CreditAccountRechargeActivityThreeStep.class);
				orderBean.setOrderType("转账汇款");
			} else if (CLEAR_CASH_NAME.equals(payMethod)
					|| AVAILA_CASH_NAME.equals(payMethod)) {
				intent.setClass(AccountTransferActivity.this,
						Account2BankTransferConfirm.class);

				// The clearing account maps to order type "0" and the cash account to "1".
				if (CLEAR_CASH_NAME.equals(payMethod)) {
					orderBean.setOrderType(CLEAR_CASH);
				} else {
					orderBean.setOrderType(AVAILA_CASH);
				}
			} else {
				// Any other label, such as text not set by the query or the chooser, ends the
				// click without navigating.
				return;
			}
			intent.putExtra("orderInfo", orderBean);
			startActivity(intent);
			break;
		case R.id.ata_view_choose:
			// If the query failed these stay null, and since initData runs only from onCreate the
			// chooser stays blocked until the activity is recreated.
			if (clearCash == null || availaCash == null) {
				Toast.makeText(this, "正在查询余额，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent choose = new Intent(this, ChoosePayActivity.class);
			choose.putExtra("clearCash", clearCash);
			choose.putExtra("availaCash", availaCash);
			// onActivityResult reads the "Account" extra from the intent this request returns.
			startActivityForResult(choose, 2);
			break;
		case R.id.ata_tv_back:
			finish();
			break;
		case R.id.explain:
			Intent intent1 = new Intent(AccountTransferActivity.this,
					AppExplain.class);
			intent1.putExtra("title", "银行卡转账说明");
			intent1.putExtra("arg", "FC00007");
			startActivity(intent1);
			break;
		case R.id.ata_tv_agreement:
			Intent intent2 = new Intent(AccountTransferActivity.this,
					AgreementActivity.class);
			intent2.putExtra("agreementType", "0");
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches balances under transaction code "800013"; on "000000" builds both Account objects
	 * from AVAILACASH and CLEARCASH and shows the cash account as the default choice, "099990"
	 * goes to checkLogin, and other codes toast RSPMSG.
	 */
	class QueryBalanceTask extends
			AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(AccountTransferActivity.this);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("USRMP", params[0]);
			Map<String, Object> result = NetCommunicate
			.getData(URLUtil.getURL(AccountTransferActivity.this, "800013"), paramsMap);
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {

			pd.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					availaCash = new Account();
					clearCash = new Account();
					availaCash.setAccountCode("1");
					availaCash.setAccountBalance(StringUtils
							.object2String(result.get("AVAILACASH")));
					availaCash.setAccountName("现金账户");
					clearCash.setAccountCode("0");
					clearCash.setAccountBalance(StringUtils.object2String(result
							.get("CLEARCASH")));
					clearCash.setAccountName("清算账户");

					tvPayMethod.setText(availaCash.getAccountName());
					tvTxamt.setText(availaCash.getAccountBalance());
				} else if ("099990".equals(result.get("RSPCOD"))) {
				    checkLogin();
				} else {
					Toast.makeText(AccountTransferActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(AccountTransferActivity.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
