/*
 * Account screen: shows total, frozen and available cash, yield figures and four server-supplied
 * labels, and routes taps for recharge, withdrawal, the wealth product, loans and records.
 * onCreateView starts the label query, and each onResume reloads balance and yield for the stored
 * mobile number. A click runs a chain of AsyncTasks. Withdrawal goes CheckPayPwdTask, then
 * CheckTask, then QueryBankTask; the wealth product and loans go SwitchCheckTask, then CheckTask;
 * recharge goes to CheckTask alone. The optioncheck field tells CheckTask which screen to open,
 * and flag and touse, written by BalanceQueryTask, gate withdrawal. A 099990 response code in any
 * task opens the checkLogin dialog.
 */
package com.galriren.mz.pay.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.AuthenticationActivity;
import com.galriren.mz.pay.BankInfoSearchActivity;
import com.galriren.mz.pay.FindPayPwdActivity;
import com.galriren.mz.pay.LoginActivity;
import com.galriren.mz.pay.MenuActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.activitys.Account2BankTransferConfirm;
import com.galriren.mz.pay.activitys.AccountLockActivity;
import com.galriren.mz.pay.activitys.LoanActivity;
import com.galriren.mz.pay.activitys.RecordDetailChoose;
import com.galriren.mz.pay.activitys.SelectBankCard;
import com.galriren.mz.pay.bank.CashRechargeActivity;
import com.galriren.mz.pay.beans.BankInfoBean;
import com.galriren.mz.pay.beans.TiXianOrder;
import com.galriren.mz.pay.lock.LockActivity;
import com.galriren.mz.pay.lock.LocusPassWordView;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.AppManager;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;
import com.galriren.mz.pay.widget.RiseNumberTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves as the click listener for most tappable views, so each of those taps passes through the
 * login check at the top of onClick.
 */
public class MyAccountFragment extends BaseFragment implements android.view.View.OnClickListener{
	
	private static final String TAG = "MyAccountFragment";
	/**
	 * Withdrawal switch, copied from TIFLG by BalanceQueryTask; while it stays "0", including
	 * before the first balance reply arrives, gotoWithdraw refuses.
	 */
	String flag = "0";
	/**
	 * Task handles kept only so onPause can cancel unfinished refreshes.
	 */
	private QueryTextTask queryText;
	private YingLiBao ylbb;
	private BalanceQueryTask balanceTask;
	private TextView tvLogin; // 登录
	private TextView tvName1;
	private TextView tvName2;
	private TextView tvName3;
	private TextView tvName4;
	private TextView tvAnnualtseven;
	private TextView tvUSRBAL;
	private TextView tvYESTERPROFIT;
	private RiseNumberTextView tvCash; // 总余额
	private TextView tvWithDraw; // 提现按钮
	private TextView tvRecharge;
	private TextView tvFrozcash; // 冻结金额
	private TextView tvAvail;
	private TextView tvAvailacash; // 可用金额
	/**
	 * Available cash as text from AVAILACASH; gotoWithdraw matches it exactly against "0.00", so
	 * only that exact text blocks withdrawal as an empty balance.
	 */
	private String touse = "0.00";
	private String tofroozen = "0.00";
	private String accountName;
	private String cardNo;
	private String dfeerat;
	private String usrbal;
	private String interest;
	private String anualiyear;
	private String yesterprofit;
	/**
	 * Holds the FN00003 label text, which is also shown in tvName3.
	 */
	private String option = "";
	/**
	 * Selects CheckTask's destination: "licai", "daikuan", "tixian", or "" for recharge; onClick
	 * clears it on every tap before setting a new value.
	 */
	private String optioncheck;
	private View view, layoutView;
	private String userName;
	/**
	 * One order object per fragment, filled with the source account and, for a single card, the
	 * bank details before being passed to the transfer screens.
	 */
	private TiXianOrder order = new TiXianOrder();

