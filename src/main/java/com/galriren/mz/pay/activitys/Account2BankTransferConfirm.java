/*
 * Confirms a transfer from the user's account to a bank card. It shows the card holder and the
 * card number passed through StringUtils.hideString, takes the pay password and amount, and
 * submits the order. initData resolves a TiXianOrder and its bank info from the intent, and
 * initView then fills the screen. The next button runs gotoPay, which validates the input before
 * starting PayTask. On success PayTask opens ShowMsgActivity with the server's code and message
 * and closes this screen.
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
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.beans.BankInfoBean;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.beans.TiXianOrder;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.ExpresssoinValidateUtil;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

public class Account2BankTransferConfirm extends BaseActivity implements OnClickListener
{
	private BankInfoBean bankInfo;
	private TiXianOrder order;
	private String username;
	private EditText etPwd;
	private EditText etTxamt;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_bank_transfer);
		username = ((AppContext) getApplication()).getUserMobileNumber();

		initData();
		initView();

		findViewById(R.id.explain).setOnClickListener(this);
	}

	private void initData()
	{
		// A TiXianOrder under "order" (withdrawal), or the OrderBean "orderInfo" of a payout from
		// AccountTransferActivity / ClearFormBankActivity. initView() reads bankInfo, so
		// initData() must run first.
		this.order = (TiXianOrder) getIntent().getSerializableExtra("order");
		OrderBean orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		// When only orderInfo is given, its order type becomes the source account and its receipt
		// bank info becomes the card. If neither extra is present, order stays null and the next
		// line throws NullPointerException, so callers must send one of them.
		if (order == null && orderInfo != null) {
			order = new TiXianOrder();
			order.setBankMsg(orderInfo.getReceiptBankInfo());
			order.setFromAccount(orderInfo.getOrderType());
		}
		this.bankInfo = order.getBankMsg();

	}

	private void initView()
	{
		findViewById(R.id.abt_tv_back).setOnClickListener(this);
		etPwd = (EditText) findViewById(R.id.abt_et_pwd);

		((TextView) findViewById(R.id.abt_tv_holder_name)).setText(bankInfo
				.getHolderName());
		((TextView) findViewById(R.id.abt_tv_bank_num)).setText(StringUtils
				.hideString(bankInfo.getBankNum(), 4, 4));

		findViewById(R.id.abt_btn_next).setOnClickListener(this);

		etTxamt = (EditText) findViewById(R.id.abt_et_txamt);
		OrderBean orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		// The amount is filled in only when the caller sends orderInfo. A caller that sends order
		// leaves the field for the user to type.
		if (orderInfo != null) {
			etTxamt.setText(orderInfo.getAmount());
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.abt_tv_back)
		{
			finish();
		} else if (id == R.id.abt_btn_next)
		{
			gotoPay();
		} else if (id == R.id.explain)
		{
			Intent intent = new Intent(this, AppExplain.class);
			intent.putExtra("title", "提现说明");
			intent.putExtra("arg", "FC00001");
			startActivity(intent);
		}
	}

	private void gotoPay()
	{
		String pwd = etPwd.getText().toString();
		String txamt = etTxamt.getText().toString();
		// The checks run in order: password, then empty amount, then amount format. Each failure
		// shows its own toast and sends no request, and only input that passes all three starts
		// PayTask.
		if (pwd == null || "".equals(pwd))
		{
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();

		} else
		{
			if (txamt == null || "".equals(txamt))
			{
				Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
			} else
			{
				if (!ExpresssoinValidateUtil
						.isNumberInPositiveWhichHasTwolengthAfterPoint2(txamt))
				{
					Toast.makeText(this, "请输入正确的转换金额,至少1元",
							Toast.LENGTH_SHORT).show();
				} else
				{
					PayTask task = new PayTask();
					// These are eleven positional values that PayTask.doInBackground maps to
					// fields by index, so their order must match. In order they are: order type 3,
					// source account, empty verify code, mobile number, password, holder name,
					// bank code, card number, amount, empty SMR and empty IDPIC.
					task.execute("3", order.getFromAccount(), "", username, pwd,
							bankInfo.getHolderName(), bankInfo.getBankCode(),
							bankInfo.getBankNum(), txamt, "", "");
				}
			}

		}

	}

	/**
	 * 获取验证码
	 * 
	 */
	class GetVerifyTask extends
			AsyncTask<String, android.R.integer, HashMap<String, Object>>
	{

		/**
		 * Sends USRMP and RANDOM to the service keyed 800000 through getMap. Any response shows
		 * its RSPMSG whatever the code, and a null result shows nothing.
		 */
		@Override
		protected HashMap<String, Object> doInBackground(String... params)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("RANDOM", params[1]);
			return NetCommunicate.getMap(
					URLUtil.getURL(Account2BankTransferConfirm.this, "800000"),
					map, null);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result)
		{

			if (result != null)
			{
				if ("000000".equals(result.get("RSPCOD")))
				{

					Toast.makeText(Account2BankTransferConfirm.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();

				} else
				{
					Toast.makeText(Account2BankTransferConfirm.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}

			}
			super.onPostExecute(result);
		}

	}

	class PayTask extends AsyncTask<String, Integer, Map<String, Object>>
	{
		ProgressDialog pd;

		@Override
		protected void onPreExecute()
		{
			pd = new ProgressDialog(Account2BankTransferConfirm.this);
			// The dialog cannot be cancelled, so the user cannot dismiss it and act on the form
			// while the payment request is running. It is closed at the start of onPostExecute.
			pd.setCancelable(false);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("PRDORDTYPE", params[0]);
			map.put("ACCTYPE", params[1]);
			map.put("VERIFYNUM", params[2]);
			map.put("USRMP", params[3]);
			map.put("PAYPWD", params[4]);
			map.put("BANKPAYUSERNM", params[5]);
			map.put("GETBANKCODE", params[6]);
			map.put("BANKPAYACNO", params[7]);
			map.put("TXAMT", params[8]);
			map.put("SMR", params[9]);
			map.put("IDPIC", params[10]);
			return NetCommunicate.getData(
					URLUtil.getURL(Account2BankTransferConfirm.this, "800015"),
					map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result)
		{
			pd.cancel();
			if (result != null)
			{
				if ("000000".equals(result.get("RSPCOD")))
				{

					// The result screen is started before finish(). Once the result screen is
					// dismissed, the user does not come back to this form.
					showMsg(result.get("RSPCOD").toString(), result
							.get("RSPMSG").toString());
					finish();

				} else if ("099990".equals(result.get("RSPCOD")))
				{
					// 099990 goes to checkLogin() from BaseActivity. Other codes show RSPMSG, and
					// a null result shows the poor-network toast.
					checkLogin();
				} else
				{
					Toast.makeText(Account2BankTransferConfirm.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}

			} else
			{
				Toast.makeText(Account2BankTransferConfirm.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	private void showMsg(String code, String msg)
	{
		Intent it = new Intent(this, ShowMsgActivity.class);
		it.putExtra("code", code);
		it.putExtra("msg", msg);
		startActivity(it);
	}
}
