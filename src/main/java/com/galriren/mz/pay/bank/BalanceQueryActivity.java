/*
 * Runs a two-step card balance query. onCreate reads the order from the intent and copies its card
 * fields into strings. It then sends request 800701 with amount 0, which returns the card number
 * and an encrypted PIN key; only on success does initView show the masked number. The confirm
 * button builds a PIN block, by a method that depends on the transaction type, and sends request
 * 800702. On success the result screen opens with the masked card and balance text and this screen
 * closes. Response 099990 from either request calls checkLogin.
 */
package com.galriren.mz.pay.bank;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowDialog;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.beans.EmvCardInfo;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.service.BalanceQueryResult;
import com.galriren.mz.pay.utils.PinDes;
import com.galriren.mz.pay.utils.PinUtils;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

public class BalanceQueryActivity extends BaseActivity
{
	private OrderBean orderInfo;
	private EmvCardInfo emvCard;
	/**输入银行卡密码**/
	private EditText etPwd;
	private TextView tvBankNo;

	private String userMP;
	/**
	 * Holds the clear or card-supplied PIN first, then is overwritten in place with the PIN block
	 * that the second request sends.
	 */
	private String payWd;//支付密码
	private String trmmodno;//终端号
	private String tratyp;
	private String randomNum;
	private String encTrackData;
	private String proid;//流程序列（ic卡专用）
	private String DCdata;
	private String ICnumber;
	private String payType;
	private String encbatch;
	private String cardNo;
	private String version;
	private String txnamt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		tvBankNo = (TextView) findViewById(R.id.bq_tv_bank_no);
		etPwd = (EditText) findViewById(R.id.et_balance_query_card_pwd);
		
