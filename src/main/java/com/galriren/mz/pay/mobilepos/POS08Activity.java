/*
 * Drives an audio card reader for one payment order: it opens the reader, reads a swiped or chip
 * card, then hands the captured card data to the next screen. For a binding order it instead loads
 * keys from the server into the reader. onCreate opens the reader. When onRequestQposConnected
 * fires, the order type decides between a trade (doTrade) and a plain reader id request. Trade
 * callbacks fill the shared emvCard, and both a good swipe and an approved chip transaction
 * request the reader id, so onQposIdResult is where card orders move to the next activity. For
 * binding, InitTask fetches the keys, then setMasterKey, onReturnSetMasterKeyResult and
 * onRequestUpdateWorkKeyResult run in that order before BoundMobilePos opens.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.BoundMobilePos;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.bank.BalanceQueryActivity;
import com.galriren.mz.pay.bank.SignUploadActivity;
import com.galriren.mz.pay.bank.UploadSignActivity;
import com.galriren.mz.pay.beans.EmvCardInfo;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;
import com.dspread.xpos.QPOSService;
import com.dspread.xpos.QPOSService.Display;
import com.dspread.xpos.QPOSService.DoTradeResult;
import com.dspread.xpos.QPOSService.EmvOption;
import com.dspread.xpos.QPOSService.Error;
import com.dspread.xpos.QPOSService.TransactionResult;
import com.dspread.xpos.QPOSService.TransactionType;
import com.dspread.xpos.QPOSService.UpdateInformationResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * pos机刷卡、初始化
 *
 */
public class POS08Activity extends BaseActivity {

	/**
	 * Reader service created in open(). Every listener callback and helper method below calls into
	 * it. It stays null when getInstance returns nothing for the requested mode.
	 */
	private QPOSService pos;
	private MyPosListener listener;
	private TextView tvMessage;
	/**
	 * Set by onRequestSetAmount (a cent count such as "29", or "FFFFFFFF" from onGetPosComm),
	 * shown by onRequestFinalConfirm, and reset to "" after every transaction result.
	 */
	private String amount = "";
	private String cashbackAmount="";
	/**
	 * Set when the user cancels the PIN dialog. It makes onRequestFinalConfirm decline without
	 * asking, and only a recharge connection resets it to false.
	 */
	private boolean isPinCanceled = false;
	/**
	 * Device address that message 1002 passes to connectBluetoothDevice.
	 */
	protected String blueTootchAddress = "";
	/** Type code of this reader: tratyp of a recharge and POSTYPE of a binding. */
	protected String posTratyp = "08";
	/**
	 * The key fields are filled in pairs (key, check value) from a successful InitTask response.
	 * The master pair goes to setMasterKey; the pin, track and mac pairs are sent by
	 * onReturnSetMasterKeyResult, so they must be stored before the master key result arrives.
	 */
	private String mainKey;
	private String mainKeyCV;
	private String trackKey;
	private String trackKeyCV;
	private String pinKey;
	private String pinKeyCV;
	private String macKey;
	private String macKeyCV;
	private Dialog dialog;
	/**
	 * The same object as orderInfo's card info, because onCreate either takes it from orderInfo or
	 * attaches a new one. Values the callbacks write here therefore travel inside orderInfo to the
	 * next activity.
	 */
	private EmvCardInfo emvCard;
	private OrderBean orderInfo;// 订单信息
	private ListView appListView;
	/**
	 * True only between an onGetPosComm with mod 1 and the next onRequestSetAmount. In that window
	 * the raw order amount is sent instead of a cent count.
	 */
	private boolean isPosComm = false;
	/**
	 * what 1 shows msg.obj as a toast and in tvMessage. The PIN dialog and the master key result
	 * post here rather than touching the views directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				Toast.makeText(POS08Activity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				tvMessage.setText(msg.obj.toString());
			}
		}
	};
	private enum POS_TYPE {
		BLUETOOTH, AUDIO, UART, USB
	};

	private POS_TYPE posType = POS_TYPE.AUDIO;
	/**
	 * 14-digit local time in yyyyMMddHHmmss form. It is taken when the activity is constructed,
	 * refreshed when a recharge order connects, and sent back in onRequestTime.
	 */
	private String terminalTime = (new SimpleDateFormat("yyyyMMddHHmmss"))
			.format((Calendar.getInstance().getTime()));
	/**
	 * Passed unchanged to both setAmount calls.
	 */
	private String currencyCode = "156";
	private TransactionType transactionType = TransactionType.GOODS;
	/**
	 * Raised by message 1001 and cleared once message 1002 has asked for the Bluetooth connection.
	 */
	private boolean selectBTFlag = false;
	/**
	 * Taken right after openReader so onRequestQposConnected can show how long the connection
	 * took.
	 */
	private long start_time = 0L;

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 setContentView(R.layout.pos_activity);
	 // The intent must carry an orderInfo extra; its order type is used without a null check here
	 // and in every callback.
	 orderInfo= (OrderBean) getIntent().getSerializableExtra("orderInfo");
		 TextView textView=(TextView) findViewById(R.id.pa_tv_title);
		 textView.setText(orderInfo.getOrderType());
		 // Reusing an existing card info keeps data already attached to the order; otherwise a
		 // fresh one is attached so later screens see what the callbacks store.
		 if(orderInfo.getEmvCardInfo()!=null){
			 emvCard=orderInfo.getEmvCardInfo();
		 }else{
			 emvCard=new EmvCardInfo();
			 orderInfo.setEmvCardInfo(emvCard);
		 }

