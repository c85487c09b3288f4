/*
 * Runs the card-reader screen for one order: it finds a Bluetooth card terminal, connects to it,
 * reads a swiped or inserted card, and hands the card data to the next screen. The flow is driven
 * by callbacks from ZxbManager. The search button turns Bluetooth on or starts discovery, and
 * found devices fill the list. Tapping a device connects to it, and a connected device is asked
 * for its info. The device info either starts binding or opens the card reader. The card-read
 * callbacks fill emvCard, and nextStep then picks the follow-up activity by order type.
 */
package com.galriren.mz.pay.mobilepos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
import com.icardpay.zxbbluetooth.api.ZxbListener;
import com.icardpay.zxbbluetooth.api.ZxbManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PosX0A extends BaseActivity implements View.OnClickListener {
	Button btnSearch;
	ZxbManager manager;
	TextView tvTitle;
	TextView tvMessage;
	private BluetoothDevice mCurrentDevice;
	/**
	 * Kept in the same order as the adapter rows, so the list position from a tap indexes the
	 * matching device.
	 */
	private List<BluetoothDevice> listDevice;
	private List<String> listAddress; // 用于防止重复找到同一个设备
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	ListView lvList;
	private OrderBean orderInfo;
	/**
	 * Attached to orderInfo in initData, so fields written by the reader callbacks travel with
	 * orderInfo when it is passed to the next activity.
	 */
	private EmvCardInfo emvCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blue_tooth);
		// initData must run first, because initView binds mNewDevicesArrayAdapter and reads
		// orderInfo's type, and both are created there.
		initData();
		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PosX0A.this.finish();
			}
		});
		findViewById(R.id.stop_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				manager.cancelDiscovery();
			}
		});
		lvList = (ListView) findViewById(R.id.device_lv);
		lvList.setAdapter(mNewDevicesArrayAdapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCurrentDevice = listDevice.get(position);
				// Discovery is stopped before connecting; the outcome arrives later through
				// onConnectStateChanged.
				manager.cancelDiscovery();
				manager.connect(mCurrentDevice);
				tvMessage.setText("连接中,请稍后...");
			}
		});
		tvTitle = (TextView) findViewById(R.id.blue_tooth_title);
		tvMessage = (TextView) findViewById(R.id.hint_message);
		btnSearch = (Button) findViewById(R.id.search_device);
		btnSearch.setOnClickListener(this);
		tvTitle.setText(orderInfo.getOrderType());
	}

	private void initData() {
		// The launching intent must carry an OrderBean under "orderInfo"; without it the next line
		// throws a NullPointerException.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		if(orderInfo.getEmvCardInfo()!=null){
			emvCard=orderInfo.getEmvCardInfo();
		}else{
			emvCard=new EmvCardInfo();
			orderInfo.setEmvCardInfo(emvCard);
		}
		manager = ZxbManager.getInstance(this);
		manager.setZxbListener(listener);
		manager.setDebug(true);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.blue_tooth_item_adapter);
		listDevice = new ArrayList<BluetoothDevice>();
		listAddress = new ArrayList<String>();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.search_device) {
			tvMessage.setText("正在搜索附近设备，请稍后...");
			// When Bluetooth is off, discovery is not started here; onStateChanged starts it once
			// the adapter reports STATE_ON.
			if (manager.isEnabled()) {
				manager.startDiscovery();
			} else {
				manager.openBluetooth();
			}
		}
	}

	/**
	 * All three lists grow together, which keeps a tapped row, its device and its address at the
	 * same index.
	 */
	private void addFoundDeviceView(BluetoothDevice device) {
		mNewDevicesArrayAdapter.add(device.getName() + "\n" + "点击链接");
		listDevice.add(device);
		listAddress.add(device.getAddress());
	}

	private ZxbListener listener = new ZxbListener() {
		@Override
		public void onUpgradeProgress(int percentage) {
			// 升级进度回调
		}

		@Override
		public void onTestCommunicate() {
			// 测试通讯回调

		}

		@Override
		public void onGetPbocTradeData(String data0, String data1, String data2, String data3, String data4, String data5, String data6, String data7) {
			// 卡片类型，发送卡片数据

			emvCard.setCardNo(data3);// 银行卡号
			// The media type is set twice; the later call leaves it at "02" for chip reads, while
			// onReadTrackData leaves "01" for swipes.
			emvCard.setMediaType("01");
			emvCard.setTrack("0|24|0|" + data6);
			emvCard.setTratyp("X0A");
			emvCard.setEncTrackRandom(data2);
			emvCard.setEncBatch(data7);
			emvCard.setICnumber("0"+data4);
			emvCard.setMediaType("02");
			nextStep();

		}

		@Override
		public void onReadTrackData(String data0, String data1, String data2, String data3, String data4, String data5) {
			// 卡片类型，发送磁道数据
			emvCard.setCardNo(data0);// 银行卡号
			emvCard.setMediaType("01");
			// The swipe track uses the same fixed prefix as the chip path but joins two data
			// fields instead of one.
			emvCard.setTrack("0|24|0|" + data2 + data3);
			emvCard.setTratyp("X0A");
			emvCard.setEncTrackRandom(data1);
			nextStep();

		}

		@Override
		public void onSetFactor() {

		}

		@Override
		public void onGetCheckcode(String data) {
			// 校验码回调

		}

		@Override
		public void onEncryptPin(String data0, String data1) {
			// 主密钥方式密码加密

		}

		@Override
		public void onError(int code) {
			// 错误码回调
			Toast.makeText(PosX0A.this, "错误代码：" + code, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onExecutePbocSecondAuth(String data0, String data1, String data2, String data3, String data4) {
			// Emv二次授权回调

		}

		@Override
		public void onDiscoveryStarted() {
			// 搜索开始回调

		}

		@Override
		public void onDiscoveryFinished() {
			// 搜索结束回调
			tvMessage.setText("搜索完成");
		}

		@Override
		public void onDeviceFound(BluetoothDevice dev, short rssi) {
			// 找到设备回调
			if (!listAddress.contains(dev.getAddress())) {
				addFoundDeviceView(dev);
			}

		}

		@Override
		public void onConnectStateChanged(BluetoothDevice dev, int state) {
			// 连接状态回调
			switch (state) {
			case 0:
				tvMessage.setText("未连接设备");
				break;
			case 1:
				tvMessage.setText("正在连接设备...");
				break;
			case 2:
				tvMessage.setText("已连接设备");
				// The reply to this request arrives in onGetDeviceInfo, which decides whether to
				// bind the terminal or open the card reader.
				manager.getDeviceInfo();
				
				break;
			default:
				break;
			}
		}

		@Override
		public void onStateChanged(int state) {
			// 蓝牙状态改变回调
			if (state == BluetoothAdapter.STATE_ON) {
				manager.startDiscovery();
			}
		}

		@Override
		public void onChangeToUpgradeMode() {
			// 升级准备回调
		}

		@Override
		public void onBondStateChanged(BluetoothDevice dev, int state) {
			// 绑定状态回调
			if (state == BluetoothDevice.BOND_BONDING) {
				try {
					// Calls setPairingConfirmation(true) by reflection so the bonding request is
					// confirmed without user input; any failure only prints a stack trace and
					// bonding is left as it is.
					Method m = dev.getClass().getMethod("setPairingConfirmation", boolean.class);
					m.invoke(dev, true);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onCalculateMac(String data0, String data1) {
			// 计算Mac

		}

		@Override
		public void onReadCardNumber(String data0, String data1) {
			// 读卡号回调

		}

		@Override
		public void onCloseCardReader() {
			// 关闭刷卡回调

		}

		@Override
		public void onUpdateKey() {
			// 升级密钥回调

		}

		@Override
		public void onOpenCardReader(String state) {
			// 打开刷卡回调
			if (state.equals("00")) {
				tvMessage.setText("刷卡成功");
				manager.readTrackData();
			} else if (state.equals("01")) {
				tvMessage.setText("请重新使用芯片卡");
				manager.openCardReader(0,(byte)0x03);
			} else if (state.equals("02")) {
				tvMessage.setText("刷卡失败，请重新刷卡");
				manager.openCardReader(0,(byte)0x03);
			} else if (state.equals("03")) {
				tvMessage.setText("刷卡超时，请重新刷卡");
				manager.openCardReader(0,(byte)0x03);
			} else if (state.equals("04")) {
				tvMessage.setText("芯片卡读卡失败，请重试");
				manager.openCardReader(0,(byte)0x03);
			} else if (state.equals("05")) {
				tvMessage.setText("IC卡已插入");
				// Passes the current time formatted as yyyyMMddHHmmss, for example 20240105093000
				// at 09:30:00.
				manager.getPbocTradeData("1", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis())), 60);
			}
		}

		@Override
		public void onWriteMainKey() {
			// 写入主密钥回调

		}

		@Override
		public void onGetDeviceInfo(String deviceVersion, String firmwareVersion, String sn, int adc) {
			// 设备信息回调
			emvCard.setTrmmodno(sn);
			// A binding order needs only the terminal number, so the card reader is never opened
			// for it.
			if("绑定刷卡器".equals(orderInfo.getOrderType())){
				boundMobilePos();
			}else{
				tvMessage.setText("请刷卡或插卡");
				manager.openCardReader(0, (byte)0x03);
			}
		}

		@Override
		public void onUpgradeFirmware(boolean success, String firmVersion) {

		}


		@Override
		public void onWriteDeviceId() {
			// 写入设备ID回调

		}

	};


	/**
	 * Builds the payment bundle from the terminal number and reader output and copies RATE_TYPE
	 * and value from the launching intent. It then replaces this screen with the signature upload
	 * screen.
	 */
	private void accountRecharge() {
		Bundle b = new Bundle();
		b.putString("tratyp", "X0A"); //  交易类型(固定)
		b.putString("TXAMT", orderInfo.getAmountSum()); //  交易金额
		b.putString("trmmodno", emvCard.getTrmmodno());//终端号
		b.putString("PERIOD", emvCard.getPeriod());   //卡有效期
		b.putString("PAY_TYPE", emvCard.getMediaType());  //刷卡类型
		b.putString("ENCBATCH", emvCard.getEncBatch());  //组包
		b.putString("PAYPWD","");   //用户支付密码
		b.putString("cardNo","");   //用户卡号
		b.putString("randomNum",emvCard.getEncTrackRandom());  //随机数（刷卡后终端返回）
		b.putString("encTrackData",emvCard.getTrack());  //组包
		b.putString("RATE_TYPE",getIntent().getStringExtra("RATE_TYPE"));      //费率说明
		b.putString("DCdata","");
		b.putString("ICnumber",emvCard.getICnumber());
		Intent intent3 = new Intent(PosX0A.this, UploadSignActivity.class);
		intent3.putExtra("CardPayData", b);
		intent3.putExtra("value", getIntent().getStringExtra("value"));
		startActivity(intent3);
		PosX0A.this.finish();
	}

	private void accountQuery(){
		Intent intent=new Intent(PosX0A.this,BalanceQueryActivity.class);
		emvCard.setTratyp("X0A");
		intent.putExtra("orderInfo",orderInfo);
		startActivity(intent);
		finish();
	}

	private void accountTransfer(){
		// Without track data there is nothing to send, so the screen stays open and the user can
		// swipe again.
		if(emvCard.getTrack()==null||"".equals(emvCard.getTrack())){
			Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent=new Intent(PosX0A.this,SignUploadActivity.class);
			emvCard.setTratyp("X0A");
			intent.putExtra("orderInfo",orderInfo);
			startActivity(intent);
			PosX0A.this.finish();
		}
	}

	private void accountCredit(){
		if(emvCard.getTrack()==null||"".equals(emvCard.getTrack())){
			Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent=new Intent(PosX0A.this,SignUploadActivity.class);
			emvCard.setTratyp("X0A");
			intent.putExtra("orderInfo",orderInfo);
			startActivity(intent);
			PosX0A.this.finish();
		}
	}

	private void boundMobilePos() {
		// The serial from onGetDeviceInfo must be non-empty before the binding screen is opened.
		if(emvCard.getTrmmodno()==null||"".equals(emvCard.getTrmmodno())){
			Toast.makeText(this, "获取终端号失败", Toast.LENGTH_SHORT).show();
		}else{
			Intent i=new Intent(PosX0A.this,BoundMobilePos.class);
			i.putExtra("TRMMODNO", emvCard.getTrmmodno());
			i.putExtra("POSTYPE", "X0A");
			startActivity(i);
			finish();
		}
	}

	/**
	 * Dispatches on the order type string. A type that matches no branch does nothing, and the
	 * screen stays open after the card read.
	 */
	private void nextStep() {
		if ("账户充值".equals(orderInfo.getOrderType())) {
			accountRecharge();
		} else if ("账户余额查询".equals(orderInfo.getOrderType())) {
			accountQuery();
		} else if ("转账汇款".equals(orderInfo.getOrderType())) {
			accountTransfer();
		} else if ("信用卡还款".equals(orderInfo.getOrderType())) {
			accountCredit();
		}
	}

	protected void onDestroy() {
		// Releases the manager before the activity is torn down, so its listener no longer touches
		// this screen's views.
		manager.destroy();
		super.onDestroy();
	}

}