	/**
	 * Index is stored through BaseFragment so the host can tell its fragments apart.
	 */
	public static BaseFragment newInstance(int index) {
		BaseFragment fragment = new MyAccountFragment();
		fragment.setIndex(index);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutView = inflater.inflate(R.layout.my_account_fragment, container, false);
		userName = ((AppContext) getActivity().getApplicationContext()).getUserMobileNumber();
		// The label task's onPostExecute is posted to the main thread, which is still busy in this
		// method, so initView has assigned tvName1..4 before the results are applied.
		initData();
		initView(); 
		return layoutView;
	}
	
	private void initData() {
		queryText = new QueryTextTask();
		queryText.execute();
	}
	
	@Override
	public void onResume() {
		// Reread on every resume so that a login made in another screen is picked up; with no
		// number the balance and yield refreshes are skipped.
		userName = ((AppContext) getActivity().getApplicationContext()).getUserMobileNumber();
		if (userName != null && !"".equals(userName)) {
			queryBalance();
			ylbb = new YingLiBao();
			ylbb.execute(userName);
		}
		super.onResume();
	}
	
	private void initView() {
		
		layoutView.findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The host activity must be a MenuActivity, or this cast fails.
				MenuActivity act = (MenuActivity)getActivity();
				act.test();
			}
		});
		
		tvLogin = (TextView) layoutView.findViewById(R.id.maf_login);
		tvLogin.setOnClickListener(this);
		/**
		 * 盈利宝
		 */
		layoutView.findViewById(R.id.ying_li_bao).setOnClickListener(this);
		/**
		 * 累计收益
		 */
		layoutView.findViewById(R.id.income_last).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		/**
		 * 未结收益
		 */
		layoutView.findViewById(R.id.tv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		/**
		 * 昨日收益跳转
		 */
		layoutView.findViewById(R.id.incom_sum).setOnClickListener(this);
		/**
		 * 现金记录跳转
		 */
		layoutView.findViewById(R.id.xian_jing_record).setOnClickListener(this);
		/**
		 * 提现
		 */
		layoutView.findViewById(R.id.maf_tv_withdraw).setOnClickListener(this);
		/**
		 * 交易记录
		 */
		layoutView.findViewById(R.id.btn_my_account_fragment_deal_record).setOnClickListener(this);
		/**
		 * 第一行左边
		 */
		tvName1 = (TextView) layoutView.findViewById(R.id.fn00001);
		/**
		 * 第一行右边
		 */
		tvName2 = (TextView) layoutView.findViewById(R.id.fn00002);
		/**
		 * 第二行左边
		 */
		tvName3 = (TextView) layoutView.findViewById(R.id.fn00003);
		/**
		 * 第二行右边
		 */
		tvName4 = (TextView) layoutView.findViewById(R.id.fn00004);
		/**
		 * 7日年化
		 */
		tvAnnualtseven = (TextView) layoutView.findViewById(R.id.annualtseven);
		/**
		 * 累计收益
		 */
		tvUSRBAL = (TextView) layoutView.findViewById(R.id.USRBAL);
		/**
		 * 昨日收益
		 */
		tvYESTERPROFIT = (TextView) layoutView.findViewById(R.id.YESTERPROFIT);
		/**
		 * 总余额
		 */
		tvCash = (RiseNumberTextView) layoutView.findViewById(R.id.cash);
		/**
		 * 冻结金额
		 */
		tvFrozcash = (TextView) layoutView.findViewById(R.id.frozcash);
		/**
		 * 可用余额
		 */
		tvAvailacash = (TextView) layoutView.findViewById(R.id.availacash);
		/**
		 * 充值
		 */
		layoutView.findViewById(R.id.recharge).setOnClickListener(this);
		/**
		 * 贷款
		 */
		layoutView.findViewById(R.id.loan).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The login check below runs for every clicked id, so protected actions never reach their
		// tasks without a stored number.
		int id = v.getId();
		// Reset first so a recharge tap, which sets no option, leaves CheckTask on its recharge
		// branch instead of a value left by an earlier tap.
		optioncheck = "";
		String user = ((AppContext) getActivity().getApplication()).getUserMobileNumber();

		// Taken when no number is stored or when the login text itself was tapped.
		if (user == null || "".equals(user) || id == R.id.maf_login) {
			SharedPreferences settings = getActivity().getSharedPreferences(LocusPassWordView.class.getName(), Context.MODE_PRIVATE);
			SharedPreferences config = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
			String usermp = config.getString("username", "");
			String result = settings.getString("password", "");
			// A saved gesture entry is used only if its text begins with the saved username;
			// otherwise, or with no saved entry, the password login opens.
			if (result != null && !"".equals(result) && result.startsWith(usermp)) {
				// With no number held (a time-out or the app started again) the lock logs in again.
				startActivity(new Intent(getActivity(), LockActivity.class).putExtra("relogin", user == null || "".equals(user)));
				
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			// The login button opens the login screen quietly; any other button reaching here also
			// shows a toast asking the user to log in.
			if (id != R.id.maf_login) {
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			}
		} else {

			// The ifs are independent, but a view has one id, so at most one branch runs per tap.
			if (id == R.id.btn_my_account_fragment_deal_record) {
				// 交易记录
				goDealRecord();
			}
			// 盈利宝
			if (id == R.id.ying_li_bao) {
				optioncheck = "licai";
				SwitchCheckTask task = new SwitchCheckTask();
				// The button code goes to SwitchCheckTask as BUTNAME; on success the chain
				// continues with optioncheck "licai".
				task.execute(user,"OP00015");
			}
			// 充值
			if (id == R.id.recharge) {
				// Recharge skips the switch check and goes straight to the identity check with
				// optioncheck left empty.
				CheckTask checkTask = new CheckTask();
				checkTask.execute(user);
			}
			// 贷款
			if (id == R.id.loan) {
				optioncheck = "daikuan";
				SwitchCheckTask task = new SwitchCheckTask();
				task.execute(user,"OP00016");
			}
			// 提现
			if (id == R.id.maf_tv_withdraw) {
				gotoWithdraw();
			}
		}
	}

	// 余额查询
	private void queryBalance() {
		userName = ((AppContext) getActivity().getApplicationContext()).getUserMobileNumber();
		if (userName != null && !"".equals(userName)) {
			balanceTask = new BalanceQueryTask();
			// A fresh cached pool instead of the default serial executor, so the balance query
			// does not queue behind other AsyncTasks started by this app.
			balanceTask.executeOnExecutor(Executors.newCachedThreadPool(), userName);
			
		} else {
			((AppContext) getActivity().getApplicationContext()).setUserMobileNumber("");
		}
	}

	private void gotoWithdraw() {
		// Checks run in order: withdrawal switch, then available balance, then the
		// payment-password query.
		if ("0".equals(flag)) {
			Toast.makeText(getActivity(), "实时提现功能未开启，请联系代理商", Toast.LENGTH_SHORT).show();
		} else if ("0.00".equals(touse)) {
			Toast.makeText(getActivity(), "可用余额不足", Toast.LENGTH_SHORT).show();
		} else {
			userName = ((AppContext) getActivity().getApplication()).getUserMobileNumber();
			CheckPayPwdTask task = new CheckPayPwdTask();
			task.execute(userName);
		}
	}

	private void goDealRecord() {
		Intent it = new Intent(getActivity(), RecordDetailChoose.class);
		startActivity(it);
	}

	// 交易密码状态查询
	class CheckPayPwdTask extends AsyncTask<String, Integer, Map<String, Object>> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			// Touches outside the dialog do not dismiss it, so the user cannot tap again while the
			// request runs.
			pd = new ProgressDialog(getActivity());
			pd.setMessage("请稍后...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			// A null result is reported below as a poor-signal toast.
			return NetCommunicate.getData(URLUtil.getURL(getActivity(), "800270"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// The dialog is closed before the detach check, so it is dismissed even when the
			// fragment has left its activity.
			pd.cancel();
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					String nodifytype = StringUtils.object2String(result.get("USRLIQFLG"));
					// Only USRLIQFLG "02" continues to the identity check as a withdrawal; "01"
					// and every other value open the password screen with verifyType 3, differing
					// only in the toast text.
					if ("02".equals(nodifytype)) {
						optioncheck = "tixian";
						CheckTask task = new CheckTask();
						task.execute(userName);

						/********************************* 跳转到银行卡列表页面 *****************************/
					} else if ("01".equals(nodifytype)) {
						Toast.makeText(getActivity(), "请重新设置交易密码", Toast.LENGTH_SHORT).show();
						Intent it = new Intent(getActivity(), FindPayPwdActivity.class);
						it.putExtra("verifyType", 3);
						it.putExtra("userName", userName);
						startActivity(it);
					} else {
						Toast.makeText(getActivity(), "请先设置交易密码", Toast.LENGTH_SHORT).show();
						Intent it = new Intent(getActivity(), FindPayPwdActivity.class);
						it.putExtra("verifyType", 3);
						it.putExtra("userName", userName);
						startActivity(it);
					}

				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(getActivity(), result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends the user and a button code; a success reply hands off to CheckTask, which then reads
	 * the optioncheck value set in onClick.
	 */
	class SwitchCheckTask extends AsyncTask<String, Integer, Map<String, Object>>
	{
		ProgressDialog pd;
		@Override
		protected void onPreExecute()
		{
			pd = new ProgressDialog(getActivity());
			pd.setMessage("请稍后");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
			super.onPreExecute();
		}
		@Override
		protected Map<String, Object> doInBackground(String... params)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("BUTNAME", params[1]);
			return NetCommunicate.getData(URLUtil.getURL(getActivity(), "800090"), map);
		}
		@Override
		protected void onPostExecute(Map<String, Object> result)
		{
			pd.cancel();
			if (getActivity() == null) {
				return;
			}
			if (result != null) 
			{
				if ("000000".equals(result.get("RSPCOD"))) 
				{
					CheckTask task = new CheckTask();
					// CheckTask gets the userName field, last set in onResume or queryBalance,
					// rather than the number onClick passed here.
					task.execute(userName);
				} 
				else if ("099990".equals(result.get("RSPCOD"))) 
				{
					checkLogin();
				}else 
				{
					Toast.makeText(getActivity(), result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}else 
			{
				Toast.makeText(getActivity(), "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	// 盈利宝
	class YingLiBao extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(getActivity(), "900158"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					dfeerat = StringUtils.object2String(result.get("DFEERAT"));
					usrbal = StringUtils.object2String(result.get("USRBAL"));
					interest = StringUtils.object2String(result.get("INTEREST"));// 累计收益
					anualiyear = StringUtils.object2String(result.get("ANNUALIYEAR"));
					yesterprofit = StringUtils.object2String(result.get("YESTERPROFIT"));
					String tempStr = StringUtils.object2String(result.get("ANNUALIYEAR"));
					// An empty rate shows as "0.00%"; otherwise the percent sign is appended, so
					// "3.5" shows "3.5%".
					if ("".equals(tempStr)) {
						tvAnnualtseven.setText("0.00%");
					} else {
						tvAnnualtseven.setText(StringUtils.object2String(result.get("ANNUALIYEAR")) + "%");// 七日年化
					}

					// An empty yesterday profit shows "0.00"; the accumulated income below is
					// shown as received, even when empty.
					if ("".equals(yesterprofit)) {
						tvYESTERPROFIT.setText("0.00");// 昨日收益
					} else {
						tvYESTERPROFIT.setText(yesterprofit);// 昨日收益
					}

					tvUSRBAL.setText(interest);// 累计收益
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(getActivity(), result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	// 左右说明内容查询
	class QueryTextTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			return NetCommunicate.getData(URLUtil.getURL(getActivity(), "900156"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					option = StringUtils.object2String(result.get("FN00003"));
					tvName1.setText(StringUtils.object2String(result.get("FN00001")));
					tvName2.setText(StringUtils.object2String(result.get("FN00002")));
					tvName3.setText(option);
					tvName4.setText(StringUtils.object2String(result.get("FN00004")));
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(getActivity(), result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 查询用户绑定的银行卡信息
	 */
	class QueryBankTask extends AsyncTask<String, Integer, Map<String, Object>> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(getActivity(), "800025"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					Object obj = result.get("GRP");
					// A single card comes back as a map and goes straight to the transfer
					// confirmation with its details copied into order; several cards come back as
					// a list and open the card picker. A GRP that is neither opens nothing.
					if (obj instanceof Map<?, ?>) {// 单个值处理
						Map<String, Object> map = (Map<String, Object>) result.get("GRP");
						BankInfoBean bank = new BankInfoBean();
						bank.setBankCode(StringUtils.object2String(map.get("BANKCODE")));
						bank.setBankName(StringUtils.object2String(map.get("BANKNAME")));
						bank.setBankNum(StringUtils.object2String(map.get("BANKCARDNO")));
						bank.setHolderName(StringUtils.object2String(map.get("ACCOUNT_NAME")));

						order.setBankMsg(bank);
						// Marks the order's source account as "1" in both branches.
						order.setFromAccount("1");

						Intent intent = new Intent(getActivity(), Account2BankTransferConfirm.class);
						intent.putExtra("order", order);
						startActivity(intent);
					} else if (obj instanceof List<?>) {// 多个值处理
						order.setFromAccount("1");
						Intent intent = new Intent(getActivity(), SelectBankCard.class);
						intent.putExtra("order", order);
						startActivity(intent);
					}

				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(getActivity(), result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "网络信号差", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * 确认用户是否实名认证
	 * 
	 */
	class CheckTask extends AsyncTask<String, Integer, Map<String, Object>> {

		/**
		 * The dialog is built when the task object is created, so CheckTask has to be constructed
		 * while the fragment is attached.
		 */
		ProgressDialog pd = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... arg0) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", arg0[0]);
			return NetCommunicate.getData(URLUtil.getURL(getActivity(), "800003"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (getActivity() == null) {
				return;
			}
			
			if (result != null) 
			{
				if ("000000".equals(result.get("RSPCOD"))) 
				{
					// A missing USR_STATUS, or a missing or empty TERMTYPE, sends the user to
					// identity verification before anything else.
					if (result.get("USR_STATUS") == null || result.get("TERMTYPE") == null || "".equals(result.get("TERMTYPE"))) 
					{
						Intent intent = new Intent(getActivity(),AuthenticationActivity.class);
						startActivity(intent);
						Toast.makeText(getActivity(), "请先进行实名认证、刷卡头绑定的操作", Toast.LENGTH_SHORT).show();
					} 
					else 
					{
						String status = result.get("USR_STATUS").toString();
						String cardStatus = StringUtils.object2String(result.get("BANK_FLAG"));
						// Only status "2" unlocks the next screens; in that case a BANK_FLAG of
						// "0" forces a bank card change first, opened with change set to true.
						if ("2".equals(status)) 
						{
							if ("0".equals(cardStatus)) 
							{
								Intent changeBankIntent = new Intent(getActivity(), BankInfoSearchActivity.class);
								changeBankIntent.putExtra("change", true);
								startActivity(changeBankIntent);
								Toast.makeText(getActivity(), "用户银行卡信息异常，请先修改银行卡",Toast.LENGTH_LONG).show();

								/********************************* 根据用户选择来跳转到充值或是提现的页面 **************************/
							} 
							else 
							{
								// Routes on optioncheck: "licai" opens the account lock screen,
								// "daikuan" the loan screen, "tixian" runs QueryBankTask, and
								// anything else, including "", is a recharge.
								if ("licai".equals(optioncheck)) {
									startActivity(new Intent(getActivity(), AccountLockActivity.class));
								} else if ("daikuan".equals(optioncheck)) {
									startActivity(new Intent(getActivity(), LoanActivity.class));
								} 
								else if ("tixian".equals(optioncheck)) 
								{
									QueryBankTask task = new QueryBankTask();
									task.execute(userName);
								} 
								else 
								{
									/*************** 跳转到充值界面：剩余操作软刷卡或是使用标准刷卡器操作充值操作	*****************/
									
									((AppContext)getActivity().getApplicationContext()).setCustName(StringUtils.object2String(result.get("USERNAME")));
									((AppContext)getActivity().getApplicationContext()).setUserID(StringUtils.object2String(result.get("USERNO")));
									
									Intent rechargeIntent = new Intent(getActivity(), CashRechargeActivity.class);
									rechargeIntent.putExtra("POSTYPE", StringUtils.object2String(result.get("TERMTYPE")));
									rechargeIntent.putExtra("POSNAME",StringUtils.object2String(result.get("TERMNAME")));
									rechargeIntent.putExtra("txntype", "04");
									startActivity(rechargeIntent);

								}
							}
							
						} 
						else 
						{
							// Statuses "0", "1" and "3" get specific toasts; any other value is
							// reported as an abnormal status.
							if ("0".equals(status)) 
							{
								Toast.makeText(getActivity(), "用户未认证",Toast.LENGTH_SHORT).show();
							} 
							else if ("1".equals(status)) 
							{
								Toast.makeText(getActivity(), "用户认证审核中",Toast.LENGTH_SHORT).show();
							} 
							else if ("3".equals(status)) 
							{
								Toast.makeText(getActivity(), "用户认证未通过",Toast.LENGTH_SHORT).show();
							} 
							else 
							{
								Toast.makeText(getActivity(), "用户认证状态异常",Toast.LENGTH_SHORT).show();
							}
						}
					}

				} 
				else if ("099990".equals(result.get("RSPCOD"))) 
				{
					checkLogin();
				}
				else 
				{
					Toast.makeText(getActivity(), result.get("RSPMSG").toString(),Toast.LENGTH_SHORT).show();
				}
			} 
			else 
			{
				Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}
	
	// 余额
	class BalanceQueryTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.getData(URLUtil.getURL(getActivity(), "800013"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// A null reply or a detached fragment skips every update without a toast, unlike the
			// other tasks.
			if (result != null && getActivity() != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// CASH is parsed to a float for the counting animation, so "1234.50" animates
					// to 1234.5 over 2000 ms.
					Float floatValue = Float.parseFloat(StringUtils.object2String(result.get("CASH")));
					tvCash.withNumber(floatValue).setDuration(2000L).start();
					tvFrozcash.setText(StringUtils.object2String(result.get("FROZCASH")));
					tvAvailacash.setText(StringUtils.object2String(result.get("AVAILACASH")));
					touse = StringUtils.object2String(result.get("AVAILACASH"));
					// Stored last, after the views are updated, so a later withdrawal tap sees the
					// newest switch and balance.
					flag = StringUtils.object2String(result.get("TIFLG"));
					
				}  else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(getActivity(), result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Shared expiry handler: a dialog that cannot be cancelled, whose only button logs the user
	 * out and returns to the login fragment.
	 */
	public void checkLogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("提示信息");
		builder.setMessage("超过有效时间未操作，请重新登录");
		builder.setIcon(R.drawable.msp_failed);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				((AppContext) getActivity().getApplicationContext()).setUserMobileNumber("");
				AppManager manager = AppManager.getAppManager();
				// Closes every activity but the first before the host swaps in the login fragment.
				manager.finishActivityExceptFirst();
				((MenuActivity) getActivity()).replaceLoginFragment();

			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	public void onPause() {
		// Cancelling with interruption makes AsyncTask skip onPostExecute, so these three
		// refreshes do not touch views after the pause; the click-started tasks are not cancelled
		// here and rely on their own getActivity checks.
		if (ylbb != null && ylbb.getStatus() != AsyncTask.Status.FINISHED) {
			ylbb.cancel(true);
		}
		if (queryText != null && queryText.getStatus() != AsyncTask.Status.FINISHED) {
			queryText.cancel(true);
		}
		if (balanceTask != null && balanceTask.getStatus() != AsyncTask.Status.FINISHED) {
			balanceTask.cancel(true);
		}
		super.onPause();
	}
}