		// init must run after the two views are found, because the first request's success path
		// calls initView, which writes to tvBankNo.
		init();

	}

	private void initView()
	{
		tvBankNo.setText(StringUtils.hideString(emvCard.getCardNo(),4,4));
		etPwd = (EditText) findViewById(R.id.et_balance_query_card_pwd);
		// When the card already supplies a PIN, the password row is hidden and gotoQuery uses that
		// PIN instead of typed input.
		if(emvCard.getPayPwd()!=null&&(!("".equals(emvCard.getPayPwd()))))
		{
			findViewById(R.id.bq_ll_pwd).setVisibility(View.GONE);
		}
	}

	private void init()
	{
		userMP = ((AppContext)getApplicationContext()).getUserMobileNumber();
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		// An order without card info gets an empty one attached to it, so the reads below always
		// have an object to read from.
		if(orderInfo.getEmvCardInfo() == null)
		{
			emvCard = new EmvCardInfo();
			orderInfo.setEmvCardInfo(emvCard);
		}else
		{
			emvCard = orderInfo.getEmvCardInfo();
		}

		trmmodno = emvCard.getTrmmodno();
		randomNum = emvCard.getEncTrackRandom();
		encTrackData = emvCard.getTrack();
		proid = emvCard.getPeriod();
		DCdata = emvCard.getDCdata();
		ICnumber = emvCard.getICnumber();
		payType = emvCard.getMediaType();
		encbatch = emvCard.getEncBatch();
		payWd = emvCard.getPayPwd();
		// The first request always sends amount 0.
		txnamt="0";
		tratyp = emvCard.getTratyp();
		// The empty-string prefix turns getVersion's result into text, whatever its type.
		version = "" + getVersion();
		QueryIcBroadTask task = new QueryIcBroadTask();
		// The argument order must match the params indexes read in
		// QueryIcBroadTask.doInBackground.
		task.execute(userMP, txnamt, encTrackData, randomNum, trmmodno, version);

		findViewById(R.id.btn_balance_query_confirm).setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				gotoQuery();
			}
		});
	}

	private void gotoQuery()
	{
		// Nothing happens until the first request has set a card number.
		if(emvCard.getCardNo()!=null&&(!"".equals(emvCard.getCardNo())))
		{
			if (emvCard.getPayPwd() != null && (!("".equals(emvCard.getPayPwd()))))
			{
				payWd = emvCard.getPayPwd();
			} else
			{
				payWd = etPwd.getText().toString().trim();
				// Input shorter than six characters is rejected and cleared; longer input is
				// accepted.
				if (payWd.length() < 6)
				{
					Toast.makeText(this, "请输入6位银行卡密码", Toast.LENGTH_SHORT).show();
					payWd = "";
					return;
				}
			}

			// In every branch except the last, the card's PIN key is decrypted, a key is derived
			// from it and a random value, the PIN is decrypted with that key, and pinResultMak
			// then re-encodes the PIN with this app-level pinKey.
			String pinKey = "" + ((AppContext) getApplicationContext()).getPinKey();
			if ("L01".equals(emvCard.getTratyp()))
			{
				// For L01 the last 8 characters of payWd are the random part and the rest is
				// ciphertext. For example, a 24-character value splits into 16 characters of
				// ciphertext and 8 of random.
				String randomKey = "FF" + payWd.substring(payWd.length() - 8, payWd.length()) + "313233";
				String encPwd = payWd.substring(0, payWd.length() - 8);
				// 解密zmk
				String zmkKey = PinUtils.UnionDecryptData("0123456789ABCDEF1111111111111111", emvCard.getPinkey()).toUpperCase();
				randomKey = PinUtils.GenRandomKey(zmkKey, randomKey);
				// 解密pin
				payWd = PinUtils.UnionDecryptData(randomKey, encPwd);

				payWd = PinDes.pinResultMak(PinDes.ZMK, pinKey, payWd);

			} else if ("L04".equals(emvCard.getTratyp()))
			{
				// For L04 the random value comes from the card, and payWd, whether typed or
				// stored, is decrypted whole.
				String randomKey = emvCard.getPinRandom();
				// 解密zmk
				String zmkKey = PinUtils.UnionDecryptData("0123456789ABCDEF1111111111111111", emvCard.getPinkey()).toUpperCase();
				randomKey = PinUtils.GenRandomKey(zmkKey, randomKey);
				// 解密pin
				payWd = PinUtils.UnionDecryptData(randomKey, payWd);

				payWd = PinDes.pinResultMak(PinDes.ZMK, pinKey, payWd);

			} else if ("L08".equals(emvCard.getTratyp())
					|| ("X08".equals(emvCard.getTratyp()) && emvCard.getPayPwd() != null && (!("".equals(emvCard.getPayPwd())))))
			{
				// The stored card PIN replaces any typed one. X08 takes this branch only when the
				// card has a PIN; otherwise it falls through to the last branch.
				String randomKey = emvCard.getPinRandom();
				// 密码密文
				payWd = emvCard.getPayPwd();
				// 解密zmk
				String zmkKey = PinUtils.UnionDecryptData("0123456789ABCDEF1111111111111111", emvCard.getPinkey()).toUpperCase();
				randomKey = PinUtils.GenRandomKey(zmkKey, randomKey);
				// 解密pin
				payWd = PinUtils.UnionDecryptData(randomKey, payWd);

				payWd = PinDes.pinResultMak(PinDes.ZMK, pinKey, payWd);

			} else if ("08".equals(emvCard.getTratyp()) && emvCard.getPayPwd() != null && (!("".equals(emvCard.getPayPwd()))))
			{
				// Type 08 also needs a stored PIN. Without one it falls through to the last
				// branch.
				String randomKey = emvCard.getPinRandom();
				// 密码密文
				payWd = emvCard.getPayPwd();
				// 解密zmk
				String zmkKey = PinUtils.UnionDecryptData("0123456789ABCDEF1111111111111111", emvCard.getPinkey()).toUpperCase();
				randomKey = PinUtils.GenRandomKey(zmkKey, randomKey);
				// 解密pin
				payWd = PinUtils.UnionDecryptData(randomKey, payWd);

				payWd = PinDes.pinResultMak(PinDes.ZMK, pinKey, payWd);

			} else
			{
				// Any other type builds the block from the card number and the clear PIN. The log
				// shows only the masked card number.
				Log.i("BalanceQueryActivity","emvCardNo:"+StringUtils.hideString(emvCard.getCardNo(),4,4));
				payWd = PinDes.pinResultMak(PinDes.ZMK, pinKey, emvCard.getCardNo(), payWd);
			}
			ResultTask task = new ResultTask();
			// Fourteen values, in the order ResultTask maps them to params 0 to 13. MAC and
			// signData are sent empty.
			task.execute(userMP, trmmodno, tratyp, emvCard.getCardNo(), payWd, encTrackData, randomNum, "", "", payType, encbatch, DCdata,
					ICnumber,version);
		}
	}
	
	private void showMsg(String code, String msg)
	{
		Intent it = new Intent(this, ShowMsgActivity.class);
		it.putExtra("code", code);
		it.putExtra("msg", msg);
		startActivity(it);
	
	}

	/**
	 * Fetches the card number and PIN key. It runs once, from init, before the confirm button can
	 * do anything useful.
	 */
	class QueryIcBroadTask extends AsyncTask<String, Integer, Map<String, Object>>
	{
		ShowDialog dialog = null;

		/** 显示进度条 **/
		@Override
		protected void onPreExecute()
		{
			dialog = new ShowDialog(BalanceQueryActivity.this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}

		/** 网络请求 **/
		@Override
		protected Map<String, Object> doInBackground(String... params)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("TXAMT", params[1]);
			map.put("TracKInf", params[2]);
			map.put("RANDOM", params[3]);
			map.put("TERMID", params[4]);
			map.put("VERSION", params[5]);

			return NetCommunicate.getData(URLUtil.getURL(BalanceQueryActivity.this, "800701"), map);
		}

		/** 提示请求结果 **/
		@Override
		protected void onPostExecute(Map<String, Object> result)
		{
			synchronized (dialog)
			{
				// 解除进度条
				dialog.dismiss();
				dialog = null;
			}
			if (result != null)
			{
				if ("000000".equals(result.get("RSPCOD")))
				{
					emvCard.setCardNo(StringUtils.object2String(result.get("ACCOUNT")));
					emvCard.setPinkey(StringUtils.object2String(result.get("PINKEY")));
					initView();
				} else if ("099990".equals(result.get("RSPCOD")))
				{//验证是否还在线登陆
					checkLogin();
				} else
				{
					// On a failure code the response must carry RSPMSG, because toString is called
					// on it directly.
					Toast.makeText(BalanceQueryActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else
			{
				// A null result is reported to the user as a poor signal.
				Toast.makeText(BalanceQueryActivity.this, "网络信号差", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	private class ResultTask extends AsyncTask<String, Integer, Map<String, Object>>
	{
		/**
		 * The dialog is created when the task is constructed, which happens on the main thread
		 * inside gotoQuery.
		 */
		ProgressDialog pd = new ProgressDialog(BalanceQueryActivity.this);

		@Override
		protected void onPreExecute()
		{
			pd.setMessage("查询中，请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]); // 用户手机号
			map.put("TRMMODNO", params[1]); // 商户设备编号
			map.put("TRATYP", params[2]); // 交易类型
			map.put("CRDNO", params[3]); // 卡号
			map.put("PINBLK", params[4]); // 支付密码
			map.put("TRACK", params[5]); // 磁道数据
			map.put("CARD_RANDOM", params[6]); // 加密卡号因子
			map.put("MAC", params[7]); // MAC
			map.put("signData", params[8]);
			map.put("MEDIATYPE", params[9]); // 卡类型
			map.put("ENCBATCH", params[10]);
			map.put("DCData", params[11]);
			map.put("ICNumber", params[12]);
			map.put("VERSION", params[13]); // 版本号

			return NetCommunicate.getData(URLUtil.getURL(BalanceQueryActivity.this, "800702"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result)
		{
			pd.cancel();
			if(result!=null)
			{
				if ("000000".equals(result.get("RSPCOD")))
				{
					Intent intent = new Intent(BalanceQueryActivity.this, BalanceQueryResult.class);
					// Only the masked card number is passed to the result screen.
					intent.putExtra("cardNo", StringUtils.hideString(emvCard.getCardNo(), 4, 4));
					intent.putExtra("BALINF", StringUtils.object2String(result.get("BALINF")));
					startActivity(intent);
					// Finishing means back navigation from the result screen skips this one.
					finish();
				}else if("099990".equals(result.get("RSPCOD")))
				{
					checkLogin();
				}else
				{
					// Other codes open ShowMsgActivity with the code and message and leave this
					// screen open. A retry re-reads the PIN because each branch reassigns payWd.
					showMsg(StringUtils.object2String(result.get("RSPCOD")), StringUtils.object2String(result.get("RSPMSG")));
				}
			}else
			{
				Toast.makeText(BalanceQueryActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
