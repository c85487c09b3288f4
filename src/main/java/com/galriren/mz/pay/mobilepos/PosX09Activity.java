/*
 * Drives a Bluetooth card reader for the OrderBean passed in the intent, then hands the card data
 * to the screen that matches the order type. The first press of the connect button initializes the
 * device API and later presses start Bluetooth discovery. A device chosen through DialogHandler is
 * connected on a worker thread, and DeviceDelegate reports back to MyHandler. On a successful
 * connection MyHandler stores the address, reads the serial number, and then either opens binding
 * or starts a card read. A card result is parsed into the shared EmvCardInfo, and nextStep
 * forwards it. Both handlers and the click listener share deviceConnected, mDeviceAddress,
 * orderInfo and emvCard.
 */
package com.galriren.mz.pay.mobilepos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.galriren.mz.pay.utils.StringUtils;
import com.whty.bluetooth.manage.util.BlueToothConfig;
import com.whty.bluetooth.manage.util.BlueToothUtil;
import com.whty.bluetooth.manage.util.BluetoothStruct;
import com.whty.mpos.api.DeviceApi;
import com.whty.mpos.api.IDeviceApi;
import com.whty.mpos.api.IDeviceDelegate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PosX09Activity extends BaseActivity {

	/**
	 * Comes from the intent extra "orderInfo"; its order type chooses binding or card reading and
	 * the screen that nextStep opens.
	 */
	private OrderBean orderInfo;
	/**
	 * Always the same object that orderInfo holds, so card fields written here travel with
	 * orderInfo when it is passed on.
	 */
	private EmvCardInfo  emvCard;
	private BroadcastReceiver receiver = null;
	private DeviceDialogUtil devicedialog = null;
	private String mDeviceAddress;
	private String mDeviceName;
	private DialogHandler dialogHandler;
	private TextView bluetooth_name,bluetooth_name_now;
	private TextView tvMessage;
	private Handler mHandler;
	private IDeviceApi deviceApi;
	private IDeviceDelegate delegate;
	private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Set once initDevice succeeds, so only the first button press initializes and later presses
	 * scan.
	 */
	private boolean isInited = false;
	/**
	 * Becomes true only on the connection-success result in MyHandler and false on the disconnect
	 * message; it gates scanning and the disconnect in onDestroy.
	 */
	private boolean deviceConnected = false;
	private BluetoothDevice currentDevice;
	private Button btnSearch;
	private Button readCard;
	private String tag = PosX09Activity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_without_btn);
		// initData must run before initView, because initView reads orderInfo's order type.
		initData();
		initView();

	// 设置蓝牙连接
		btnSearch = (Button) findViewById(R.id.btn_connect_bluetooth);
		bluetooth_name = (TextView) findViewById(R.id.bluetooth_name);
		bluetooth_name_now = (TextView) findViewById(R.id.bluetooth_name_now);
		tvMessage = (TextView)findViewById(R.id.pbbt_tv_msg);
		tvMessage.setText("结果显示区域");
		// Must come after btnSearch is looked up, or the listener would be attached to null.
		initUI();

		// The handler is created before the delegate, which is given the handler so device
		// callbacks reach the main thread.
		mHandler = new MyHandler();
		delegate = new DeviceDelegate(mHandler);

		deviceApi = new DeviceApi(getApplicationContext());
		deviceApi.setDelegate(delegate);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		dialogHandler = new DialogHandler();
		devicedialog = new DeviceDialogUtil(dialogHandler);
		BlueToothConfig.setToastVisibleConfig(0);

		// 注册广播接收者
		receiver = new BlueToothReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		// Uses the lowest receiver priority.
		filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
		// Registered on the application context, so onDestroy must unregister on that same
		// context.
		getApplicationContext().registerReceiver(receiver, filter);
	}
	
	private void initView() {
		TextView tv_title_t = (TextView) findViewById(R.id.title);
		tv_title_t.setText(orderInfo.getOrderType());
	}
	
	private void initData() {
		// Precondition: the intent carries a serializable OrderBean under "orderInfo"; initView
		// and nextStep read it.
		orderInfo =(OrderBean) getIntent().getSerializableExtra("orderInfo");
		// Reuses an existing card object, or attaches a new one, so emvCard and
		// orderInfo.getEmvCardInfo() are the same instance.
		if (orderInfo.getEmvCardInfo()!=null) {
			emvCard = orderInfo.getEmvCardInfo();
		}else {
			emvCard =new EmvCardInfo();
			orderInfo.setEmvCardInfo(emvCard);
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().unregisterReceiver(receiver);
		// The cancel and disconnect calls run on a new thread, and only when a connection was
		// confirmed.
		if (deviceConnected) {
			Thread cdt = new Thread() {
				@Override
				public void run() {
					deviceApi.cancel();
					deviceApi.disconnectDevice();
				}
			};
			cdt.start();
		}
	}

	public void initUI() {
		btnSearch.setOnClickListener(new MyOnclickListener());
	}

	class MyOnclickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			tvMessage.setText(((Button) v).getText() + "按钮被点击");
			tvMessage.setText("");
			int id = v.getId();
			if (id == R.id.btn_connect_bluetooth) {
				tvMessage.setText("请稍后...");
				// The first press only initializes; discovery starts on a later press once
				// isInited is true.
				if (!isInited) {
					if (deviceApi.initDevice("BlueToothDevice")) {
						isInited = true;
						Log.e("posX09Activity", mDeviceAddress+"mDeviceAddress");
					} else {
						tvMessage.setText("初始化错误");
					}
				} else {
					if (!deviceConnected) {
						// Clearing the address makes DialogHandler's found-device case list
						// devices again for a fresh choice.
						mDeviceAddress = null;
						// Cancelling any running discovery first lets startDiscovery begin a new
						// scan.
						btAdapter.cancelDiscovery();
						// Request discover from BluetoothAdapter
						btAdapter.startDiscovery();
						if (BlueToothUtil.mDialog != null) {
							BlueToothUtil.mDialog = null;
						}
						// Empties the shared list of found devices so the new scan's results are
						// not mixed with old ones.
						BlueToothUtil.items.clear();
					} else {
						Toast.makeText(PosX09Activity.this,
								"当前有设备连接，请先断开连接再扫描", Toast.LENGTH_SHORT)
								.show();
					}
				}
			} else if (id == R.id.doTradeButton) {
				// 绑定刷卡器
				emvCard.setTrmmodno(deviceApi.getDeviceSN());
				// The binding order type only needs the serial number; every other type reads a
				// card.
				if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
					boundPos();
				}else {
					readCardInBackground();
				}
				
			} 
		}
	}

	/**
	 * Only four order types are handled, and each needs a non-empty track. Other types do nothing,
	 * and an empty track shows a retry toast instead of navigating.
	 */
	private void nextStep() {
		if ("账户充值".equals(orderInfo.getOrderType())) {
			// Recharge sends the card fields one by one in a bundle and finishes this screen. The
			// other three branches pass the whole orderInfo, with emvCard inside, and keep this
			// screen.
			if (emvCard.getTrack()!=null && !"".equals(emvCard.getTrack())) {
				Intent intent = new Intent(this, UploadSignActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("tratyp", "X09");
				bundle.putString("TXAMT", orderInfo.getAmountSum());
				bundle.putString("trmmodno", emvCard.getTrmmodno());
				bundle.putString("PERIOD", "");
				bundle.putString("PAY_TYPE", emvCard.getMediaType());
				bundle.putString("ENCBATCH", emvCard.getEncBatch());
				bundle.putString("PAYPWD", "");
				bundle.putString("cardNo", emvCard.getCardNo());
				bundle.putString("randomNum", emvCard.getEncTrackRandom());
				bundle.putString("encTrackData", emvCard.getTrack());
				bundle.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
				bundle.putString("DCdata", "");
				bundle.putString("ICnumber", emvCard.getICnumber());
				intent.putExtra("CardPayData", bundle);
				intent.putExtra("value", getIntent().getStringExtra("value"));
				startActivity(intent);
				finish();
			}else {
				Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
			}
		} else if ("账户余额查询".equals(orderInfo.getOrderType())) {
			if (emvCard.getTrack()!=null && !"".equals(emvCard.getTrack())) {
				Intent intent = new Intent(this, BalanceQueryActivity.class);
				// The tratyp is set on emvCard before orderInfo is serialized into the intent, so
				// the next screen sees it.
				emvCard.setTratyp("X09");
				intent.putExtra("orderInfo", orderInfo);
				startActivity(intent);
			}else {
				Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
			}
		}else if ("转账汇款".equals(orderInfo.getOrderType())) {
			if (emvCard.getTrack()!=null && !"".equals(emvCard.getTrack())) {
				Intent intent = new Intent(this, SignUploadActivity.class);
				emvCard.setTratyp("X09");
				intent.putExtra("orderInfo", orderInfo);
				startActivity(intent);
			}else {
				Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
			}
		}else if ("信用卡还款".equals(orderInfo.getOrderType())) {
			if (emvCard.getTrack()!=null && !"".equals(emvCard.getTrack())) {
				Intent intent = new Intent(this, SignUploadActivity.class);
				emvCard.setTratyp("X09");
				intent.putExtra("orderInfo", orderInfo);
				startActivity(intent);
			}else {
				Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/** Reads a card for the order amount on a worker thread, since readCard blocks until a card comes. */
	private void readCardInBackground() {
		new Thread() {
			@Override
			@SuppressLint("SimpleDateFormat")
			public void run() {
				// Terminal time has twelve digits, year to seconds, for example 240105093015.
				SimpleDateFormat format= new SimpleDateFormat(
						"yyMMddHHmmss");
				String terminalTime = format.format(new Date());
				Log.e(tag, "terminalTime:"+terminalTime);
				// Converts the amount to an integer count of hundredths. For example, "12.34"
				// gives 1233.999… after multiplying by 100, Math.round gives 1234, and "1234" is
				// sent.
				Double d = new Double(orderInfo.getAmountSum());
				int result = (int) Math.round( d * 100);
				String amount2 = String.valueOf(result);
				deviceApi.readCard(amount2, terminalTime,(byte) 0);
			}
		}.start();
	}

	private void boundPos() {
		// Binding needs only the serial number and a fixed POS type. This screen finishes after
		// starting it.
		Intent binpos = new Intent(this, BoundMobilePos.class);
		binpos.putExtra("TRMMODNO", emvCard.getTrmmodno());
		binpos.putExtra("POSTYPE", "X09");
		startActivity(binpos);
		finish();
	}

	private void showDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.bbpos_blue_tooth_dialog);
		dialog.setTitle("蓝牙装置");
		ListView lv2 = (ListView) dialog.findViewById(R.id.bbtd_lv2);
		if (BlueToothUtil.items != null) {
			ArrayAdapter<BluetoothStruct> mNewDevicesArrayAdapter = new ArrayAdapter<BluetoothStruct>(this,
					android.R.layout.select_dialog_singlechoice, BlueToothUtil.items);
			lv2.setAdapter(mNewDevicesArrayAdapter);
			lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.cancel();
				}
			});
			dialog.findViewById(R.id.bbtd_btn_cancle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.setCancelable(false);
		}
	}

	/**
	 * 蓝牙设备列表
	 */
	@SuppressLint("HandlerLeak")
	class DialogHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			// Sent by the receiver for each found device. It lists devices only while no address
			// has been chosen, so further finds are ignored after a choice.
			case 97:
				// 设备设置成功 什么都不做
				if (mDeviceAddress != null && mDeviceAddress.length() > 0) {

				} else {
					// 设备没选择 提示选择设备
					devicedialog.listDevice(PosX09Activity.this);
				}
				break;
			case DeviceDialogUtil.MSG_DEVICE_CHOSEN:
				// Marked connected only once the device reports a successful connection.
				// Connecting happens off the main thread because it blocks.
				currentDevice = (BluetoothDevice) msg.obj;
				mDeviceName = currentDevice.getName();
				mDeviceAddress = currentDevice.getAddress();
				bluetooth_name.setText(mDeviceName);
				bluetooth_name_now.setText(mDeviceName);
				tvMessage.setText("已选择设备，请刷卡或插卡");
				// connectDevice is only attempted when the chosen device has a non-empty address.
				if (mDeviceAddress != null && mDeviceAddress.length() > 0) {
					Thread t1 = new Thread() {
						@Override
						public void run() {
							deviceApi.connectDevice(mDeviceAddress);
						}
					};
					t1.start();
				} 
				break;
			// Sent by the receiver on an ACL disconnect. Clearing deviceConnected lets the next
			// button press scan again.
			case 100:
				deviceConnected = false;
				tvMessage.setText("设备断开连接");
				bluetooth_name.setText("");
				bluetooth_name_now.setText(mDeviceName);
				break;
			case DeviceDialogUtil.MSG_NOT_CHOSEN:// 未选择设备
				Toast.makeText(PosX09Activity.this, "未选择设备", Toast.LENGTH_SHORT).show();
				break;
			case DeviceDialogUtil.MSG_NO_DEVICE:// (当前无设备连接)
				Toast.makeText(PosX09Activity.this, "当前无设备连接，请重新扫描设备连接", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			// The result string is either a card record shaped like "{key=value, ...}" or a plain
			// status text; the first check below tells them apart.
			case DeviceDelegate.MSG_RESULT:
				String show_msg = (String) msg.obj;
				//解析内容
				if (show_msg.contains("{") && show_msg.contains(",")) {
					//分割键值对
					show_msg =show_msg.subSequence(1, show_msg.length()-1).toString();
					// Keys and values have all spaces removed. For example, "{cardNumber=6222,
					// icData=}" gives cardNumber→6222, and "icData=" splits to one part, so it
					// maps to an empty string.
					HashMap<String,Object> map = new HashMap<String, Object>();
					String[] result =show_msg.split(",");
					for (int i = 0; i < result.length; i++) {
						String[] arr =result[i].split("=");
						Log.i("PosX09Activity", arr.length+".........................");
						// A pair without exactly one "=" keeps its key with an empty value.
						if (arr.length ==2) {
							map .put(arr[0].replace(" ", ""), arr[1].replace(" ", ""));
						}else {
							map .put(arr[0].replace(" ", ""), "");
						}
					}
					emvCard.setCardNo(StringUtils.object2String(map .get("cardNumber")));
					emvCard.setPayPwd("");
					// The fields are stored in the layout the next screens read: a leading "0"
					// before the sequence number, and the fixed prefix "0|24|0|" before the
					// encrypted track.
					emvCard.setICnumber("0" +map .get("cardSeqNum"));
					emvCard.setTrack("0|24|0|"+map .get("encTrack2Ex"));
					emvCard.setEncTrackRandom(""+map .get("randomNum"));
					emvCard.setEncBatch(StringUtils.object2String(map .get("icData")));
					// An icData key present with any value, even empty, marks media type "02";
					// without it the type is "01".
					if (map .get("icData")!=null) {
						emvCard.setMediaType("02");
					}else {
						emvCard.setMediaType("01");
					}
					nextStep();
				}
				// The status text is compared exactly, so only this message marks the device
				// connected.
				if (show_msg.equals("设备连接成功")) {
					deviceConnected = true;
					Toast.makeText(PosX09Activity.this, "设备连接成功", Toast.LENGTH_SHORT).show();
					// Persists the connected address in the private "config" preferences; the name
					// is stored empty.
					SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = sp.edit();
				    editor.putString("BluetoothAddress", mDeviceAddress);
				    editor.putString("BluetoothName", "");
				    editor.commit();
				    Log.e("PosX09Activity", "设备连接成功");
				    // The serial number is read only after the connection succeeds, and binding
				    // needs nothing else. Any other order type starts a card read at once, on a
				    // worker thread.
				    emvCard.setTrmmodno(deviceApi.getDeviceSN());
					if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
						boundPos();
					}else {
						readCardInBackground();
					}
				}
				break;
		
			// Progress text is shown as is in the result area.
			case DeviceDelegate.MSG_PROGRESS:
				String show_msg1 = (String) msg.obj;
				tvMessage.setText(show_msg1);
				break;
			default:
				break;
			}
		}
	}

	class BlueToothReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Bundle extras = intent.getExtras();
			// Assumes the broadcast has extras; every key and value is logged at debug level.
			Object[] lstName = extras.keySet().toArray();

			// 显示所有收到的消息及其细节
			for (int i = 0; i < lstName.length; i++) {
				String keyName = lstName[i].toString();
				Log.d(keyName, String.valueOf(extras.get(keyName)));
			}
			// Each found device becomes a what-97 message on DialogHandler, with the device as
			// msg.obj.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice bluetoothDevice = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				dialogHandler.obtainMessage(
						97, bluetoothDevice)
						.sendToTarget();
			}
			// 已配连接上接收到信息
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Log.e(tag, "收到连接蓝牙的广播");

			}
			// 蓝牙连接断开
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Log.e(tag, "收到蓝牙连接断开的广播");
				// Forwards the disconnect to DialogHandler so UI and state update on its thread.
				dialogHandler.obtainMessage(100).sendToTarget();
			}
		}
	}


}
