/*
 * Lets the user reuse or pick a Bluetooth card reader, reads one card for the order's amount, and
 * passes the card data on to signing. onCreate takes the OrderBean from the intent and makes sure
 * it carries an EmvCardInfo. The search button either reconnects to the address saved in the
 * "config" preferences or starts a search whose results fill the list. connect and readCard run
 * reader calls on worker threads, and everything they and the reader callbacks report reaches the
 * views only through the updateUI handler. A successful connection triggers readCard, and a reader
 * message containing a comma is parsed by onCardRead into the order's card info.
 */
package com.galriren.mz.pay.mobilepos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.bank.SignUploadActivity;
import com.galriren.mz.pay.beans.EmvCardInfo;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.posutils.AishuaBlueToothUtil;
import com.itron.android.bluetooth.DeviceInfo;
import com.itron.android.bluetooth.DeviceSearchListener;
import com.itron.protol.android.CommunicationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 艾创蓝牙刷卡器（L01）的转账汇款和信用卡还款：由 "orderInfo" 驱动。连接刷卡器（已保存的
 * 设备直接连接），按订单金额刷卡，读到的卡信息放进订单后去签名确认。
 */
public class AiShuaBluetoothActivity extends BaseActivity implements View.OnClickListener, DeviceSearchListener {

	private static final String POSTYPE = "L01";

	/**
	 * Set to null in onDestroy; worker threads copy it into a local first and skip their work when
	 * it is already null.
	 */
	private AishuaBlueToothUtil commandtest;
	private OrderBean orderInfo;
	private EmvCardInfo emvCard;
	private TextView tvMessage;
	private ArrayAdapter<String> deviceAdapter;
	/**
	 * Kept parallel to deviceAdapter, so a list row's position is also its index here, which the
	 * item click relies on.
	 */
	private final List<DeviceInfo> listDeviceInfo = new ArrayList<DeviceInfo>();
	/**
	 * Stops a second swipe thread from starting while one is running; it is cleared once
	 * statEmvSwiper returns.
	 */
	private boolean reading = false;

