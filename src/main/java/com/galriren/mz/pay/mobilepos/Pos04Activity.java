/*
 * Drives a card reader through EmvSwipeController to read a card for the order passed in the
 * intent, then hands the card data to the next screen chosen by the order type. onCreate builds
 * the controller, order and card-info object, then starts a card check; the reader answers through
 * MyEmvListener callbacks on this activity. A swiped stripe fills emvCardInfo and calls nextStep
 * at once, while a chip card for the recharge type runs the EMV sequence (amount, terminal time,
 * PIN, online process) and reaches nextStep from onReturnBatchData. The callbacks share
 * controller, emvCardInfo, pd and tvMessage, and onDestroy nulls controller and pd, which several
 * callbacks check before use.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.AutoConfigError;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionType;
import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.bank.BalanceQueryActivity;
import com.galriren.mz.pay.bank.SignUploadActivity;
import com.galriren.mz.pay.bank.UploadSignActivity;
import com.galriren.mz.pay.beans.EmvCardInfo;
import com.galriren.mz.pay.beans.OrderBean;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * POS 刷卡界面
 */
public class Pos04Activity extends BaseActivity {

	/**
	 * Set to null in onDestroy; only the delayed check thread, onDevicePlugged and onDestroy test
	 * for null before calling it.
	 */
	private EmvSwipeController controller;// 刷卡器

	/**
	 * The same object the order holds, so every setter call on it also changes the orderInfo
	 * passed on by nextStep.
	 */
	private EmvCardInfo emvCardInfo;// 刷卡的信息

	private TextView tvMessage;// 各种提示

	/**
	 * Shown while waiting on startEmv or the online process, and cancelled by display-text, PIN
	 * confirm, batch-data, device-info and transaction-result callbacks.
	 */
	private ProgressDialog pd;// 进度条

