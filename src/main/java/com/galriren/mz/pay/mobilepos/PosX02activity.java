/*
 * Lets the user discover a Bluetooth card reader, connect to it through the shared
 * DeviceController, read a card, and pass the card data to the next screen chosen by the order
 * type. Discovery results fill `devices` and the list adapter side by side. Tapping a row starts a
 * background thread that initialises the controller, connects, and reads the terminal serial. It
 * then either opens the binding screen or starts a swipe/IC transaction. SimpleTransferListener
 * gets the controller callbacks, stores track, random and IC data in the shared EmvCardInfo, and
 * calls one of the account methods, which start the next activity. Background code reports status
 * by posting code 1 to `handler`.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.galriren.mz.pay.beans.BlueToothBean;
import com.galriren.mz.pay.beans.EmvCardInfo;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.posutils.TransferListener;
import com.galriren.mz.pay.service.DeviceController;
import com.galriren.mz.pay.service.DeviceControllerImpl;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PosX02activity extends BaseActivity implements View.OnClickListener {
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Kept in the same order as the adapter rows, so a clicked list position indexes straight into
	 * this list; ifAddressExist keeps each address to one entry.
	 */
	private List<BlueToothBean> devices = new ArrayList<BlueToothBean>();
	private ArrayAdapter<String> adapter;// 把数据转给listview
	/**
	 * Shared singleton: initialised and connected after a row click, disconnected in onDestroy.
	 */
	private DeviceController controller = DeviceControllerImpl.getInstance();
	
	/**
	 * Same object as orderInfo's card info, so every setter call here is carried by orderInfo when
	 * it is put into a later intent.
	 */
	private EmvCardInfo emvCard;
	private OrderBean orderInfo;
	
	private ListView lvList;
	
	private TextView tvTitle,tvMessage;
	private Button btnSearch;
	
	/**
	 * Code 1 shows msg.obj's text in tvMessage and other codes are ignored; worker threads post
	 * here rather than touching views directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				tvMessage.setText(msg.obj.toString());
				break;
			default:
	        	break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blue_tooth);
		// initData also calls initView, so the list and adapter exist before the receiver below
		// can add any found device.
		initData();
		Log.e("PosX02Activity", "oncreate");
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Only ACTION_FOUND is handled. Discovery itself starts from onClick or onActivityResult,
		// and onDestroy unregisters this receiver.
		registerReceiver(discoveryReciever, filter);
	}

	private void initData() {
		// The caller must supply a Serializable OrderBean under "orderInfo"; if it is absent, the
		// null check on the next line throws.
		orderInfo = (OrderBean)getIntent().getSerializableExtra("orderInfo");
		// Reuse the card info already on the order, or attach a new one, so both references point
		// to one object.
		if(orderInfo.getEmvCardInfo()!=null){
			emvCard = orderInfo.getEmvCardInfo();	
		}else{
			emvCard = new EmvCardInfo();
			orderInfo.setEmvCardInfo(emvCard);
		}
		// Default type for this reader; accountQuery, accountTransfer and accountCredit replace it
		// with "X07" before passing the order on.
		emvCard.setTratyp("X02");
		// Starts empty; rows are added only by discoveryReciever.
		adapter = new ArrayAdapter<String>(this,
				R.layout.blue_tooth_item_adapter);
		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		tvTitle = (TextView)findViewById(R.id.blue_tooth_title);
		tvMessage = (TextView)findViewById(R.id.hint_message);
		
		btnSearch = (Button) findViewById(R.id.search_device);
		btnSearch.setOnClickListener(this);
		lvList = (ListView) findViewById(R.id.device_lv);
		lvList.setAdapter(adapter);
		// The row index picks the device address. Init and connect run on a new thread so they
		// stay off the UI thread.
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				final int n = position;
				new Thread(){
					public void run() {
						try {
							// Any exception from building the params or from init is only printed,
							// so no status message appears for it.
							initMe3xDeviceController(new BlueToothV100ConnParams(devices.get(n).getAddress()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
			}
			
		});
		// The order type both titles the screen and later selects the follow-up screen.
		tvTitle.setText(orderInfo.getOrderType());
	}


	private void initMe3xDeviceController(DeviceConnParams bluetoothConnParams) {
		// The driver is named by a class-name string. The close listener posts code 1 on the
		// handler it is given, with one text for a close by the customer (success) and another for
		// an abnormal drop (failed).
		controller.init(this, "com.newland.me.ME3xDriver",
				bluetoothConnParams,
				new DeviceEventListener<ConnectionCloseEvent>() {
					@Override
					public void onEvent(ConnectionCloseEvent event, Handler h) {
						if (event.isSuccess()) {
							h.sendMessage(h.obtainMessage(1, "设备被客户主动断开"));
						}
						if (event.isFailed()) {
							h.sendMessage(h.obtainMessage(1, "设备链接异常断开！"));
						}
					}

					@Override
					public Handler getUIHandler() {
						return null;
					}
				});
		// Runs right after init on the same worker thread; getDeviceCsn starts its own thread for
		// the connection.
		getDeviceCsn();
	}
	
	private void getDeviceCsn() {
		new Thread(){
			public void run() {
				try {
					// connectDevice has already posted the failure text when it throws, so this
					// thread just stops.
					connectDevice();
				} catch (RuntimeException e) {
					return;
				}
				DeviceInfo deviceInfo = controller.getDeviceInfo(); 
				// The device CSN becomes the terminal serial that is sent later as TRMMODNO or
				// trmmodno.
				emvCard.setTrmmodno(deviceInfo.getCSN());
				// A binding order skips the card transaction and only needs the serial; any other
				// type prompts for a card and starts the transaction.
				if("绑定刷卡器".equals(orderInfo.getOrderType())){
					boundMobilePos();		
				}else{
					handler.sendMessage(handler.obtainMessage(1,"请刷卡或插卡"));
					startTransfer();
				}
			};
		}.start();	
	}
	/**************************绑定刷卡器*********************************/
	private void boundMobilePos(){
		Intent intent=new Intent(this,BoundMobilePos.class);
		// The serial is trimmed before sending. This method does not call finish, so this screen
		// stays on the back stack.
		intent.putExtra("TRMMODNO",emvCard.getTrmmodno().trim());
		intent.putExtra("POSTYPE","X02");
		startActivity(intent);
	}
	/***************************账户充值***************************************/
	private void accountRecharge() {
		// Packs the card data into a Bundle under "CardPayData". The payment password, account
		// number and DCdata are sent as empty strings, and RATE_TYPE and "value" are copied from
		// this activity's own intent.
		Bundle b=new Bundle();
		b.putString("tratyp",emvCard.getTratyp());
		b.putString("TXAMT",orderInfo.getAmountSum());  /***交易金额**/
		b.putString("trmmodno",emvCard.getTrmmodno());   /**终端机身编号***/
		b.putString("PERIOD",emvCard.getPeriod()); /***磁道有效期**/
		b.putString("PAY_TYPE",emvCard.getMediaType());  /**磁道刷卡=01 芯片卡IC= 02**/
		b.putString("ENCBATCH",emvCard.getEncBatch()); /***加密批量数据**/
		b.putString("PAYPWD","");   /**支付密码**/
		b.putString("cardNo","");   /**收款账号**/
		b.putString("randomNum",emvCard.getEncTrackRandom());  /**磁道随机数**/
		b.putString("encTrackData",emvCard.getTrack());   /**磁道数据**/
		b.putString("RATE_TYPE",getIntent().getStringExtra("RATE_TYPE"));  
		b.putString("DCdata","");
		b.putString("ICnumber",emvCard.getICnumber());  /**IC卡序列号**/
		
		Intent intent = new Intent(this,UploadSignActivity.class);
		intent.putExtra("CardPayData", b);
		intent.putExtra("value", getIntent().getStringExtra("value"));
		startActivity(intent);
		finish();	
	}
	
	/*****************账户查询*******************************************/
	private void accountQuery(){
		Intent intent = new Intent(this,BalanceQueryActivity.class);
		// Set before putExtra so the serialized order carries "X07".
		emvCard.setTratyp("X07");
		intent.putExtra("orderInfo", orderInfo);
		startActivity(intent);
		finish();	
	}
	
	/*****************转帐汇款*******************************************/
	private void accountTransfer(){
		// Needs a non-empty track, set from a swipe or from the IC track-2 data; otherwise it
		// shows a retry toast and stays on this screen.
		if(emvCard.getTrack()!=null&&!"".equals(emvCard.getTrack())){
			Intent intent = new Intent(this,SignUploadActivity.class);
			emvCard.setTratyp("X07");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
			finish();	
		}else{
			Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
		}	
	}
	/*******************信用卡还款*****************************************/
	private void accountCredit(){
		// Same check and target screen as accountTransfer; only the order type that leads here
		// differs.
		if(emvCard.getTrack()!=null&&!"".equals(emvCard.getTrack())){
			Intent intent = new Intent(this,SignUploadActivity.class);
			emvCard.setTratyp("X07");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
			finish();	
		}else{
			Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
		}	
	}
	
	//连接设备
	public void connectDevice() {
		handler.sendMessage(handler.obtainMessage(1,"设备连接中..."));
		// Failure is rethrown as a RuntimeException so getDeviceCsn can stop before reading device
		// info from an unconnected reader.
		try {
			controller.connect();
			handler.sendMessage(handler.obtainMessage(1,"设备连接成功，请稍后..."));
		} catch (Exception e1) {
			e1.printStackTrace();
			handler.sendMessage(handler.obtainMessage(1,"设备连接异常断开"));
			throw new RuntimeException(e1.getMessage(), e1);
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(discoveryReciever);// 销毁广播
		// Unregistering pairs with onCreate's registerReceiver. Disconnecting releases the reader
		// the singleton controller is still holding.
		controller.disConnect();
	}

	private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Devices are deduplicated by address. A device with no name is listed under its
				// address, followed by a second line prompting the user to tap to connect.
				if (!ifAddressExist(device.getAddress())) {
					BlueToothBean btContext = new BlueToothBean(
							(device.getName() == null ? device.getAddress()
									: device.getName()), device.getAddress());
					devices.add(btContext);
					adapter.add(btContext.getName() + "\n" + "点击链接设备");// 将扫描到的设备添加到列表框
				}
			}
		}
	};

	/**
	 * Linear scan over devices. addr must be non-null because equals is called on it.
	 */
	public boolean ifAddressExist(String addr) {
		boolean flag = false;

		for (BlueToothBean devcie : devices) {
			if (addr.equals(devcie.getAddress())) {
				flag = true;
				break;
			}
		}

		return flag;
	}

	private void startTransfer(){
		try {
			// A non-numeric amount throws here and is only printed, so no transaction starts.
			BigDecimal amt = new BigDecimal(orderInfo.getAmountSum());
			// 启动交易
			controller.startTransfer(new ModuleType[] { ModuleType.COMMON_SWIPER,ModuleType.COMMON_ICCARD }, "交易金额为:" + amt + "\n请刷卡或者插入IC卡",amt,60, TimeUnit.SECONDS, new SimpleTransferListener());// 刷卡器 IC卡功能的启动
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private PinInputEvent inputPwd(String acctHash, BigDecimal amt,SwipResult swipRslt, DeviceEventListener<PinInputEvent> l) throws Exception {
		
		String msg = "消费金额为:" + amt.toString() + "\n请输入交易密码:";
		Log.i("PosL02Activity", msg);
		
		emvCard.setTrack("0|24|0|"+Dump.getHexDump(swipRslt.getSecondTrackData()).replace(" ", ""));
		emvCard.setEncTrackRandom(Dump.getHexDump(swipRslt.getKsn()).replace(" ", "").substring(0, 16));
		PinInputEvent pinInputEvent = null;
		if (l == null) {
			pinInputEvent = controller.startPininput(acctHash, 6, msg);
		} else {
			controller.startPininput(acctHash, 6, msg, l);
		}
		return pinInputEvent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the enable-Bluetooth request from onClick, so discovery starts once
		// the user agrees.
		if(resultCode == Activity.RESULT_OK && requestCode == 0){
			new Thread(new Runnable(){
				@Override
				public void run() {
					bluetoothAdapter.startDiscovery(); 
				}
			}).start();
		}
	}
	@Override
	public void onClick(View v) {
		int j = v.getId();
		if(j==R.id.back){
			finish();
		}else if(j==R.id.search_device){
			// If Bluetooth is already on, discovery starts at once; otherwise the system enable
			// dialog is shown, and onActivityResult continues from there.
			if (bluetoothAdapter.isEnabled()) {
				new Thread(new Runnable(){
					@Override
					public void run() {
						bluetoothAdapter.startDiscovery(); 
					}
				}).start();
			} else {
				Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				this.startActivityForResult(i, 0);
			}
		}
	}
	
	/**
	 * Receives the transaction callbacks from startTransfer. For IC cards, onRequestOnline fills
	 * the card data and onEmvFinished routes. For swipes, startSwipTransfer and doPinInput do
	 * both.
	 */
	private class SimpleTransferListener implements TransferListener {

		@Override
		public void onEmvFinished(boolean arg0, EmvTransInfo arg1) throws Exception {
			handler.sendMessage(handler.obtainMessage(1,"交易结束"));
			// A failed transaction ends here. Otherwise the order type string picks the next
			// screen, and any other type ends here with no navigation.
			if(!arg0){
				handler.sendMessage(handler.obtainMessage(1,"交易失败"));
			}else if("账户充值".equals(orderInfo.getOrderType())){
				accountRecharge();			
			}else if("账户余额查询".equals(orderInfo.getOrderType())){
				accountQuery();
			}else if("转账汇款".equals(orderInfo.getOrderType())){
				accountTransfer();
			}else if("信用卡还款".equals(orderInfo.getOrderType())){
				accountCredit();
			}			
		}

		@Override
		public void onError(EmvTransController arg0, Exception arg1) {
			handler.sendMessage(handler.obtainMessage(1,"交易失败"));
		}

		/**
		 * Fallback is only logged; no other action is taken.
		 */
		@Override
		public void onFallback(EmvTransInfo arg0) throws Exception {
			System.out.println("交易降级");
		}

		@Override
		public void onOpenCardreaderCanceled() {

		}

		@Override
		public void onRequestOnline(EmvTransController emvController,EmvTransInfo transInfo) throws Exception {
			System.out.println("开启联机交易");
			List<Integer> L_55TAGS = new ArrayList<Integer>();
			L_55TAGS.add(0x9f26);
			L_55TAGS.add(0x9f27);
			L_55TAGS.add(0x9f10);
			L_55TAGS.add(0x9f37);
			L_55TAGS.add(0x9f36);
			L_55TAGS.add(0x95);
			L_55TAGS.add(0x9a);
			L_55TAGS.add(0x9c);
			L_55TAGS.add(0x9f02);
			L_55TAGS.add(0x5f2a);
			L_55TAGS.add(0x82);
			L_55TAGS.add(0x9f1a);
			L_55TAGS.add(0x9f03);
                                        
			L_55TAGS.add(0x9f33);
			L_55TAGS.add(0x9f34);
			L_55TAGS.add(0x9f35);
			L_55TAGS.add(0x9f1e);
			L_55TAGS.add(0x84);
			L_55TAGS.add(0x9f09);

			L_55TAGS.add(0x9f41);
			L_55TAGS.add(0x9f63);
                                        
			// The package is built from the tags in list order, then packed and hex-encoded into
			// EncBatch.
			TLVPackage scriptPackage = transInfo.setExternalInfoPackage(L_55TAGS);
			emvCard.setEncBatch(""+ISOUtils.hexString(scriptPackage.pack()));
			// A sequence number of "1" is stored as "001".
			emvCard.setICnumber("00"+transInfo.getCardSequenceNumber());
			emvCard.setMediaType("02");
                                    
			if(transInfo.getTrack_2_eqv_data()!=null){
				devideTrack(transInfo.getTrack_2_eqv_data());	
			}else{
				Log.i("posL02Actiity", "info.getTrack_2_eqv_data is null");
			}
			// doPinInput may overwrite the track set just above with the swipe result's track.
			// With media "02" it never routes, so navigation for IC cards comes from
			// onEmvFinished.
			SwipResult swipResult = controller.getTrackText(1);
			if(swipResult==null){
				Log.i("PosL02Activity","swipResult is nulll");
			}else{
				doPinInput(swipResult);
			}
			// 授权成功执行2次授权
			SecondIssuanceRequest request = new SecondIssuanceRequest();
			request.setAuthorisationResponseCode("00");
			emvController.secondIssuance(request);
		
		}
                                    
		/**
		 * Splits raw track-2 data into bytes 0–23 and bytes 24–31. Input under 24 bytes is only
		 * logged, and the card fields keep their old values.
		 */
		private void devideTrack(byte[] newTrack){
			if(newTrack.length<24){
				Log.i("posL02Activity", "data.length < 24___"+newTrack.length);
			}else{
				byte[] track = new byte[24];
				for(int i = 0 ;i<track.length;i++){
					track[i] = newTrack[i];
				}
				// With the "0|24|0|" prefix, 24 bytes give 48 hex digits after spaces are
				// stripped.
				emvCard.setTrack("0|24|0|"+Dump.getHexDump(track).toString().replace(" ", ""));
				
				byte[] randomding = new byte[8];
				for(int j = 0 ;j<randomding.length;j++){
					randomding[j] = newTrack[j+24];
				}
				// Eight bytes give 16 hex digits, so substring(0, 16) keeps all of them.
				emvCard.setEncTrackRandom(Dump.getHexDump(randomding).toString().replace(" ", "").substring(0, 16));
			}
		}

		@Override
		public void onRequestPinEntry(EmvTransController emvController, EmvTransInfo arg1) throws Exception {

			System.out.println("错误的事件返回，不可能要求密码输入");
			// PIN entry and application selection are not expected in this flow, so either request
			// cancels the EMV transaction.
			emvController.cancelEmv();
		}

		@Override
		public void onRequestSelectApplication(EmvTransController emvController,EmvTransInfo arg1) throws Exception {

			System.out.println("错误的事件返回，不可能要求应用选择！");
			emvController.cancelEmv();
	
		}

		@Override
		public void onRequestTransferConfirm(EmvTransController emvController,EmvTransInfo arg1) throws Exception {
			// Confirmation requests also cancel the transaction.
			emvController.cancelEmv();
			
		}

		@Override
		public void onSwipMagneticCard(SwipResult swipRslt) {
			Log.e("PosL02Activity","onSwipMagneticCard");
			// With no amount supplied, the order amount is used and flag 0 selects the doPinInput
			// path.
			startSwipTransfer(swipRslt, new BigDecimal(orderInfo.getAmountSum()),0);
		}

		@Override
		public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt,
				int swipFlag) {
			
			Log.e("PosL02Activity","onSwipMagneticCard");
			startSwipTransfer(swipRslt, amt, swipFlag);
		}
		
	    /**
	     * Marks the media as magnetic ("01") and then works on a new thread. Flag 0 runs
	     * doPinInput, any other flag is only logged, and exceptions are printed.
	     */
	    public void startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt,final int swipFlag) {

	    	
	        Log.e("startSwipTransfer11111", "startSwipTransfer111");
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                try {
	
	                    emvCard.setMediaType("01");
	                    if (swipFlag == 0) {
	                        Log.e("doPinInput", "doPinInput");
	                        doPinInput(swipRslt);
	                    } else {
	                        Log.e("me15doPinInput", "me15doPinInput");
	                    }
	
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        }).start();
	    }

	    /**
	     * Despite its name, this starts no PIN entry. It needs non-null connection params whose
	     * type is not IM81CONNECTOR_V100; it then copies track and extra info from the swipe, and
	     * routes by order type only when media is "01".
	     */
	    public void doPinInput(SwipResult swipRslt) throws Exception {
	    	
	        Log.e("doPinInput", "doPinInput");
	        DeviceConnParams connParams = controller.getDeviceConnParams();
	        if (null != connParams && DeviceConnType.IM81CONNECTOR_V100 != connParams.getConnectType()) {
	            new BigDecimal(orderInfo.getAmountSum());
	            Log.i("PosL02Activity","DeviceConnType.IM81CONNECTOR_V100 != connParams.getConnectType()");
	            
	            emvCard.setTrack("0|24|0|"+Dump.getHexDump(swipRslt.getSecondTrackData()).replace(" ", ""));
				// For example, 10 bytes of extra info give 20 hex digits, and the first 16 are
				// kept; fewer than 8 bytes would make substring throw.
				emvCard.setEncTrackRandom(Dump.getHexDump(swipRslt.getExtInfo()).replace(" ", "").substring(0, 16));
                   
				// IC flows set "02" in onRequestOnline, so this branch only routes magnetic
				// swipes. An order type outside the four checked leads nowhere.
				if("01".equals(emvCard.getMediaType())){
					if("账户充值".equals(orderInfo.getOrderType())){
						accountRecharge();			
					}else if("账户余额查询".equals(orderInfo.getOrderType())){
						accountQuery();
					}else if("转账汇款".equals(orderInfo.getOrderType())){
						accountTransfer();
					}else if("信用卡还款".equals(orderInfo.getOrderType())){
						accountCredit();
					}
				}
	        }
	    }
	}
}