	/** 0 显示提示；1 连接成功，开始刷卡；2 读卡结果 */
	@SuppressLint("HandlerLeak")
	private Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				tvMessage.setText(msg.obj + "");
			} else if (msg.what == 1) {
				tvMessage.setText("设备连接成功，请刷卡");
				readCard();
			} else if (msg.what == 2) {
				// Only messages containing a comma reach this case (see onShowMessage), so obj is
				// a swipe result string.
				onCardRead(msg.obj.toString());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blue_tooth_activity);
		// The caller must pass the order under "orderInfo"; onCardRead writes the card data into
		// this same object and forwards it.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		if (orderInfo.getEmvCardInfo() != null) {
			emvCard = orderInfo.getEmvCardInfo();
		} else {
			emvCard = new EmvCardInfo();
			orderInfo.setEmvCardInfo(emvCard);
		}
		commandtest = new AishuaBlueToothUtil(this, new ITCommunicationCallBack());
		((TextView) findViewById(R.id.title)).setText(orderInfo.getOrderType());
		tvMessage = (TextView) findViewById(R.id.bta_tv_message);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.bta_btn_search).setOnClickListener(this);
		findViewById(R.id.bta_btn_stop_search).setOnClickListener(this);
		deviceAdapter = new ArrayAdapter<String>(this, R.layout.blue_tooth_item_adapter);
		ListView lv = (ListView) findViewById(R.id.bta_lv);
		lv.setAdapter(deviceAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stops the search before connecting, then resolves the tapped row to its
				// DeviceInfo by the same index.
				commandtest.stopSearchDevices();
				DeviceInfo device = listDeviceInfo.get(position);
				connect(device.name, device.identifier);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		} else if (id == R.id.bta_btn_search) {
			SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
			// An empty saved address means no reader is remembered, so a search starts instead of
			// a direct connect.
			String address = sp.getString("BluetoothAddress", "");
			if (!"".equals(address)) {
				connect(sp.getString("BluetoothName", ""), address);
			} else {
				tvMessage.setText("正在搜索设备");
				commandtest.searchDevices(this);
			}
		} else if (id == R.id.bta_btn_stop_search) {
			commandtest.stopSearchDevices();
			tvMessage.setText("停止搜索");
		}
	}

	/** 在工作线程里连接：成功保存该设备并开始刷卡，地址无设备时清除保存的设备 */
	private void connect(final String name, final String address) {
		tvMessage.setText("设备连接中...");
		new Thread() {
			@Override
			public void run() {
				AishuaBlueToothUtil util = commandtest;
				if (util == null) {
					return;
				}
				// Blocking open on the worker thread. A result of 0 counts as success. A result of
				// -1 also clears the remembered reader, so the next search press scans again. Any
				// other failure keeps the saved reader.
				int result = util.openDevice(address);
				SharedPreferences.Editor editor = getSharedPreferences("config", Context.MODE_PRIVATE).edit();
				if (result == 0) {
					editor.putString("BluetoothAddress", address);
					editor.putString("BluetoothName", name);
					// commit writes synchronously, which happens on this worker thread rather than
					// on the UI thread.
					editor.commit();
					// Message 1 makes the handler start readCard on the UI thread.
					updateUI.sendEmptyMessage(1);
				} else {
					if (result == -1) {
						editor.putString("BluetoothAddress", "");
						editor.putString("BluetoothName", "");
						editor.commit();
					}
					updateUI.sendMessage(updateUI.obtainMessage(0, "设备连接失败"));
				}
			}
		}.start();
	}

	private void readCard() {
		if (reading) {
			return;
		}
		reading = true;
		new Thread() {
			@Override
			public void run() {
				AishuaBlueToothUtil util = commandtest;
				if (util != null) {
					// Passes the order amount to the reader; the outcome arrives later through
					// ITCommunicationCallBack.
					util.statEmvSwiper(orderInfo.getAmountSum());
				}
				reading = false;
			}
		}.start();
	}

	/**
	 * 刷卡结果：去掉首位状态码后为“终端号,密码,随机数,磁道”，芯片卡再加“,55域,卡序号”。
	 */
	private void onCardRead(String msg) {
		// Drops the first character, the status code, before splitting. For example, "0T,P,R,K"
		// yields four fields, read as a magnetic card; six fields mean a chip card with field 55
		// data and a card sequence number.
		String[] arg = msg.substring(1).split(",");
		if (arg.length != 4 && arg.length != 6) {
			tvMessage.setText("操作异常");
			return;
		}
		// When the reader reports no PIN, the user is prompted and a fresh swipe starts instead of
		// accepting this read.
		if (AishuaBlueToothUtil.NO_PIN.equals(arg[1])) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			readCard();
			return;
		}
		emvCard.setTrmmodno(arg[0]);
		emvCard.setPayPwd(arg[1]);
		emvCard.setEncTrackRandom(arg[2]);
		emvCard.setTrack(arg[3]);
		// Fields that this result does not carry are reset to empty, so values from an earlier
		// read on the same order do not linger.
		emvCard.setCardNo("");
		emvCard.setPeriod("");
		emvCard.setDCdata("");
		if (arg.length == 6) {
			emvCard.setMediaType("02");
			emvCard.setEncBatch(arg[4]);
			// The card sequence number is stored with a leading zero, so "01" becomes "001";
			// magnetic cards get "0".
			emvCard.setICnumber("0" + arg[5]);
		} else {
			emvCard.setMediaType("01");
			emvCard.setEncBatch("");
			emvCard.setICnumber("0");
		}
		emvCard.setTratyp(POSTYPE);
		// Only these two order types move on to signing; for any other type the activity stays
		// open with the card data already stored in the order.
		if ("转账汇款".equals(orderInfo.getOrderType()) || "信用卡还款".equals(orderInfo.getOrderType())) {
			Intent intent = new Intent(this, SignUploadActivity.class);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
			finish();
		}
	}

	class ITCommunicationCallBack implements CommunicationListener {

		@Override
		public void onError(int code, String msg) {
			updateUI.sendMessage(updateUI.obtainMessage(0, "onError code:" + code + "msg:" + msg));
		}

		@Override
		public void onICWaitingOper() {
			updateUI.sendMessage(updateUI.obtainMessage(0, "检测到IC卡,请勿拔卡"));
		}

		@Override
		public void onShowMessage(String msg) {
			// A comma marks a swipe result rather than a prompt, so the message is routed to what
			// 2 for parsing.
			if (msg.contains(",")) {
				updateUI.sendMessage(updateUI.obtainMessage(2, msg));
			} else {
				updateUI.sendMessage(updateUI.obtainMessage(0, msg));
			}
		}

		@Override
		public void onTimeout() {
			updateUI.sendMessage(updateUI.obtainMessage(0, "刷卡超时"));
		}

		@Override
		public void onWaitingOper() {
			updateUI.sendMessage(updateUI.obtainMessage(0, "请刷卡"));
		}

		@Override
		public void onWaitingPin() {
			updateUI.sendMessage(updateUI.obtainMessage(0, "请在刷卡器上输入密码"));
		}

		@Override
		public void onWaitingcard() {
			updateUI.sendMessage(updateUI.obtainMessage(0, "请刷卡或插卡"));
		}
	}

	@Override
	public void discoverOneDevice(DeviceInfo devInfo) {
		// Rows are keyed by name plus identifier, so a device reported again is listed once and
		// listDeviceInfo stays index-aligned with the adapter.
		if (deviceAdapter.getPosition(devInfo.name + "\n" + devInfo.identifier) == -1) {
			listDeviceInfo.add(devInfo);
			deviceAdapter.add(devInfo.name + "\n" + devInfo.identifier);
		}
	}

	@Override
	public void discoverComplete() {
		tvMessage.setText("搜索结束，请选择设备");
	}

	@Override
	public void disConnected() {
		updateUI.sendMessage(updateUI.obtainMessage(0, "设备已断开"));
	}

	@Override
	protected void onDestroy() {
		// Stops swiping, searching and the connection, then nulls the reference so that worker
		// threads still running find nothing to use.
		if (commandtest != null) {
			commandtest.stopCSwiper();
			commandtest.stopSearchDevices();
			commandtest.closeDevice();
			commandtest = null;
		}
		super.onDestroy();
	}
}