	 // Opening starts the connect sequence, which ends in onRequestQposConnected.
	 openReader();
	 start_time = (new Date()).getTime();
		 tvMessage= (TextView) findViewById(R.id.pa_tv_message);
		 // Only the recharge order shows clearing method, amount and the wave view; every other
		 // order type hides them.
		 if(!"账户充值".equals(orderInfo.getOrderType())){
			 findViewById(R.id.pa_view_clear_form).setVisibility(View.GONE);
			 findViewById(R.id.pa_view_money).setVisibility(View.GONE);
			 findViewById(R.id.wave).setVisibility(View.GONE);
		 }else{
			 ((TextView) findViewById(R.id.pa_tv_clear_method)).setText(orderInfo.getClearForm());
			 ((TextView) findViewById(R.id.pa_tv_amount)).setText(orderInfo.getAmountSum());
			 // The "value" extra overrides the clearing method label just set from orderInfo:
			 // "01", "02", "04" and "06" each map to a fixed label, and any other value keeps
			 // orderInfo.getClearForm().
			 TextView tvClearMethod=  (TextView) findViewById(R.id.pa_tv_clear_method);
			 String value=	 getIntent().getStringExtra("value");
			 if("01".equals(value)){
				 tvClearMethod.setText("隔日到账");
			 }else if("02".equals(value)){
				 tvClearMethod.setText("当日到账");
			 }else if("04".equals(value)){
				 tvClearMethod.setText("账户充值");
			 }else if("06".equals(value)){
				 tvClearMethod.setText("活动充值");
			 }
		 }
	 }
	/** Opens the audio reader; a Bluetooth reader connects through message 1001 instead. */
	protected void openReader() {
	// open() must succeed before openAudio, since openAudio is called on the pos field that open()
	// assigns.
	open(QPOSService.CommunicationMode.AUDIO);
	pos.openAudio();
	}
	protected void open(QPOSService.CommunicationMode mode) {
	// Each call makes a new listener and rebinds the reader to it, so only the latest listener
	// receives callbacks.
	listener = new MyPosListener();
	pos = QPOSService.getInstance(mode);
	if (pos == null) {
	tvMessage.setText("连接模式错误");
	return;
	}
	pos.setConext(getApplicationContext());
	// Callbacks are posted to the looper of the thread calling open; from onCreate that is the UI
	// thread, which lets the listener update views directly.
	Handler handler = new Handler(Looper.myLooper());
	pos.initListener(handler, listener);
	}
	private void close() {
	if (pos != null) {
	pos.closeAudio();
	}
	}
	@Override
	public void onPause() {
		super.onPause();

	}
	@Override
	public void onResume() {
		super.onResume();

	}
	@Override
	public void onDestroy() {
	super.onDestroy();
	// The audio channel is closed before the service's own onDestroy, and both steps are skipped
	// when pos is null.
	close();
	if (pos != null) {
	pos.onDestroy();
	}
	}
	/**
	 * Only the confirm dialog kept in the dialog field is dismissed; the PIN dialog is a local and
	 * is closed only by its own buttons.
	 */
	public void dismissDialog() {
	if (dialog != null) {
	dialog.dismiss();
	dialog = null;
	}
	}
	private void clearDisplay() {
	tvMessage.setText("");
	}
	/**
	 * Posts a bare code to mHandler so the action runs later on the main looper instead of inside
	 * the caller.
	 */
	protected void sendMsg(int what) {
	Message msg = new Message();
	msg.what = what;
	mHandler.sendMessage(msg);
	}
	/**
	 * Codes form a small state machine. 1001 shows a connecting message and posts 1002; 1002
	 * connects Bluetooth to blueTootchAddress; 1003 starts a trade; 8003 appends the NFC batch TLV
	 * to the current message. Other codes are ignored.
	 */
	private Handler mHandler = new Handler() {
	public void handleMessage(Message msg) {
	super.handleMessage(msg);
	switch (msg.what) {
	case 1002:
	pos.connectBluetoothDevice(true, 25, blueTootchAddress);
	selectBTFlag = false;
	break;
	case 1003:
	pos.doTrade(30);// start do trade
	break;
	case 8003:
	Hashtable<String, String> h = pos.getNFCBatchData();
	// The "tlv" entry is appended after the current text, so repeated 8003 messages keep growing
	// the display.
	String strNFCBatchData = h.get("tlv");
	strNFCBatchData = tvMessage.getText().toString()
			+ "\nNFCbatchData: " + strNFCBatchData;
	tvMessage.setText(strNFCBatchData);
	break;
	case 1001:
	selectBTFlag = true;
	tvMessage.setText("连接设备中，请稍后...");
	sendMsg(1002);
	break;
	default:
	break;
	}
	}
	};

	/**
	 * Single receiver for all reader callbacks. It reads the order type from orderInfo to pick the
	 * next step, writes card data into emvCard, and uses the pos field to answer the reader's
	 * requests.
	 */
	class MyPosListener implements QPOSService.QPOSServiceListener {
		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			// This runs on every id result, so tratyp is reset to posTratyp each time. Balance query,
			// transfer and credit-card repayment overwrite it from the intent before leaving;
			// recharge keeps posTratyp.
			emvCard.setTrmmodno(posIdTable.get("posId"));
			emvCard.setTratyp(posTratyp);
			// Binding sends the reader id, type code and the user's mobile number to InitTask, in
			// that argument order.
			if("绑定刷卡器".equals(orderInfo.getOrderType())){
				String mobile=((AppContext)POS08Activity.this.getApplication()).getUserMobileNumber();
				InitTask task = new InitTask();
				task.execute(emvCard.getTrmmodno(),emvCard.getTratyp(),mobile);
			}else if("账户充值".equals(orderInfo.getOrderType())){
				// Recharge moves on only when a track was captured; with no track this callback
				// does nothing for recharge.
				if (emvCard.getTrack()!=null&&!"".equals(emvCard.getTrack())) {
					Intent intent = new Intent(POS08Activity.this,
							UploadSignActivity.class);
					Bundle b = new Bundle();
					Log.i("QPOSBlueActivity", orderInfo.getOrderType() + "");
					b.putString("tratyp", emvCard.getTratyp());
					b.putString("TXAMT", orderInfo.getAmountSum());
					b.putString("trmmodno", emvCard.getTrmmodno());
					b.putString("PERIOD", "");
					b.putString("PAY_TYPE", emvCard.getMediaType());
					b.putString("ENCBATCH", emvCard.getEncBatch());
					// A non-empty PIN block is sent joined with the PIN random number by a comma,
					// e.g. block "AB12" and random "77" give "AB12,77"; an empty or null block is
					// sent as it is.
					if(emvCard.getPayPwd()!=null&&!"".equals(emvCard.getPayPwd())){
						b.putString("PAYPWD", emvCard.getPayPwd()+","+emvCard.getPinRandom());
					}else{
						b.putString("PAYPWD", emvCard.getPayPwd());
					}
					b.putString("cardNo", "");
					b.putString("randomNum",emvCard.getEncTrackRandom());
					b.putString("encTrackData", emvCard.getTrack());
					// RATE_TYPE and value are copied straight from the intent that started this
					// activity.
					b.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
					b.putString("DCdata", "");
					b.putString("ICnumber", emvCard.getICnumber());
					intent.putExtra("CardPayData", b);
					intent.putExtra("value", getIntent().getStringExtra("value"));
					POS08Activity.this.startActivity(intent);
					POS08Activity.this.finish();
				}
			}else if("账户余额查询".equals(orderInfo.getOrderType())){
				// Balance query, transfer and repayment all pass the whole orderInfo, which
				// already holds emvCard; a missing track only shows a toast asking the user to
				// start again.
				if (emvCard.getTrack()!=null&&!"".equals(emvCard.getTrack())){
					Intent intent=new Intent(POS08Activity.this,BalanceQueryActivity.class);
					emvCard.setTratyp(getIntent().getStringExtra("tratyp"));
					intent.putExtra("orderInfo",orderInfo);
					POS08Activity.this.startActivity(intent);
					POS08Activity.this.finish();
				}else{
					Toast.makeText(POS08Activity.this, "请重新点击开始刷卡", Toast.LENGTH_SHORT).show();
				}
			}else if("转账汇款".equals(orderInfo.getOrderType())){
				if (emvCard.getTrack()!=null&&!"".equals(emvCard.getTrack())){
					Intent intent=new Intent(POS08Activity.this,SignUploadActivity.class);
					emvCard.setTratyp(getIntent().getStringExtra("tratyp"));
					intent.putExtra("orderInfo",orderInfo);
					POS08Activity.this.startActivity(intent);
					POS08Activity.this.finish();
				}else{
					Toast.makeText(POS08Activity.this, "请重新点击开始刷卡", Toast.LENGTH_SHORT).show();
				}
			}else if("信用卡还款".equals(orderInfo.getOrderType())){
				if (emvCard.getTrack()!=null&&!"".equals(emvCard.getTrack())){
					Intent intent=new Intent(POS08Activity.this,SignUploadActivity.class);
					emvCard.setTratyp(getIntent().getStringExtra("tratyp"));
					intent.putExtra("orderInfo",orderInfo);
					POS08Activity.this.startActivity(intent);
					POS08Activity.this.finish();
				}else{
					Toast.makeText(POS08Activity.this, "请重新点击开始刷卡", Toast.LENGTH_SHORT).show();
				}
			}
		}
		@Override
		public void onRequestSignatureResult(byte[] arg0) {

		}
		@Override
		public void onReturnCustomConfigResult(boolean isSuccess, String result) {
			String reString = "Failed";
			if (isSuccess) {
				reString = "Success";
			}
			tvMessage.setText("result: " + reString + "\ndata: " + result);
		}
		@Override
		public void onRequestQposConnected() {
			dismissDialog();
			// Elapsed milliseconds since start_time, formatted by QPOSUtil for display.
			long use_time = (new Date()).getTime() - start_time;
			tvMessage.setText("连接用时："
					+ QPOSUtil.formatLongToTimeStr(use_time, POS08Activity.this));
			// Recharge clears the PIN-cancel flag and refreshes terminalTime before trading, so
			// the time sent in onRequestTime matches this attempt.
			if("账户充值".equals(orderInfo.getOrderType())){
				isPinCanceled=false;
				tvMessage.setText("开始中");
				terminalTime = (new SimpleDateFormat("yyyyMMddHHmmss"))
						.format((Calendar.getInstance().getTime()));
				pos.doTrade(30);
			}else if("绑定刷卡器".equals(orderInfo.getOrderType())){
				// Binding reads no card; it only needs the reader id, which arrives in
				// onQposIdResult.
				pos.getQposId();
			}else if("账户余额查询".equals(orderInfo.getOrderType())){
				// The 30 passed to doTrade matches the trades started elsewhere in this class.
				pos.doTrade(30);
			}else if("转账汇款".equals(orderInfo.getOrderType())){
				pos.doTrade(30);
			}else if("信用卡还款".equals(orderInfo.getOrderType())){
				pos.doTrade(30);
			}
		}
		@Override
		public void onRequestQposDisconnected() {
			dismissDialog();
			tvMessage.setText("请插入装置");
		}
		@Override
		public void onRequestCalculateMac(String calMac) {
			String calMacString = "";
			// A non-empty MAC string is shown as its default-charset bytes passed through
			// QPOSUtil.byteArray2Hex; null or "" is shown unchanged.
			if (calMac != null && !"".equals(calMac)) {
				calMacString = QPOSUtil.byteArray2Hex(calMac.getBytes());
			} else {
				calMacString = calMac;
			}
			tvMessage.setText("calMac: " + calMacString);
		}
		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
		// The first application in the list is always chosen; the list itself is not shown to the
		// user.
		pos.selectEmvApp(0);
		}
		@Override
		public void onRequestSetAmount() {
			// The amount string must parse as a number, or new Double throws. Example: "0.29"
			// times 100 is 28.999999999999996 in double arithmetic, and Math.round turns it into
			// 29, so "29" is sent.
			String amt = orderInfo.getAmountSum();
			Double doubleAmount = new Double(amt);
			// round to whole cents so that binary floating point error does not drop a cent
			int intValueAmount = (int) Math.round(doubleAmount * 100);
			String amount2 = String.valueOf(intValueAmount);
			String cashbackAmount="";
			transactionType = TransactionType.GOODS;
			// After onGetPosComm the raw order amount (e.g. "0.29") is sent and the flag is
			// cleared. The normal path sends the cent string and keeps it for the confirm dialog.
			if (isPosComm) {
				pos.setAmount(amt, cashbackAmount,
						currencyCode, transactionType);
				isPosComm = false;
			} else {
				dismissDialog();
				POS08Activity.this.amount = amount2;
				POS08Activity.this.cashbackAmount = cashbackAmount;
				pos.setAmount(amount2, cashbackAmount,
						currencyCode, transactionType);
				dismissDialog();
			}
		}
		@Override
		public void onRequestOnlineProcess(String tlv) {
			dismissDialog();
			// Values are decoded from the reader's TLV by key. The encrypted tracks, PIN block,
			// random numbers and card sequence number are copied into emvCard for the next screen.
			Hashtable<String, String> decodeData = pos.anlysEmvIccData(tlv);
			emvCard.setEncBatch(decodeData.get("iccdata"));
			emvCard.setPinRandom(decodeData.get("pinRandomNumber"));
			emvCard.setEncTrackRandom(decodeData.get("trackRandomNumber"));
			// The same fixed prefix is put before the encrypted tracks here and in the swipe path
			// of onDoTradeResult.
			emvCard.setTrack("0|24|0|"+decodeData.get("encTracks"));
			emvCard.setPayPwd(decodeData.get("pinBlock"));
			emvCard.setPinRandom(decodeData.get("pinRandomNumber"));
			// The card sequence number is stored with a leading "0".
			emvCard.setICnumber("0"+decodeData.get("cardSquNo"));
			// "02" marks chip data here, while the swipe path stores "01".
			emvCard.setMediaType("02");
			// Answering the online request with a fixed response lets the reader finish and later
			// report through onRequestTransactionResult.
			pos.sendOnlineProcessResult("8A023030");
		}
		@Override
		public void onRequestTime() {
			dismissDialog();
			// Replies with terminalTime as it was last set, not the current time.
			pos.sendTime(terminalTime);
			tvMessage.setText("要求终端时间。已回复");
		}
		@Override
		public void onRequestTransactionResult(TransactionResult transactionResult) {
			if (transactionResult == TransactionResult.APPROVED) {
			String message = "交易成功";
			tvMessage.setText(message);
				// An approved chip transaction requests the reader id, so onQposIdResult runs with
				// emvCard already filled and forwards to the next screen.
				pos.getQposId();
			} else if (transactionResult == TransactionResult.TERMINATED) {
			clearDisplay();
			tvMessage.setText("终止");
			} else if (transactionResult == TransactionResult.DECLINED) {
			tvMessage.setText("不成功");
			} else if (transactionResult == TransactionResult.CANCEL) {
			clearDisplay();
			tvMessage.setText("取消");
			} else if (transactionResult == TransactionResult.CAPK_FAIL) {
			tvMessage.setText("不成功﹝CAPK失败﹞");
			} else if (transactionResult == TransactionResult.NOT_ICC) {
			tvMessage.setText("不是正确的芯片卡");
			} else if (transactionResult == TransactionResult.SELECT_APP_FAIL) {
			tvMessage.setText("不成功（app失败）");
			} else if (transactionResult == TransactionResult.DEVICE_ERROR) {
			tvMessage.setText("装置错误");
			} else if (transactionResult == TransactionResult.CARD_NOT_SUPPORTED) {
			tvMessage.setText("不支持的卡片");
			} else if (transactionResult == TransactionResult.MISSING_MANDATORY_DATA) {
			tvMessage.setText("缺少必要数据");
			} else if (transactionResult == TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS) {
			tvMessage.setText("卡已被锁或无EMV应用程序");
			} else if (transactionResult == TransactionResult.INVALID_ICC_DATA) {
			tvMessage.setText("无效的ICC数据");
			}
			// Runs after every result, approved or not, so a later confirm dialog never shows a
			// stale amount.
			amount = "";
			cashbackAmount = "";
		}
		@Override
		public void onRequestTransactionLog(String tlv) {
			dismissDialog();
			String tlvString = "交易日志";
			String log = tlvString + tlv;
		}
		@Override
		public void onRequestBatchData(String tlv) {
			// Only a status text is shown; the TLV is not stored.
			tvMessage.setText("交易成功，请稍后...");
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {
			String msg = "";
			if (arg0) {
				msg = "set the sleep time success.";
			} else {
				msg = "set the sleep time failed.";
			}
			tvMessage.setText(msg);
		}

		@Override
		public void onGetCardNoResult(String cardNo) {
			tvMessage.setText("cardNo: " + cardNo);

		}

		@Override
		public void onRequestSetPin() {
			// The PIN dialog cannot be dismissed by back or an outside touch, so the user must
			// pick confirm or cancel.
			dismissDialog();
			tvMessage.setText("请输入密码");
			AlertDialog.Builder builder = new AlertDialog.Builder(POS08Activity.this);
			View view = LayoutInflater.from(POS08Activity.this).inflate(R.layout.pin_dialog, null);
			builder.setView(view);
			final Dialog mydialog = builder.create();
			mydialog.setCancelable(false);
			view.findViewById(R.id.pd_btn_confirm_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String pin = ((EditText) view.findViewById(R.id.pd_et_pin)).getText().toString();
					// Only exactly 6 characters are sent to the reader; any other length keeps the
					// dialog open and shows a prompt through handler.
					if (pin.length() == 6) {
						pos.sendPin(pin);
						if (mydialog != null) {
							mydialog.dismiss();
						}
						handler.sendMessage(handler.obtainMessage(1, "密码输入完成，请稍后..."));

					} else {
						handler.sendMessage(handler.obtainMessage(1,
								"请输入6位银行卡密码"));

					}
				}
			});
			view.findViewById(R.id.pd_btn_cancel_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Cancelling marks the PIN as cancelled, tells the reader, closes the
							// dialog and finishes the activity.
							isPinCanceled = true;
							pos.cancelPin();
							if (mydialog != null) {
								mydialog.cancel();
								finish();
							}

						}
					});
			mydialog.show();
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {
			// Work keys are sent whether or not the master key was accepted; only acceptance also
			// shows the success message. The outcome comes back in onRequestUpdateWorkKeyResult.
			if (arg0) {
				pos.udpateWorkKey(pinKey, pinKeyCV, trackKey,
						trackKeyCV, macKey, macKeyCV);
				handler.sendMessage(handler.obtainMessage(1, "主密钥初始化成功"));
			} else {
				pos.udpateWorkKey(pinKey, pinKeyCV, trackKey,
						trackKeyCV, macKey, macKeyCV);
			}

		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {
			String pinBlock = result.get("pinBlock");
			String pinKsn = result.get("pinKsn");
			String msg = "get pin result\n";
			msg += "getString(R.string.pinKsn) " + pinKsn + "\n";
			msg += "getString(R.string.pinBlock) " + pinBlock + "\n";

		}

		@Override
		public void onBluetoothBondFailed() {
			tvMessage.setText("bond failed");
		}

		@Override
		public void onBluetoothBondTimeout() {
			tvMessage.setText("bond timeout");
		}

		@Override
		public void onBluetoothBonded() {
			tvMessage.setText("bond success");

		}

		@Override
		public void onBluetoothBonding() {
			tvMessage.setText("bonding .....");

		}

		@Override
		public void onReturnBatchSendAPDUResult(
				LinkedHashMap<Integer, String> batchAPDUResult) {
			StringBuilder sb=new StringBuilder();
			sb.append("APDU Responses: \n");
			// Each entry becomes "[index]: response", e.g. key 1 with "9000" gives "[1]: 9000".
			for(Map.Entry<Integer, String> entry:batchAPDUResult.entrySet()){
				sb.append("["+ String.valueOf(entry.getKey()) +"]: "+entry.getValue()+"\n");
			}
			tvMessage.setText("\n"+sb.toString());
		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {

		}

		@Override
		public void onUpdatePosFirmwareResult(UpdateInformationResult arg0) {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(UpdateInformationResult arg0) {
			// Only UPDATE_SUCCESS moves on to binding, carrying the reader id and POSTYPE posTratyp.
			// Other results keep the user on this screen.
			if(arg0==UpdateInformationResult.UPDATE_SUCCESS){
				tvMessage.setText("初始化成功");
				Intent intent = new Intent(POS08Activity.this, BoundMobilePos.class);
				intent.putExtra("TRMMODNO", emvCard.getTrmmodno());
				intent.putExtra("POSTYPE", posTratyp);
				POS08Activity.this.startActivity(intent);
				POS08Activity.this.finish();
			}else if(arg0==UpdateInformationResult.UPDATE_FAIL){
				tvMessage.setText("工作密钥更新失败");
			}else if(arg0==UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR){
				tvMessage.setText("工作密钥验证失败");
			}else if(arg0==UpdateInformationResult.UPDATE_PACKET_LEN_ERROR){
				tvMessage.setText("工作密钥长度错误");
			}
		}

		@Override
		public void onReturnReversalData(String arg0) {
			String msg = "反转数据：";
			msg += arg0;
			tvMessage.setText(msg);
		}

		@Override
		public void onError(Error arg0) {

			dismissDialog();
			// Each listed error replaces the message with its own text; an error not listed leaves
			// the current text unchanged.
			if (arg0 == Error.CMD_NOT_AVAILABLE) {
				tvMessage.setText("命令不可用");
			} else if (arg0 == Error.TIMEOUT) {
				tvMessage.setText("装置没有回复");
			} else if (arg0 == Error.DEVICE_RESET) {
				tvMessage.setText("装置已重置");
			} else if (arg0 == Error.UNKNOWN) {
				tvMessage.setText("未知错误");
			} else if (arg0 == Error.DEVICE_BUSY) {
				tvMessage.setText("装置忙");
			} else if (arg0 == Error.INPUT_OUT_OF_RANGE) {
				tvMessage.setText("超出范围的输入");
			} else if (arg0 == Error.INPUT_INVALID_FORMAT) {
				tvMessage.setText("输入格式错误");
			} else if (arg0 == Error.INPUT_ZERO_VALUES) {
				tvMessage.setText("输入必须非零");
			} else if (arg0 == Error.INPUT_INVALID) {
				tvMessage.setText("输入无效");
			} else if (arg0 == Error.CASHBACK_NOT_SUPPORTED) {
				tvMessage.setText("不支持提款");
			} else if (arg0 == Error.CRC_ERROR) {
				tvMessage.setText("CRC错误");
			} else if (arg0 == Error.COMM_ERROR) {
				tvMessage.setText("通讯错误");
			} else if (arg0 == Error.MAC_ERROR) {
				tvMessage.setText("MAC错误");
			} else if (arg0 == Error.CMD_TIMEOUT) {
				tvMessage.setText("操作超时");
			}
		}

		@Override
		public void onGetPosComm(int mod, String amount, String posId) {
			// Only mod 1 starts a trade. It sets isPosComm so the next onRequestSetAmount sends
			// the raw amount and puts the "FFFFFFFF" marker in amount.
			if (mod == 1) {
				isPosComm = true;
				POS08Activity.this.amount = "FFFFFFFF";
				pos.doTrade(30);// start do trade

			}

		}

		@Override
		public void onPinKey_TDES_Result(String pinBlock) {

		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {

			// Missing keys become "", so the summary never shows "null".
			String isSupportedTrack1 = posInfoData.get("isSupportedTrack1") == null ? ""
					: posInfoData.get("isSupportedTrack1");
			String isSupportedTrack2 = posInfoData.get("isSupportedTrack2") == null ? ""
					: posInfoData.get("isSupportedTrack2");
			String isSupportedTrack3 = posInfoData.get("isSupportedTrack3") == null ? ""
					: posInfoData.get("isSupportedTrack3");
			String bootloaderVersion = posInfoData.get("bootloaderVersion") == null ? ""
					: posInfoData.get("bootloaderVersion");
			String firmwareVersion = posInfoData.get("firmwareVersion") == null ? ""
					: posInfoData.get("firmwareVersion");
			String isUsbConnected = posInfoData.get("isUsbConnected") == null ? ""
					: posInfoData.get("isUsbConnected");
			String isCharging = posInfoData.get("isCharging") == null ? ""
					: posInfoData.get("isCharging");
			String batteryLevel = posInfoData.get("batteryLevel") == null ? ""
					: posInfoData.get("batteryLevel");
			String hardwareVersion = posInfoData.get("hardwareVersion") == null ? ""
					: posInfoData.get("hardwareVersion");

			String result = "";
			result += "引导程序版本：" + bootloaderVersion + "\n";
			result += "固件版本" + firmwareVersion + "\n";
			result += "usb" + isUsbConnected + "\n";
			result += "充电" + isCharging + "\n";
			result += "battery_level" + batteryLevel + "\n";
			result += "hardware_version" + hardwareVersion + "\n";
			result += "一磁道" + isSupportedTrack1 + "\n";
			result += "二磁道" + isSupportedTrack2 + "\n";
			result += "三磁道" + isSupportedTrack3 + "\n";
			tvMessage.setText(result);
		}

		@Override
		public void onEmvICCExceptionData(String tlv) {
		}
		@Override
		public void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData) {
			dismissDialog();
			// NONE, NOT_ICC, BAD_SWIPE and NO_RESPONSE only show a message and wait for the user
			// to start again; ICC and MCR carry the trade on.
			if (result == DoTradeResult.NONE) {
				tvMessage.setText("刷卡或插卡已超时\n请按开始再试一次");
			} else if (result == DoTradeResult.ICC) {
				tvMessage.setText("芯片卡插入");
				// A chip card continues in the EMV flow, which leads to amount, PIN, final confirm
				// and online process callbacks.
				pos.doEmvApp(EmvOption.START);
			} else if (result == DoTradeResult.NOT_ICC) {
				tvMessage.setText("不是正确的ICC卡\n请按开始再试一次");
			} else if (result == DoTradeResult.BAD_SWIPE) {
				tvMessage.setText("刷卡不良好\n请再试刷卡");
			} else if (result == DoTradeResult.MCR) {
				emvCard.setTratyp(emvCard.getTratyp());
				// A swipe stores media type "01", the prefixed encrypted tracks and the track
				// random number; no PIN or chip data is collected on this path.
				emvCard.setMediaType("01");
				emvCard.setTrack("0|24|0|"+decodeData.get("encTracks"));
				emvCard.setEncTrackRandom(decodeData.get("trackRandomNumber"));
				// Asking for the reader id hands control to onQposIdResult, which forwards the
				// swipe data.
				pos.getQposId();
				tvMessage.setText("刷卡成功请稍后");
			} else if (result == DoTradeResult.NO_RESPONSE) {
				tvMessage.setText("刷卡或插卡不正常\n请按开始再试一次");
			}
		}
		@Override
		public void onRequestFinalConfirm() {
			dismissDialog();
			// With the PIN already cancelled, the reader is told to decline at once and no dialog
			// appears.
			if (!isPinCanceled) {
				dialog =new Dialog(POS08Activity.this);
				dialog.setContentView(R.layout.confirm_dialog);
				dialog.setTitle("确认金额");
				// Shows the amount as stored by onRequestSetAmount, e.g. "29" for an order of
				// 0.29, with a cashback line only when cashbackAmount is not empty.
				String message = "交易金额: $" + amount;
				if (!cashbackAmount.equals("")) {
					message += ("\n提款: $" + cashbackAmount);
				}
				((TextView)dialog.findViewById(R.id.messageTextView)).setText(message);
				dialog.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pos.finalConfirm(true);
						dialog.dismiss();
					}
				});
				dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pos.finalConfirm(false);
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				pos.finalConfirm(false);
			}
		}
		@Override
		public void onRequestWaitingUser() {
			dismissDialog();
			tvMessage.setText("等待刷卡");
		}
		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {

		}
		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {

		}
		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

		}
		@Override
		public void onReturniccCashBack(Hashtable<String, String> result) {
			// Shows the service code and track block from the result map; missing keys show as
			// "null".
			String iccCashBack = "serviceCode: " + result.get("serviceCode");

			iccCashBack += "\n";
			iccCashBack += "trackblock: " + result.get("trackblock");
			tvMessage.setText(iccCashBack);

		}
		@Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {

		}
		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {

		}
		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

			String randomKeyLen;
			String randomKey;
			String randomKeyCheckValueLen;
			String randomKeyCheckValue;
			// Nothing is shown when the map is null.
			if(map!=null){
				randomKeyLen = map.get("randomKeyLen");
				randomKey = map.get("randomKey");
				randomKeyCheckValueLen = map.get("randomKeyCheckValueLen");
				randomKeyCheckValue = map.get("randomKeyCheckValue");
				tvMessage.setText("randomKeyLen:"+randomKeyLen
						+"\nrandomKey:"+randomKey
						+"\nrandomKeyCheckValueLen:"+randomKeyCheckValueLen
						+"\nrandomKeyCheckValue:"+randomKeyCheckValue);
			}

		}
		@Override
		public void onRequestIsServerConnected() {
			dismissDialog();
			// Always reports the server as connected, without checking.
			pos.isServerConnected(true);
			tvMessage.setText("回复已连线");

		}
		@Override
		public void onRequestDisplay(Display arg0) {
			dismissDialog();
			String msg = "";
			// Each listed display code maps to a fixed text; CLEAR_DISPLAY_MSG and any code not
			// listed leave an empty message.
			if (arg0 == Display.CLEAR_DISPLAY_MSG) {
				msg = "";
			} else if (arg0 == Display.PLEASE_WAIT) {
				msg = "请等待";
			} else if (arg0 == Display.REMOVE_CARD) {
				msg = "交易结束，请取回卡";
			} else if (arg0 == Display.TRY_ANOTHER_INTERFACE) {
				msg = "请尝试另一个接口";
			} else if (arg0 == Display.PROCESSING) {
				msg = "处理中";
			} else if (arg0 == Display.INPUT_PIN_ING) {
				msg = "请输入密码";
			} else if (arg0 == Display.MAG_TO_ICC_TRADE) {
				msg = "请插入芯片卡";
			}
			tvMessage.setText(msg);
		}
		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {

		}

		@Override
		public void onCbcMacResult(String result) {
			// A null or empty result is shown as "cbc_mac:false".
			if(result==null||"".equals(result))
				tvMessage.setText("cbc_mac:false");
			else
				tvMessage.setText("cbc_mac: " + result);
		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {

		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {

		}

	}

	/**
	 * 初始化刷卡器
	 *
	 */
	class InitTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... arg0) {
			String terminalNo=arg0[0];
			String tranType=arg0[1];
			String userMobile=arg0[2];
			HashMap<String, Object> tmCode=new HashMap<String, Object>();
			tmCode.put("TERMID",terminalNo);
			tmCode.put("TRATYP", tranType);
			tmCode.put("USRMP", userMobile);
			// URLUtil builds the request address from the fixed code "822226"; NetCommunicate
			// returns the parsed response map, or null, which onPostExecute treats as a network
			// failure.
			String url=URLUtil.getURL(POS08Activity.this, "822226");
			return NetCommunicate.getData(url, tmCode);
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);
			if (result != null) {
				// Only RSPCOD "000000" counts as success; any other code shows the server's RSPMSG
				// as a toast.
				if ("000000".equals(result.get("RSPCOD"))) {
					mainKey = StringUtils.object2String(result.get("TRANSKEYNEWCT"));// 主密钥
					mainKeyCV = StringUtils.object2String(result.get("TRANSKEYCKVALUE"));// 主密钥校验值
					trackKey = StringUtils.object2String(result.get("ZMKDEKEYECT"));// 磁道密钥
					trackKeyCV = StringUtils.object2String(result.get("ZMKDEKEYCKVALUE"));// 磁道密钥校验值
					pinKey = StringUtils.object2String(result.get("PINKEYCT"));// pin密钥
					pinKeyCV = StringUtils.object2String(result.get("PINKEYCKVALUE"));// pin密钥校验值
					macKey = StringUtils.object2String(result.get("MACKEYCT"));// mac密钥
					macKeyCV = StringUtils.object2String(result.get("MACKEYCKVALUE"));// mac密钥校验值
					// Starts the reader key chain; the remaining keys are used once
					// onReturnSetMasterKeyResult fires.
					pos.setMasterKey(mainKey, mainKeyCV);
				}else{
					Toast.makeText(POS08Activity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(POS08Activity.this, "网络信号差", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void calcMacSingle(String cal) {
		// The input must be a hex string. It is turned into bytes, passed through QPOSUtil.ecb,
		// hex-encoded again and handed to the reader; the MAC arrives later in
		// onRequestCalculateMac.
		byte[] mab = QPOSUtil.HexStringToByteArray(cal);
		byte[] ecb = QPOSUtil.ecb(mab);
		pos.calcMacSingle(QPOSUtil.byteArray2Hex(ecb));
	}
	public void calcMacSingleNoCheck(String cal) {
		byte[] mab = QPOSUtil.HexStringToByteArray(cal);
		byte[] ecb = QPOSUtil.ecb(mab);
		// Same pipeline as calcMacSingle, calling the no-check variant with 10 as its extra
		// argument.
		pos.calcMacSingleNoCheck(QPOSUtil.byteArray2Hex(ecb), 10);
	}
	public void calcMac(String cal) {
		byte[] mab = QPOSUtil.HexStringToByteArray(cal);
		byte[] ecb = QPOSUtil.ecb(mab);
		// Same pipeline, ending in the reader's double-MAC call.
		pos.calcMacDouble(QPOSUtil.byteArray2Hex(ecb));
	}
	public void calcMacNoCheck(String cal) {
		byte[] mab = QPOSUtil.HexStringToByteArray(cal);
		byte[] ecb = QPOSUtil.ecb(mab);
		pos.calcMacDoubleNoCheck(QPOSUtil.byteArray2Hex(ecb), 0, 10);
	}
	public void tdesPin(String pinData) {
		// The PIN data is passed to the reader with fixed arguments 0 and 5; the result arrives in
		// onPinKey_TDES_Result.
		pos.pinKey_TDES(0, pinData, 5);
	}
	public void tdesPinNoCheck(String pinData) {
		pos.pinKey_TDES_NOCHECK(0, pinData, 5);
	}
}