	/**
	 * Read from the "orderInfo" extra; its order type string picks the layout, whether chip cards
	 * start EMV, and the next screen.
	 */
	private OrderBean orderInfo;// 订单信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pos_activity);
		// initData must run first because initView reads orderInfo and controller.
		initData();
		initView();
	}

	private void initData() {
		pd = new ProgressDialog(this);
		controller = new EmvSwipeController(Pos04Activity.this, new MyEmvListener());
		// The extra must be present: a null order throws NullPointerException on the next line.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		// An order that already carries card info keeps that object, so earlier data is
		// overwritten field by field rather than discarded.
		if (orderInfo.getEmvCardInfo() == null) {
			emvCardInfo = new EmvCardInfo();
			orderInfo.setEmvCardInfo(emvCardInfo);
		} else {
			emvCardInfo = orderInfo.getEmvCardInfo();
		}
	}

	private void initView() {

		((TextView) findViewById(R.id.pa_tv_title)).setText(orderInfo.getOrderType());
		tvMessage = ((TextView) findViewById(R.id.pa_tv_message));
		// The bind-reader order type has no amount, so its clear-form, money and wave views are
		// hidden and no amount or clear form is set.
		if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
			findViewById(R.id.pa_view_clear_form).setVisibility(View.GONE);
			findViewById(R.id.pa_view_money).setVisibility(View.GONE);
			findViewById(R.id.wave).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.pa_tv_clear_method)).setText(orderInfo.getClearForm());
			((TextView) findViewById(R.id.pa_tv_amount)).setText(orderInfo.getAmountSum());
		}
		if (controller == null) {
			tvMessage.setText("初始化失败");
		} else {
			if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
				// The bind-reader type starts the card check after a 5000 ms sleep on a background
				// thread; every other type starts it at once on the main thread.
				new Thread() {
					public void run() {
						try {
							// An interrupt only prints the stack trace; the check still runs
							// afterwards.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// 界面可能已在等待期间销毁
						EmvSwipeController current = controller;
						if (current != null) {
							current.checkCard();
						}
					};
				}.start();
			} else {
				controller.checkCard();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (controller != null) {
			// Audio is stopped and the controller reset before the field is nulled, so later
			// callbacks and the delayed thread that test it see null.
			controller.stopAudio();
			controller.resetEmvSwipeController();
			controller = null;
		}
		if (pd != null) {
			// Dismissed so the dialog does not outlive the activity; nulling it makes the
			// callbacks' pd checks skip it.
			pd.dismiss();
			pd = null;
		}
	}

	/**
	 * 根据请求类型跳转到不同的页面
	 */
	protected void nextStep() {
		// The recharge type packs card data into a "CardPayData" bundle with tratyp "04" and
		// finishes, so back navigation does not return here; PERIOD, PAYPWD and DCdata go out as
		// empty strings.
		if ("账户充值".equals(orderInfo.getOrderType())) {
			Intent intent = new Intent(this, UploadSignActivity.class);
			Bundle b = new Bundle();
			b.putString("tratyp", "04");
			b.putString("TXAMT", orderInfo.getAmountSum());
			b.putString("trmmodno", emvCardInfo.getTrmmodno());
			b.putString("PERIOD", "");
			b.putString("PAY_TYPE", emvCardInfo.getMediaType());
			b.putString("ENCBATCH", emvCardInfo.getEncBatch());
			b.putString("PAYPWD", "");
			b.putString("cardNo", emvCardInfo.getCardNo());
			b.putString("randomNum", emvCardInfo.getEncTrackRandom());
			b.putString("encTrackData", emvCardInfo.getTrack());
			b.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
			b.putString("DCdata", "");
			b.putString("ICnumber", emvCardInfo.getICnumber());
			intent.putExtra("CardPayData", b);
			intent.putExtra("value", getIntent().getStringExtra("value"));
			startActivity(intent);
			finish();
		} else if ("账户余额查询".equals(orderInfo.getOrderType())) {
			// No track data means the card read yielded nothing usable: a toast is shown and the
			// activity stays open for another try.
			if (emvCardInfo.getTrack() == null || "".equals(emvCardInfo.getTrack())) {
				Toast.makeText(Pos04Activity.this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, BalanceQueryActivity.class);
			// tratyp is set before putExtra so the serialized order carries it; unlike the
			// recharge branch, this activity is not finished.
			emvCardInfo.setTratyp("04");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		} else if ("转账汇款".equals(orderInfo.getOrderType())) {
			if (emvCardInfo.getTrack() == null || "".equals(emvCardInfo.getTrack())) {
				Toast.makeText(Pos04Activity.this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, SignUploadActivity.class);
			emvCardInfo.setTratyp("04");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}else if ("信用卡还款".equals(orderInfo.getOrderType())) {
			if (emvCardInfo.getTrack() == null || "".equals(emvCardInfo.getTrack())) {
				Toast.makeText(Pos04Activity.this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, SignUploadActivity.class);
			emvCardInfo.setTratyp("04");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
	}

	/**
	 * An inner class, so every callback reads and writes the activity's fields directly; the empty
	 * callbacks ignore those reader events.
	 */
	class MyEmvListener implements EmvSwipeControllerListener {
		@Override
		public void onAutoConfigCompleted(boolean isDefaultSettings, String message) {

		}

		@Override
		public void onAutoConfigError(AutoConfigError autoConfigError) {

		}

		@Override
		public void onAutoConfigProgressUpdate(double percentage) {

		}

		@Override
		public void onBatteryLow(BatteryStatus batteryStatus) {

		}

		@Override
		public void onDeviceHere(boolean isHere) {

		}

		@Override
		public void onDevicePlugged() {
			// A newly plugged reader restarts the card check; the null test skips it after
			// onDestroy.
			if (controller != null) {
				controller.checkCard();
			}
		}

		@Override
		public void onDeviceUnplugged() {
			tvMessage.setText("请插入刷卡器");
		}

		@Override
		public void onError(Error errorState) {
			// Only a timeout cancels the progress dialog and changes the on-screen message; the
			// other listed errors show a toast, and unlisted errors are ignored.
			if (errorState == Error.TIMEOUT) {
				if (pd != null)
					pd.cancel();
				tvMessage.setText("装置未响应,可能是电量不够了！");
			} else if (errorState == Error.CMD_NOT_AVAILABLE) {
				Toast.makeText(Pos04Activity.this, "命令不可用", Toast.LENGTH_SHORT).show();
			} else if (errorState == Error.DEVICE_RESET) {
				Toast.makeText(Pos04Activity.this, "装置已重置", Toast.LENGTH_SHORT).show();
			} else if (errorState == Error.UNKNOWN) {
				Toast.makeText(Pos04Activity.this, "未知错误", Toast.LENGTH_SHORT).show();
			} else if (errorState == Error.DEVICE_BUSY) {
				Toast.makeText(Pos04Activity.this, "加载中请稍后", Toast.LENGTH_SHORT).show();
			} else if (errorState == Error.INPUT_OUT_OF_RANGE) {
				Toast.makeText(Pos04Activity.this, "超出范围的输入", Toast.LENGTH_SHORT).show();
			} else if (errorState == Error.INPUT_INVALID_FORMAT) {
				Toast.makeText(Pos04Activity.this, "输入格式无效", Toast.LENGTH_SHORT).show();
			} else if (errorState == Error.INPUT_ZERO_VALUES) {
				Toast.makeText(Pos04Activity.this, "输入是零值", Toast.LENGTH_SHORT).show();
			} else if (errorState == Error.INPUT_INVALID) {
				Toast.makeText(Pos04Activity.this, "输入无效", Toast.LENGTH_SHORT).show();
			} else if (errorState == Error.CASHBACK_NOT_SUPPORTED) {
				Toast.makeText(Pos04Activity.this, "不支持提款", Toast.LENGTH_SHORT).show();
			} else if (errorState == Error.CRC_ERROR) {
				Toast.makeText(Pos04Activity.this, "CRC错误", Toast.LENGTH_SHORT).show();
			} else if (errorState == Error.COMM_ERROR) {
				Toast.makeText(Pos04Activity.this, "通信错误", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onNoDeviceDetected() {
			tvMessage.setText("未检测到刷卡器");
		}

		@Override
		public void onPowerDown() {

		}

		@Override
		public void onRequestAdviceProcess(String arg0) {

		}

		@Override
		public void onRequestCheckServerConnectivity() {

		}

		@Override
		public void onRequestClearDisplay() {

		}

		@Override
		public void onRequestDisplayText(DisplayText displayText) {
			// Starts empty, so a DisplayText value with no branch below clears the message line.
			String msg = "";
			if (displayText == DisplayText.AMOUNT) {
				msg = "提款";
			} else if (displayText == DisplayText.AMOUNT_OK_OR_NOT) {
				msg = "金额OK？";
			} else if (displayText == DisplayText.APPROVED) {
				msg = "已批准";
			} else if (displayText == DisplayText.CALL_YOUR_BANK) {
				msg = "请致电您的银行";
			} else if (displayText == DisplayText.CANCEL_OR_ENTER) {
				msg = "输入或取消";
			} else if (displayText == DisplayText.CARD_ERROR) {
				msg = getString(R.string.card_error);
			} else if (displayText == DisplayText.DECLINED) {
				msg = "拒绝";
			} else if (displayText == DisplayText.ENTER_AMOUNT) {
				msg = getString(R.string.enter_amount);
			} else if (displayText == DisplayText.ENTER_PIN) {
				msg = "请输入密码";
			} else if (displayText == DisplayText.INCORRECT_PIN) {
				msg = getString(R.string.incorrect_pin);
			} else if (displayText == DisplayText.INSERT_CARD) {
				msg = getString(R.string.insert_card);
			} else if (displayText == DisplayText.NOT_ACCEPTED) {
				msg = getString(R.string.not_accepted);
			} else if (displayText == DisplayText.PIN_OK) {
				msg = getString(R.string.pin_ok);
			} else if (displayText == DisplayText.PLEASE_WAIT) {
				msg = getString(R.string.wait);
			} else if (displayText == DisplayText.PROCESSING_ERROR) {
				msg = getString(R.string.processing_error);
			} else if (displayText == DisplayText.REMOVE_CARD) {
				msg = getString(R.string.remove_card);
			} else if (displayText == DisplayText.USE_CHIP_READER) {
				msg = getString(R.string.use_chip_reader);
			} else if (displayText == DisplayText.USE_MAG_STRIPE) {
				msg = getString(R.string.use_mag_stripe);
			} else if (displayText == DisplayText.TRY_AGAIN) {
				msg = getString(R.string.try_again);
			} else if (displayText == DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE) {
				msg = getString(R.string.refer_payment_device);
			} else if (displayText == DisplayText.TRANSACTION_TERMINATED) {
				msg = "操作被终止";
			} else if (displayText == DisplayText.TRY_ANOTHER_INTERFACE) {
				msg = getString(R.string.try_another_interface);
			} else if (displayText == DisplayText.ONLINE_REQUIRED) {
				msg = getString(R.string.online_required);
			} else if (displayText == DisplayText.PROCESSING) {
				msg = getString(R.string.processing);
			} else if (displayText == DisplayText.WELCOME) {
				msg = getString(R.string.welcome);
			} else if (displayText == DisplayText.PRESENT_ONLY_ONE_CARD) {
				msg = getString(R.string.present_one_card);
			} else if (displayText == DisplayText.CAPK_LOADING_FAILED) {
				msg = getString(R.string.capk_failed);
			} else if (displayText == DisplayText.LAST_PIN_TRY) {
				msg = getString(R.string.last_pin_try);
			}
			tvMessage.setText(msg);
			// Any reader prompt also hides the progress dialog so the prompt is visible.
			if (pd != null)
				pd.cancel();
		}

		@Override
		public void onRequestFinalConfirm() {
			// The final confirmation is always answered true without asking the user.
			controller.sendFinalConfirmResult(true);
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
			// A fixed response is sent back to the reader before the tlv is decoded.
			controller.sendOnlineProcessResult("8A023030");
			// Decodes the tlv into a map of tag or field names to values, which the lines below
			// copy into emvCardInfo.
			Hashtable<String, String> decodeData = EmvSwipeController.decodeTlv(tlv);
			Object[] keys = decodeData.keySet().toArray();
			Arrays.sort(keys);
			String content = "";
			for (Object key : keys) {
				String value = decodeData.get(key);
				content += key + ": " + value + "\n";
			}
			emvCardInfo.setEncTrackRandom(decodeData.get("encTrack2EqRandomNumber"));
			emvCardInfo.setTrack("0|24|0|" + decodeData.get("encTrack2Eq"));
			emvCardInfo.setCardNo(decodeData.get("maskedPAN"));
			emvCardInfo.setEncBatch(decodeData.get("encOnlineMessage"));
			emvCardInfo.setPeriod(decodeData.get("5f24"));
			// The KSN is upper-cased and cut to its first 12 characters, so a 20-character KSN
			// keeps characters 0 to 11; a missing key throws NullPointerException.
			String trmmodno = decodeData.get("onlineMessageKsn").toUpperCase();
			if (trmmodno.length() > 12) {
				trmmodno = trmmodno.substring(0, 12);
			}
			emvCardInfo.setTrmmodno(trmmodno);
			emvCardInfo.setDCdata(EmvSwipeController.viposGetIccData(tlv));
			String ICnumber = decodeData.get("5f34");
			// Pads the tag value with one leading zero only: "01" becomes "001", and "1" becomes
			// "01"; a missing tag throws NullPointerException.
			if (ICnumber.length() < 3) {
				ICnumber = "0" + ICnumber;
			}
			emvCardInfo.setICnumber(ICnumber);
			// The progress dialog stays up until batch data or a transaction result arrives.
			if (pd != null) {
				pd.setMessage("请稍后...");
				pd.show();
			}
		}

		@Override
		public void onRequestPinEntry() {
			// 用原生的系统 的dialog展示
			AlertDialog.Builder builder = new AlertDialog.Builder(Pos04Activity.this);
			// 获取自定义布局文件的视图
			final View view = LayoutInflater.from(Pos04Activity.this).inflate(R.layout.pin_dialog, null);
			// The dialog is not cancelable, so it closes only through its confirm or cancel
			// button.
			builder.setView(view);
			final Dialog dialog = builder.create();
			dialog.setCancelable(false);
			view.findViewById(R.id.pd_btn_confirm_button).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String pin = ((EditText) view.findViewById(R.id.pd_et_pin)).getText().toString();
					// Fewer than 6 characters shows a toast and keeps the dialog open; 6 or more
					// are accepted without an upper limit.
					if (pin.length() < 6) {
						Toast.makeText(Pos04Activity.this, "密码输入不正确,请重新输入", Toast.LENGTH_SHORT).show();
					} else {
						controller.sendPinEntryResult(pin);
						// onReturnBatchData tests this stored value; if confirm never succeeds it
						// stays empty and that callback ends the activity with a timeout toast.
						emvCardInfo.setPayPwd(pin);
						if (dialog != null) {
							dialog.cancel();
						}
						if (pd != null) {
							pd.cancel();
						}
					}
				}
			});
			view.findViewById(R.id.pd_btn_cancel_button).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Cancelling tells the reader to drop PIN entry and then closes this activity.
					controller.cancelPinEntry();
					if (dialog != null) {
						dialog.cancel();
						finish();
					}
				}
			});
			dialog.show();
		}

		@Override
		public void onRequestReferProcess(String referData) {

		}

		@Override
		public void onRequestSelectApplication(ArrayList<String> aidList) {

		}

		@Override
		public void onRequestSetAmount() {
			// Sends the order amount, an empty second amount, code "156" and the GOODS type.
			controller.setAmount(orderInfo.getAmountSum(), "", "156", TransactionType.GOODS);
		}

		@Override
		public void onRequestTerminalTime() {
			// The terminal time is a 12-digit string of two-digit year, month, day, hour, minute
			// and second from the device clock.
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			String terminalTime = sdf.format(Calendar.getInstance().getTime());
			controller.sendTerminalTime(terminalTime);
		}

		@Override
		public void onRequestVerifyID(String arg0) {

		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnBatchData(String tlv) {
			// Batch data ends the chip-card flow, so the progress dialog is hidden before checking
			// the PIN.
			if (pd != null) {
				pd.cancel();
			}
			if (emvCardInfo.getPayPwd() == null || "".equals(emvCardInfo.getPayPwd())) {
				Toast.makeText(Pos04Activity.this, "密码输入超时", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			nextStep();
		}

		@Override
		public void onReturnCancelCheckCardResult(boolean arg0) {

		}

		@Override
		public void onReturnCheckCardResult(CheckCardResult cardResult, Hashtable<String, String> decodeData) {
			// NONE ends the screen after setting the timeout text.
			if (CheckCardResult.NONE == cardResult) {
				tvMessage.setText("操作超时");
				finish();
			} else if (CheckCardResult.ICC == cardResult) {

				// Only the recharge type starts EMV for a chip card; other types get no further
				// handling in this branch.
				if ("账户充值".equals(orderInfo.getOrderType())) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
					String terminalTime = sdf.format(Calendar.getInstance().getTime());
					// 初始化配置
					Hashtable<String, String> data = new Hashtable<String, String>();
					data.put("terminalTime", terminalTime);
					// All five reader timeouts are sent as "30"; the unit is defined by the
					// reader.
					data.put("checkCardTimeout", "30");
					data.put("setAmountTimeout", "30");
					data.put("selectApplicationTimeout", "30");
					data.put("finalConfirmTimeout", "30");
					data.put("onlineProcessTimeout", "30");
					// A SecureRandom long formatted as 16 uppercase hex digits, zero-padded, with
					// negative values printed as their two's-complement bits, so 255 gives
					// "00000000000000FF".
					data.put("randomNumber", String.format("%016X", new SecureRandom().nextLong()));
					// startEmv leads to onRequestSetAmount, onRequestTerminalTime, PIN entry and
					// the online process, so a progress dialog covers the wait.
					controller.startEmv(data);
					if (pd != null) {
						pd.setMessage("请稍后...");
						pd.show();
					}
				}
			} else if (cardResult == CheckCardResult.NOT_ICC) {
				// 接触式芯片卡不正确
				tvMessage.setText("不是正确的ICC卡");
				Hashtable<String, String> emptyList = new Hashtable<String, String>();
				// A wrong chip card restarts the check so the user can present another card.
				controller.checkCard();
			} else if (cardResult == CheckCardResult.BAD_SWIPE) {
				// 刷卡失败
				tvMessage.setText("刷卡失败");
				// A failed swipe restarts the check so the user can swipe again.
				controller.checkCard();
			} else if (cardResult == CheckCardResult.MCR) {
				String ksn = decodeData.get("ksn");
				String randomNumber = decodeData.get("randomNumber");
				String encTrack2 = decodeData.get("encTrack2");
				String encTrack3 = decodeData.get("encTrack3");

				// Needs a KSN of at least 12 characters, else substring throws; the first 12 are
				// upper-cased and stored as trmmodno.
				emvCardInfo.setTrmmodno(ksn.substring(0, 12).toUpperCase());
				emvCardInfo.setEncTrackRandom(randomNumber);
				// Track 2 and track 3 are joined with no separator after the fixed prefix.
				emvCardInfo.setTrack("0|24|0|" + encTrack2 + encTrack3);
				// The stripe path goes straight to nextStep with no PIN entry or card number,
				// unlike the chip path.
				nextStep();
			} else if (cardResult == CheckCardResult.NO_RESPONSE) {
			} else if (cardResult == CheckCardResult.TRACK2_ONLY) {
			} else if (cardResult == CheckCardResult.NFC_TRACK2) {
			} else if (cardResult == CheckCardResult.USE_ICC_CARD) {
			}
		}

		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> arg0) {
			// Device info also hides the progress dialog and moves on through nextStep.
			if (pd != null) {
				pd.cancel();
			}
			nextStep();
		}

		@Override
		public void onReturnEmvCardDataResult(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnEmvCardNumber(String arg0) {

		}

		@Override
		public void onReturnEncryptDataResult(String arg0, String arg1) {

		}

		@Override
		public void onReturnEncryptPinResult(String arg0, String arg1) {

		}

		@Override
		public void onReturnKsn(Hashtable<String, String> arg0) {

		}

		@Override
		public void onReturnNfcDataResult(NfcDataExchangeStatus arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOffNfcResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

		}

		@Override
		public void onReturnPowerOnNfcResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnReadTerminalSettingResult(TerminalSettingStatus arg0, String arg1) {

		}

		@Override
		public void onReturnReversalData(String arg0) {

		}

		@Override
		public void onReturnStartEmvResult(StartEmvResult arg0, String arg1) {

		}

		@Override
		public void onReturnTransactionLog(String arg0) {

		}

		@Override
		public void onReturnTransactionResult(TransactionResult transactionResult) {
			// This overload shows the failure text whatever the result value is.
			if (pd != null) {
				pd.cancel();
			}
			tvMessage.setText("交易失败");
		}

		@Override
		public void onReturnTransactionResult(TransactionResult transactionResult,
				Hashtable<String, String> decodeData) {

		}

		@Override
		public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus arg0) {

		}

		@Override
		public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> arg0) {

		}

		@Override
		public void onReturnViposExchangeApduResult(String arg0) {

		}

		@Override
		public void onWaitingForCard() {
			// Prompt shown while the reader waits for a swipe or insert.
			tvMessage.setText("请刷卡或插卡");
		}
	}

}
