/*
 * Drives a Bluetooth card reader through a WisePad controller to bind the reader, or to read a
 * card for a top-up or balance-query order, and then hands the collected card data to the next
 * screen. The order type of the incoming order picks the path: binding asks the reader for device
 * info, and the other two start a card check. All reader replies arrive on
 * MyWisePadControllerListener, whose callbacks fill one shared EmvCardInfo step by step and call
 * the controller again to move the transaction on. A swiped card reaches gotoPay from the PIN
 * result, and a chip card reaches it from the batch-data callback after online processing.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.EmvOption;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrintResult;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.TransactionType;
import com.bbpos.wisepad.WisePadController.WisePadControllerListener;
import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.BoundMobilePos;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.bank.BalanceQueryActivity;
import com.galriren.mz.pay.bank.UploadSignActivity;
import com.galriren.mz.pay.beans.EmvCardInfo;
import com.galriren.mz.pay.beans.OrderBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * 蓝牙刷卡器的刷卡界面
 */
public class BBPOSBlueToothActivity extends BaseActivity implements
		OnClickListener {

	// 蓝牙设备名
	protected static final String[] DEVICE_NAMES = new String[] { "A", "B",
			"C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1",
			"2", "3", "4", "5", "6", "7", "8", "9" };

	private Button btnConnection;
	private Button btnOpt;
	private TextView tvTitle;
	private TextView tvMsg;
	private OrderBean orderInfo;
	/**
	 * Order type text from the incoming order; it becomes the button and title text and is
	 * compared against three fixed strings to choose the bind, top-up or balance-query flow.
	 */
	private String orderType;

	/**
	 * Card data built up across several reader callbacks and read in one go by gotoPay, so each
	 * callback must store its fields here before the step that leads to gotoPay.
	 */
	private EmvCardInfo emvCard;
	private WisePadController controller;
	private MyWisePadControllerListener listener;
	/**
	 * Stays null until the connect dialog is first opened, so scan results that arrive earlier
	 * only update foundDevices.
	 */
	private ArrayAdapter<String> arrayAdapter;
	/**
	 * Latest scan result list; dialog rows are added in the same order from the same list, so a
	 * row position is also an index into this list.
	 */
	private List<BluetoothDevice> foundDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pay_by_bbpos_blue_tooth);

		// The listener must exist before getInstance, because the controller is handed it here and
		// reports every reader event to it.
		listener = new MyWisePadControllerListener();
		// 获取控制器实例对象
		controller = WisePadController.getInstance(getApplicationContext(),
				listener);

		// initData runs first because initView writes orderType onto the button and title.
		initData();
		initView();
		// 返回监听
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("BBPOSBlueToothActivity", "back......");
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// 停止扫描
		controller.stopScan();
		// 断开连接
		controller.disconnect();
		// The scan is stopped and the reader disconnected before the activity is torn down, so
		// that no callback touches views after destruction.
		super.onDestroy();
	}

	/**
	 * 接收传递过来的数据
	 */
	private void initData() {
		// The order arrives as the serializable extra orderInfo; if it is absent, the next line
		// throws a NullPointerException.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		orderType = orderInfo.getOrderType();
		emvCard = new EmvCardInfo();
		// A fixed type code that is later sent on as tratyp to the payment screen and as POSTYPE
		// to the bind screen.
		emvCard.setTratyp("L04");
	}

	private void initView() {
		btnConnection = (Button) findViewById(R.id.pbbbt_btn_connection);
		btnOpt = (Button) findViewById(R.id.pbbbt_btn_opt);
		tvTitle = (TextView) findViewById(R.id.pbbbt_tv_title);
		tvMsg = (TextView) findViewById(R.id.pbbt_tv_msg);
		btnOpt.setText(orderType);
		tvTitle.setText(orderType);
		btnConnection.setOnClickListener(this);
		btnOpt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		// These two checks are independent ifs rather than an else-if chain; a view id can match
		// at most one of them.
		if (id == R.id.pbbbt_btn_connection) {
			connectionOpt();
		}
		// 扫描到后，点击操作
		if (id == R.id.pbbbt_btn_opt) {
			// Any order type other than the three known strings makes this button do nothing.
			if ("绑定刷卡器".equals(orderType)) {
				getDeciveInfo();
			} else if ("账户充值".equals(orderType) || "账户余额查询".equals(orderType)) {
				// 卡类型 可以支持IC卡和磁条卡
				Hashtable<String, Object> data = new Hashtable<String, Object>();
				// Accepts either a swipe or a chip insert; the outcome comes back through
				// onReturnCheckCardResult.
				data.put("checkCardMode",
						CheckCardMode.SWIPE_OR_INSERT);
				// 等待操作中..
				controller.checkCard(data);
			}
		}
	}

	/**
	 * 获取刷卡器基本信息
	 */
	private void getDeciveInfo() {
		controller.getDeviceInfo();
	}

	/**
	 * 扫描并连接蓝牙刷卡器
	 */
	private void connectionOpt() {

		BluetoothAdapter.getDefaultAdapter().getBondedDevices().toArray();

		final Dialog dialog = new Dialog(BBPOSBlueToothActivity.this);
		dialog.setContentView(R.layout.bbpos_blue_tooth_dialog);
		dialog.setTitle("蓝牙装置");

		// A new adapter is made each time the dialog opens, so rows from an earlier scan are not
		// shown again until new scan results arrive.
		arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		ListView lv2 = (ListView) dialog.findViewById(R.id.bbtd_lv2);
		lv2.setAdapter(arrayAdapter);
		// Connects to the device at the tapped row's position in foundDevices; this relies on the
		// adapter having been filled from that list in the same order.
		lv2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 与刷卡器进行连接
				controller.connect(foundDevices.get(position));
				dialog.cancel();
			}
		});
		dialog.findViewById(R.id.bbtd_btn_cancle).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 停止扫描
						controller.stopScan();
						dialog.cancel();
					}
				});
		// With cancel disabled, the dialog closes only through its Cancel button or by choosing a
		// device.
		dialog.setCancelable(false);
		dialog.show();

		// 开始扫描
		controller.startScan(DEVICE_NAMES, 120);
	}

	private void promptForAmount() {

		boolean setAmountResult;
		if ("账户余额查询".equals(orderType)) {
			// A balance query sends amount "0" with the INQUIRY type, while every other order
			// sends the order's total with the GOODS type; both use the same currency code and
			// dollar sign.
			setAmountResult = controller.setAmount("0", "", "840",
					TransactionType.INQUIRY,
					new CurrencyCharacter[] { CurrencyCharacter.DOLLAR });
		} else {
			setAmountResult = controller.setAmount(orderInfo.getAmountSum(),
					"", "840", TransactionType.GOODS,
					new CurrencyCharacter[] { CurrencyCharacter.DOLLAR });
		}

		if (!setAmountResult) {
			// setAmount did not accept the values, so the failure is shown on screen.
			tvMsg.setText("金额设置失败");
		}
	}

	private void gotoPay() {

		// The card data is attached to the order first, so the order passed on for a balance query
		// carries the card object.
		orderInfo.setEmvCardInfo(emvCard);

		// The bundle is filled from emvCard as it stands now, so a field that no callback has set
		// yet is sent as whatever the card object holds.
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putString("tratyp", emvCard.getTratyp());
		b.putString("TXAMT", orderInfo.getAmountSum());
		b.putString("trmmodno", emvCard.getTrmmodno());
		b.putString("PERIOD", "");
		b.putString("PAY_TYPE", emvCard.getMediaType());
		b.putString("ENCBATCH", emvCard.getEncBatch());
		b.putString("PAYPWD", emvCard.getPayPwd());
		b.putString("cardNo", "");
		// 随机因子
		b.putString("randomNum", emvCard.getEncTrackRandom());
		b.putString("encTrackData", emvCard.getTrack());
		b.putString("RATE_TYPE", orderInfo.getRateType());
		b.putString("DCdata", "");
		b.putString("ICnumber", emvCard.getICnumber());
		intent.putExtra("CardPayData", b);

		// A top-up goes to the signature upload screen without the order extra, and a balance
		// query goes to the balance screen with it; any other type leaves the intent without a
		// target class.
		if ("账户充值".equals(orderType)) {
			intent.setClass(BBPOSBlueToothActivity.this,
					UploadSignActivity.class);
		} else if ("账户余额查询".equals(orderType)) {
			intent.setClass(BBPOSBlueToothActivity.this,
					BalanceQueryActivity.class);
			// 账户余额查询的密码
			String[] result = emvCard.getPayPwd().split(",");
			// The split runs after the bundle already holds PAYPWD, so the bundle keeps the full
			// "pin,random" text while emvCard keeps only the part before the first comma, e.g.
			// "AB12,77" becomes "AB12".
			emvCard.setPayPwd(result[0]);
			intent.putExtra("orderInfo", orderInfo);
		}
		// The value extra received by this screen is passed on unchanged to whichever screen comes
		// next.
		intent.putExtra("value", getIntent().getStringExtra("value"));
		startActivity(intent);
		// Finishing here means the back button on the next screen does not return to the card
		// reader screen.
		finish();
	}

	/**
	 * 回调函数实现类
	 * 
	 */
	class MyWisePadControllerListener implements
			WisePadControllerListener {

		/**
		 * Answers the reader's time request with the phone's current local time as twelve digits,
		 * two each for year, month, day, hour, minute and second.
		 */
		@Override
		public void onRequestTerminalTime() {
			// 向刷卡器发送当前终端时间
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			String terminalTime = sdf.format(Calendar.getInstance().getTime());// 设置终端时间
			controller.sendTerminalTime(terminalTime);
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
			// Builds a log text of the TLV keys only, sorted in string order; the values
			// themselves are not logged.
			String content = "向服务器请求数据:\n";

			// 从刷卡器获得交易信息执行联机处理
			Hashtable<String, String> decodeData = WisePadController
					.decodeTlv(tlv);

			// 排序
			Object[] keys = decodeData.keySet().toArray();
			Arrays.sort(keys);
			for (Object key : keys) {
				content = content + key + "\n";

			}

			// 获取数据
			emvCard.setTrmmodno(decodeData.get("C0").substring(0, 12));
			// Chip path: the device number is the first 12 characters of the C0 value, and the
			// track is the C8 value behind the fixed "0|24|0|" prefix, the same prefix used for
			// swiped cards. Both C0 and the other keys read here must be present, or substring and
			// later use fail.
			emvCard.setTrack("0|24|0|" + decodeData.get("C8"));
			emvCard.setPinRandom(decodeData.get("CA"));
			emvCard.setEncBatch(decodeData.get("C2"));
			// 密码
			emvCard.setPayPwd(decodeData.get("99") + "," + decodeData.get("CA"));
			// 随机因子
			emvCard.setEncTrackRandom(decodeData.get("CA"));

			// "02" marks the card as chip-read; onReturnPinEntryResult checks for "01" to decide
			// whether to jump on, so a chip card waits for onReturnBatchData instead.
			emvCard.setMediaType("02");

			// 卡片序列号
			emvCard.setICnumber("0" + decodeData.get("5f34"));

			// Sends a fixed online result straight back to the reader without contacting a server;
			// the reader then continues the EMV flow that ends in onReturnBatchData.
			controller.sendOnlineProcessResult("8A023030");
			// 日志输出
			Log.i("BBPOSBlueToothActivity", content);
		}

		@Override
		public void onReturnTransactionResult(TransactionResult transactionResult) {

		}

		@Override
		public void onReturnTransactionResult(
				TransactionResult transactionResult,
				Hashtable<String, String> decodeData) {

		}

		/**
		 * Reacts to the card check started from onClick: a chip card starts EMV processing, a
		 * swipe collects encrypted track data and asks for a PIN, and the other results only
		 * update the message text.
		 */
		@Override
		public void onReturnCheckCardResult(
				CheckCardResult checkCardResult,
				Hashtable<String, String> decodeData) {
			// 判断卡类型
			if (checkCardResult == CheckCardResult.NONE) {
				tvMsg.setText("操作超时");
			} else if (checkCardResult == CheckCardResult.ICC) {// 接触式IC卡检测
				tvMsg.setText("检测到芯片卡，交易结束前请勿取出！");
				// EMV is started with both card modes allowed; the reader then asks for the
				// amount, the time, an application and the final confirmation through the request
				// callbacks below.
				Hashtable<String, Object> data = new Hashtable<String, Object>();
				data.put("emvOption", EmvOption.START);
				// 卡类型 可以支持IC卡和磁条卡
				data.put("checkCardMode",
						CheckCardMode.SWIPE_OR_INSERT);
				// 等待操作中..
				controller.startEmv(data);
			} else if (checkCardResult == CheckCardResult.NOT_ICC) {// 保持接触式IC卡检测
				tvMsg.setText("芯片卡已插入");
			} else if (checkCardResult == CheckCardResult.BAD_SWIPE) {// 刷卡不良
				tvMsg.setText("刷卡不良");
			} else if (checkCardResult == CheckCardResult.MCR) {// 刷磁条卡检测
				// Swipe path: "01" marks a magnetic card, and the device number is the first 12
				// characters of the KSN, which must therefore have at least 12 characters.
				emvCard.setMediaType("01");

				// ksn的前12位为设备号
				emvCard.setTrmmodno(decodeData.get("ksn").substring(0, 12));
				// 随机因子
				emvCard.setEncTrackRandom(decodeData
						.get("randomNumber"));

				emvCard.setTrack("0|24|0|"
						+ decodeData.get("encTrack2")
						+ decodeData.get("encTrack3"));
				// 弹出密码输入框
				Hashtable<String, Object> data = new Hashtable<String, Object>();
				// The PIN pad is opened with a timeout of 120; its outcome arrives in
				// onReturnPinEntryResult.
				data.put("pinEntryTimeout", 120);
				controller.startPinEntry(data);

			} else if (checkCardResult == CheckCardResult.NO_RESPONSE) {// 非正确的操作，请重试
				tvMsg.setText("不正确的操作，请重试");
			} else if (checkCardResult == CheckCardResult.TRACK2_ONLY) {// 刷卡只能读取到磁道2
			} else if (checkCardResult == CheckCardResult.USE_ICC_CARD) {// 请使用芯片卡
				tvMsg.setText("请使用芯片卡");
			} else if (checkCardResult == CheckCardResult.TAP_CARD_DETECTED) {// 非接触式IC卡检测
				tvMsg.setText("");
			}

		}

		/**
		 * Always picks index 0, so a card with several applications is never offered a choice on
		 * screen.
		 */
		@Override
		public void onRequestSelectApplication(ArrayList<String> appList) {
			// 应用列表：卡有多个应用时，配置为只选择应用库第一个应用来完成交易
			controller.selectApplication(0);
		}

		/**
		 * 刷卡器返回设备信息
		 */
		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
			// csn的前12位为设备号
			emvCard.setTrmmodno(deviceInfoData.get("csn").substring(0, 12));

			// 如果是绑定刷卡器
			if ("绑定刷卡器".equals(orderType)) {
				// Only the bind order type moves on from here; for the other types the device
				// number is stored and the screen stays open.
				Intent intent = new Intent(BBPOSBlueToothActivity.this,
						BoundMobilePos.class);
				intent.putExtra("TRMMODNO", emvCard.getTrmmodno());
				intent.putExtra("POSTYPE", emvCard.getTratyp());
				BBPOSBlueToothActivity.this.startActivity(intent);
				BBPOSBlueToothActivity.this.finish();
			}
		}

		@Override
		public void onRequestPinEntry(PinEntrySource pinEntrySource) {

		}

		/**
		 * Stores the encrypted PIN block and its random number joined by a comma, e.g. epb "AB12"
		 * and random "77" give "AB12,77", which gotoPay later splits for balance queries.
		 */
		@Override
		public void onReturnPinEntryResult(PinEntryResult pinEntryResult,
				Hashtable<String, String> decodeData) {
			// 已输入密码
			if (pinEntryResult == PinEntryResult.ENTERED) {
				// 密码和随机数
				emvCard.setPayPwd(decodeData.get("epb") + ","
						+ decodeData.get("randomNumber"));
				// 密码随机数
				emvCard.setPinRandom(decodeData.get("randomNumber"));
				tvMsg.setText("交易成功，请稍后...");

				// 磁条卡直接调用下一Activity
				if ("01".equals(emvCard.getMediaType())) {
					// Only a swiped card moves on here, because a chip card still has to finish
					// online processing first.
					gotoPay();
				}

			} else if (pinEntryResult == PinEntryResult.BYPASS) {
				tvMsg.setText("跳过密码");
			} else if (pinEntryResult == PinEntryResult.CANCEL) {
				tvMsg.setText("密码已取消");
			} else if (pinEntryResult == PinEntryResult.TIMEOUT) {
				tvMsg.setText("密码输入超时");
			} else if (pinEntryResult == PinEntryResult.KEY_ERROR) {
				tvMsg.setText("密码加密错误");
			} else if (pinEntryResult == PinEntryResult.NO_PIN) {
				tvMsg.setText("没有密码");
			}

		}

		@Override
		public void onReturnPhoneNumber(PhoneEntryResult arg0, String arg1) {
		}

		@Override
		public void onConnected(BluetoothDevice arg0) {
			// The reader's Bluetooth address is shown so the user can see which device answered.
			tvMsg.setText("连接成功:" + arg0.getAddress());
		}

		@Override
		public void onDisconnected() {
			tvMsg.setText("设备断开");
		}

		@Override
		public void onReturnPrintResult(PrintResult printResult) {

		}

		@Override
		public void onReturnScanResults(List<BluetoothDevice> results) {

			for (int i = 0; i < results.size(); i++) {
				System.out.println("蓝牙刷卡器名称................"
						+ results.get(i));
			}
			System.out.println();

			// The list is kept even when the dialog is closed, because a later row tap indexes
			// into it.
			foundDevices = results;
			if (arrayAdapter != null) {
				arrayAdapter.clear();
				for (int i = 0; i < results.size(); i++) {
					arrayAdapter.add(results.get(i).getName());
				}
				arrayAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onReturnAmount(Hashtable<String, String> data) {

		}

		@Override
		public void onReturnAmountConfirmResult(boolean arg0) {

		}

		/**
		 * End of the chip flow: the batch data itself is not read, and the screen moves on with
		 * what onRequestOnlineProcess stored.
		 */
		@Override
		public void onReturnBatchData(String arg0) {
			// 交易成功，跳转到相应界面
			gotoPay();
		}

		@Override
		public void onReturnCancelCheckCardResult(boolean arg0) {

		}

		@Override
		public void onReturnDisableInputAmountResult(boolean arg0) {

		}

		@Override
		public void onReturnEmvCardBalance(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnEmvCardDataResult(boolean isSuccess, String result) {

		}

		@Override
		public void onReturnEmvCardNumber(String arg0) {

		}

		@Override
		public void onReturnEmvLoadLog(String[] arg0) {

		}

		@Override
		public void onReturnEmvTransactionLog(String[] arg0) {

		}

		@Override
		public void onReturnEnableInputAmountResult(boolean arg0) {

		}

		// 获取磁卡卡号
		@Override
		public void onReturnMagStripeCardNumber(CheckCardResult arg0,
				String arg1) {

		}

		@Override
		public void onReturnReversalData(String arg0) {
		}

		@Override
		public void onReturnTransactionLog(String arg0) {
		}

		@Override
		public void onReturnUpdateTerminalSettingResult(
				TerminalSettingStatus arg0) {
		}

		// APDU指令
		@Override
		public void onReturnViposBatchExchangeApduResult(
				Hashtable<Integer, String> arg0) {

			// Integer keys are sorted numerically, so the output lists results by key, e.g.
			// {2:"B",1:"A"} shows "1: A" then "2: B".
			Object[] apdu = arg0.keySet().toArray();
			Arrays.sort(apdu);
			String str = "APDU结果\n";
			for (int i = 0; i < apdu.length; i++) {
				str += apdu[i] + ": " + arg0.get(apdu[i]) + "\n";
			}
			tvMsg.setText(str);
		}

		@Override
		public void onReturnViposExchangeApduResult(String arg0) {
		}

		@Override
		public void onWaitingForCard(CheckCardMode arg0) {
			// Called while the reader waits for a card after checkCard or startEmv.
			tvMsg.setText("等待刷卡");
		}

		@Override
		public void onError(Error errorState, String errorMessage) {
		}

		@Override
		public void onReturnEncryptDataResult(boolean arg0,
				Hashtable<String, String> arg1) {
		}

		@Override
		public void onAudioDeviceNotFound() {
			tvMsg.setText("未找到设备");
		}

		@Override
		public void onBatteryLow(BatteryStatus arg0) {
		}

		@Override
		public void onDevicePlugged() {
		}

		@Override
		public void onDeviceUnplugged() {
		}

		@Override
		public void onPrintDataCancelled() {

		}

		@Override
		public void onPrintDataEnd() {

		}

		@Override
		public void onRequestAdviceProcess(String arg0) {

		}

		@Override
		public void onRequestCheckServerConnectivity() {
			// Always reports the server as reachable, without checking.
			controller.sendServerConnectivity(true);
		}

		@Override
		public void onRequestClearDisplay() {

		}

		@Override
		public void onRequestDisplayText(DisplayText arg0) {

		}

		@Override
		public void onRequestFinalConfirm() {
			// 执行finalConfirm步骤，返回true
			controller.sendFinalConfirmResult(true);
		}

		@Override
		public void onRequestInsertCard() {

		}

		@Override
		public void onRequestPrintData(int index, boolean isLast) {

		}

		@Override
		public void onRequestReferProcess(String arg0) {

		}

		// onRequestSetAmount 告知当前终端（移动设备）可以发送交易请求
		@Override
		public void onRequestSetAmount() {
			// 启动交易
			promptForAmount();
		}

		// 请求验证ID
		@Override
		public void onRequestVerifyID(String arg0) {
			// Every ID check is accepted without inspecting the given value.
			controller.sendVerifyIDResult(true);
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
		}

		@Override
		public void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnEncryptPinResult(Hashtable<String, String> arg0) {

		}

		@Override
		public void onReturnInjectSessionKeyResult(boolean arg0,
				Hashtable<String, String> arg1) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnReadTerminalSettingResult(TerminalSettingStatus arg0,
				String arg1) {
			
		}

		@Override
		public void onReturnStartEmvResult(StartEmvResult startEmvResult,
				String arg1) {

		}

		/**
		 * Stopping or timing out the scan leaves the dialog open, since only Cancel or a row tap
		 * closes it.
		 */
		@Override
		public void onScanStopped() {
		}

		@Override
		public void onScanTimeout() {

		}

		@Override
		public void onWaitingReprintOrPrintNext() {

		}

	}
}
