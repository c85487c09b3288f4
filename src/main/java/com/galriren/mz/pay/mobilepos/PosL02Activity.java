/*
 * Connects a Bluetooth card reader for a payment order and hands the card data to a follow-up
 * screen. The order arrives as an intent extra, and its EMV card record is filled in step by step
 * and travels on with the order. A scan fills the device list through a broadcast receiver.
 * Tapping a row initialises the device controller and connects on a worker thread, and the
 * terminal's CSN then either leads to reader binding or starts a swipe-or-insert transaction.
 * Magnetic swipes and IC cards both end in synchronous PIN entry, after which the order type picks
 * the next activity, while worker threads report status only through a handler that sets the hint
 * text.
 */
package com.galriren.mz.pay.mobilepos;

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

public class PosL02Activity extends BaseActivity implements View.OnClickListener{

	private TextView tvTitle,tvMessage;;
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Kept index-aligned with the adapter rows: each discovery appends to both, so list position n
	 * in the item click maps to devices.get(n).
	 */
	private List<BlueToothBean> devices = new ArrayList<BlueToothBean>(); //存放扫描到的设备
	private Button btnSearch,btnStop;
	private ListView lvList;
	private OrderBean orderInfo;//上一个界面传递过来的参数
	private ArrayAdapter<String> adapter;
	/**
	 * Shared controller through which init, connect, device info, card reading, PIN entry and
	 * disconnect all pass.
	 */
	private DeviceController controller = DeviceControllerImpl.getInstance();
	
	/**
	 * Same object as the order's card info, so fields set on it during the flow are carried by
	 * orderInfo when it is forwarded.
	 */
	private EmvCardInfo emvCard;
	
	/**
	 * Created on the main thread with no looper argument, so it binds to that thread; worker
	 * threads send what 1 with text to change the hint message, and other codes are ignored.
	 */
	private Handler handler = new Handler(){
		 public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						tvMessage.setText(msg.obj.toString());
						break;
				}
		 }
	 };
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blue_tooth);
		initData();
		    // 注册Receiver来获取蓝牙设备相关的结果  
	    IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_FOUND); 
	    // Only ACTION_FOUND is filtered; the receiver stays registered until onDestroy unregisters
	    // it.
	    registerReceiver(discoveryReciever, intent);// 用BroadcastReceiver来取得搜索结果  
 	}
	  


	/**
	 * 初始化数据
	 */
	private void initData() {
		// The "orderInfo" extra is required, since the following lines call it directly.
		orderInfo = (OrderBean)getIntent().getSerializableExtra("orderInfo");
        if(orderInfo.getEmvCardInfo()!=null){
            emvCard = orderInfo.getEmvCardInfo();
        }else{
            emvCard = new EmvCardInfo();
            orderInfo.setEmvCardInfo(emvCard);
        }
        // Starts as L02; the query, transfer and credit paths replace it with X07 before
        // forwarding the order.
        emvCard.setTratyp("L02");
		// Starts empty; rows are added only by discoveryReciever.
		adapter = new ArrayAdapter<String>(this,
				R.layout.blue_tooth_item_adapter);
		initView();
	}
	
	
	/**
	 * 初始化UI
	 */
	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		tvTitle = (TextView)findViewById(R.id.blue_tooth_title);
		tvMessage = (TextView)findViewById(R.id.hint_message);
		btnSearch = (Button)findViewById(R.id.search_device);
		btnSearch.setOnClickListener(this);
		btnStop = (Button)findViewById(R.id.stop_search); 
		btnStop.setOnClickListener(this);
		lvList = (ListView)findViewById(R.id.device_lv);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int n, long id) {
				 // Connecting blocks, so this runs off the main thread; n is the tapped row and
				 // selects the device at the same position in devices.
				 new Thread(){
					public void run() {
						try {
							PosL02Activity.this.initMe3xDeviceController((new BlueToothV100ConnParams(devices.get(n)
									.getAddress())));
						} catch (Exception e) {
							e.printStackTrace();
						}						
					};
				}.start();
				
			}
		});
		tvTitle.setText(orderInfo.getOrderType());
	}
	
	
	/**
	 * 初始化蓝牙
	 * @param deviceConnParams
	 */
	private void initMe3xDeviceController(DeviceConnParams deviceConnParams){

		DeviceConnParams params = deviceConnParams;

		// Registers the driver by class name with a connection-close listener; getDeviceCsn then
		// connects on its own thread.
		controller.init(this, "com.newland.me.ME3xDriver",
				params, new DeviceEventListener<ConnectionCloseEvent>() {

			@Override
			public void onEvent(ConnectionCloseEvent event, Handler handler) {

				// Status is posted through the handler handed in with the event, not the
				// activity's handler field.
				if (event.isSuccess()) {
					handler.sendMessage(handler.obtainMessage(1, "设备被客户主动断开"));
				}

				if (event.isFailed()) {
					handler.sendMessage(handler
							.obtainMessage(1, "设备链接异常断开！"));
				}
			}

			@Override
			public Handler getUIHandler() {
				return null;
			}
		});

		getDeviceCsn();

	}
	
	/**
	 * 获取设备Csn
	 */
	private void getDeviceCsn(){
		new Thread() {
			public void run() {
				try {
					// connectDevice reports failure by throwing after it posts its own message, so
					// returning here ends the thread before device info is read.
					PosL02Activity.this.connectDevice();//连接设备
				} catch (RuntimeException e) {
					return;
				}
				DeviceInfo deviceInfo = controller.getDeviceInfo();
				emvCard.setTrmmodno(deviceInfo.getCSN());
				// The binding order type needs only the CSN and goes straight to the binding
				// screen; every other type starts a card read.
				if("绑定刷卡器".equals(orderInfo.getOrderType())){
					boundMobilePos();
				}else{
					handler.sendMessage(handler.obtainMessage(1, "请刷卡或插卡"));
					startTransfer();
				}
			}
		}.start();
	}



	/**
	 * 手机刷卡器绑定
     */
	private void boundMobilePos() {
        Intent intent = new Intent();
        intent.setClass(PosL02Activity.this, BoundMobilePos.class);
        // The CSN is trimmed before being passed to the binding screen.
        intent.putExtra("TRMMODNO", emvCard.getTrmmodno().trim());
        intent.putExtra("POSTYPE", "L02");
        startActivity(intent);
	}

    /**
     * 账户充值
     */
    private void accountRecharge(){
        Bundle b=new Bundle();
        b.putString("tratyp", emvCard.getTratyp());  //交易类型
        b.putString("TXAMT", orderInfo.getAmountSum());//交易金额
        b.putString("trmmodno", emvCard.getTrmmodno());//设备编号
        b.putString("PERIOD", emvCard.getPeriod());
        b.putString("PAY_TYPE", emvCard.getMediaType());//介质类型
        b.putString("ENCBATCH", emvCard.getEncBatch());  //IC卡55域信息
        // The PIN block and its random value, both set in doPinInput, are joined with a comma into
        // one field.
        b.putString("PAYPWD", emvCard.getPayPwd()+","+emvCard.getPinRandom());  //密码及密码随机数
        b.putString("cardNo", "");//银行卡卡号
        b.putString("randomNum", emvCard.getEncTrackRandom());//加密随机数
        //磁道信息
        b.putString("encTrackData", emvCard.getTrack());
        b.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
        b.putString("DCdata", "");
        b.putString("ICnumber", emvCard.getICnumber());	//IC卡序列号
        Intent intent3=new Intent(PosL02Activity.this,UploadSignActivity.class);
        intent3.putExtra("CardPayData", b);//传递数据
        //类型
        intent3.putExtra("value", getIntent().getStringExtra("value"));
        startActivity(intent3);
        // Finishing removes this screen from the back stack once the data is handed on.
        finish();
    }

    /**
     * 账户余额查询
     */
    private void accountQuery(){
        Intent intent3 = new Intent(PosL02Activity.this,BalanceQueryActivity.class);
        emvCard.setTratyp("X07");
        intent3.putExtra("orderInfo",orderInfo);
        startActivity(intent3);
        finish();
    }
    /**
     * 账户转账汇款
     */
    private void accountTransfer(){
        // Transfer and credit need track data; when it is missing or empty a toast is shown and
        // the screen stays open. Recharge and query do not check this.
        if(emvCard.getTrack()==null || "".equals(emvCard.getTrack())){
            Toast.makeText(this,"获取磁道信息失败,请重试",Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent3 = new Intent(PosL02Activity.this,SignUploadActivity.class);
        emvCard.setTratyp("X07");
        intent3.putExtra("orderInfo",orderInfo);
        startActivity(intent3);
        finish();
    }

    /**
     * 账户信用卡还款
     */
    private void accountCredit(){
        if(emvCard.getTrack()==null || "".equals(emvCard.getTrack())){
            Toast.makeText(this,"获取磁道信息失败,请重试",Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent3 = new Intent(PosL02Activity.this,SignUploadActivity.class);
        emvCard.setTratyp("X07");
        intent3.putExtra("orderInfo",orderInfo);
        startActivity(intent3);
        finish();
    }

	/**
	 * Posts progress, then connects in a blocking call; on any failure it posts an error and
	 * rethrows as a RuntimeException that keeps the cause, which getDeviceCsn relies on to stop.
	 */
	public void connectDevice(){
		handler.sendMessage(handler.obtainMessage(1, "设备连接中..."));
		try {
			controller.connect();
			handler.sendMessage(handler.obtainMessage(1, "设备连接成功，请稍后..."));
		} catch (Exception e1) {
			e1.printStackTrace();
			handler.sendMessage(handler
					.obtainMessage(1, "设备连接异常断开"));
			throw new RuntimeException(e1.getMessage(),e1);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the controller is then disconnected.
		unregisterReceiver(discoveryReciever);
		controller.disConnect();

	}

	/** 
     * 广播接收器，当远程蓝牙设备被发现时，回调函数onReceiver()会被执行  
     */  
    private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {  
		@Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            // 找到设备后的获取其蓝牙信息   
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {  
                // 获取蓝牙设备   
                BluetoothDevice device = intent  
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);  
                //如果对应的蓝牙地址不存在
                if(!ifAddressExist(device.getAddress())){
	                // A device without a name is listed by its address.
	                BlueToothBean btContext = new BlueToothBean(device.getName() == null ? device.getAddress() : device.getName(),  
	                		device.getAddress());
	                devices.add(btContext);  
	                adapter.add(btContext.getName() + "\n点击链接设备");  
                }
            }
        }  
    }; 
	
  //判断该地址是否存在
    public boolean ifAddressExist(String addr){
    	boolean flag = false;
    	for(BlueToothBean devcie : devices){
    		if(addr.equals(devcie.getAddress())){
    			flag = true;
    		}
    	}
    	return flag;
    }
	
    private void startTransfer(){
    	try {
			// The amount string is parsed exactly, e.g. "12.50"; an unparseable amount throws and
			// is only printed, so no transaction starts.
			BigDecimal amt = new BigDecimal(orderInfo.getAmountSum());
			//发起多功能交易（刷卡、插卡、磁条卡）
			controller.startTransfer(new ModuleType[] { ModuleType.COMMON_SWIPER,ModuleType.COMMON_ICCARD },
					"交易金额为:" + amt + "\n请刷卡或者插入IC卡", amt,60, TimeUnit.SECONDS,
					new SimpleTransferListener());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Magnetic path: onSwipMagneticCard, then startSwipTransfer, then doPinInput, which dispatches
	 * on order type. IC path: onRequestOnline packs the EMV data and runs doPinInput without
	 * dispatching, and onEmvFinished then dispatches.
	 */
	private class SimpleTransferListener implements TransferListener {

		@Override
		public void onOpenCardreaderCanceled() {

		}

		@Override
		public void onSwipMagneticCard(SwipResult swipRslt) {
			Log.e("PosL02Activity", "onSwipMagneticCard");
			// The one-argument callback uses the order amount and flag 0, so it always takes the
			// PIN path.
			startSwipTransfer(swipRslt, new BigDecimal(orderInfo.getAmountSum()),0);

		}

		@Override
		public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt,
				int swipFlag) {
			Log.e("PosL02Activity", "onSwipMagneticCard");
			
			startSwipTransfer(swipRslt, amt,swipFlag);

		}
		
		public void startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt, final int swipFlag){
			Log.e("startSwipTransfer11111", "startSwipTransfer111");
			// Runs on a new thread because PIN entry blocks until the user finishes.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						emvCard.setMediaType("01");
						// Only flag 0 leads to PIN entry; any other flag just logs.
						if(swipFlag == 0){
							Log.e("doPinInput", "doPinInput");
							doPinInput(swipRslt);
						}else{//刷ME15卡
							Log.e("me15doPinInput", "me15doPinInput");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		
		public void doPinInput(SwipResult swipRslt) throws Exception{
			Log.e("doPinInput", "doPinInput");
			DeviceConnParams connParams = controller.getDeviceConnParams();
			// PIN entry and dispatch happen only when connection params exist and the type is not
			// IM81CONNECTOR_V100; otherwise the method returns without doing anything.
			if ((connParams != null && DeviceConnType.IM81CONNECTOR_V100 != connParams
					.getConnectType())) {
				BigDecimal amt = new BigDecimal(orderInfo.getAmountSum());
				Log.i("PosL02Activity", "DeviceConnType.IM81CONNECTOR_V100 != connParams.getConnectType()");
				PinInputEvent event = null;
				event = inputPwd(swipRslt.getAccount().getAcctHashId(), amt,
						swipRslt, null);
				if (null == event) {
					handler.sendMessage(handler
							.obtainMessage(1, ("输入密码有误")));
				} else {
					// Hex dumps have their spaces removed to form one hex string; the KSN keeps
					// only its first 16 hex digits (8 bytes), e.g. a 10-byte KSN dumps to 20
					// digits and 16 are kept.
					emvCard.setPayPwd(Dump.getHexDump(event.getEncrypPin()).replace(" ", ""));
					emvCard.setPinRandom(Dump.getHexDump(event.getKsn()).replace(" ", "").substring(0,16));
					// Dispatches only for magnetic media "01". The IC path sets "02" before
					// calling here, so its dispatch waits for onEmvFinished and does not run
					// twice.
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
		/**
		 * 输入密码
		 * @param acctHash 账户hash值
		 * @param amt 交易金额
		 * @param listener 键盘输入监听，同步输入类型，监听为空
		 * @return
		 * @throws Exception
		 */
		private PinInputEvent inputPwd(String acctHash, BigDecimal amt,
				SwipResult swipRslt, DeviceEventListener<PinInputEvent> listener)
				throws Exception {
			String msg = "消费金额为:" + amt.toString() + "\n请输入交易密码:";
			Log.i("PosL02Activity", msg);
			// Track and random are stored before PIN entry, so they are kept even when the PIN
			// step returns no event.
			emvCard.setTrack("0|24|0|"+Dump.getHexDump(swipRslt.getSecondTrackData()).replace(" ",""));
			emvCard.setEncTrackRandom(Dump.getHexDump(swipRslt.getKsn()).replace(" ","").substring(0,16));
			// With a null listener, entry is synchronous and returns the event; otherwise it is
			// asynchronous and returns null. doPinInput always passes null. 6 is the PIN length
			// passed to the device.
			if (null == listener) {
				return controller.startPininput(acctHash, 6, msg);
			} else {
				controller.startPininput(acctHash, 6, msg, listener);
				return null;
			}
		}

		@Override
		public void onFallback(EmvTransInfo transInfo) throws Exception {
			System.out.println("交易降级");

		}

		@Override
		public void onEmvFinished(boolean arg0, EmvTransInfo emvTransInfo)
				throws Exception {
			
			// Dispatches on order type once the IC card flow ends successfully. A failure and
			// unknown types stay on this screen.
			handler.sendMessage(handler.obtainMessage(1, "交易结束"));
			if(!arg0){
				handler.sendMessage(handler.obtainMessage(1, "交易失败"));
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
		public void onError(EmvTransController emvTransController, Exception e){
			handler.sendMessage(handler.obtainMessage(1, "交易失败"));
			
		}
		@Override
		public void onRequestOnline(EmvTransController transController,
				EmvTransInfo info)throws Exception {
			System.out.println("开启联机交易");
			// 55域需要上送的EMV标签
			List<Integer> L_55TAGS = new ArrayList<Integer>();
			// 21 tags are collected here, then packed and stored as the hex ENCBATCH sent with
			// recharge.
			L_55TAGS.add(0x9F26);
			L_55TAGS.add(0x9F27);
			L_55TAGS.add(0x9F10);
			L_55TAGS.add(0x9F37);
			L_55TAGS.add(0x9F36);
			L_55TAGS.add(0x95);
			L_55TAGS.add(0x9A);
			L_55TAGS.add(0x9C);
			L_55TAGS.add(0x9F02);
			L_55TAGS.add(0x5F2A);
			L_55TAGS.add(0x82);
			L_55TAGS.add(0x9F1A);
			L_55TAGS.add(0x9F03);
			L_55TAGS.add(0x9F33);
			L_55TAGS.add(0x9F34);
			L_55TAGS.add(0x9F35);
			L_55TAGS.add(0x9F1E);
			L_55TAGS.add(0x84);
			L_55TAGS.add(0x9F09);
			L_55TAGS.add(0x9F41);
			L_55TAGS.add(0x9F63);
			
			TLVPackage tlvPackage = info.setExternalInfoPackage(L_55TAGS);
			emvCard.setEncBatch(""+ISOUtils.hexString(tlvPackage.pack()));
            // The card sequence number is prefixed with "00".
            emvCard.setICnumber("00"+info.getCardSequenceNumber());
            emvCard.setMediaType("02");
            // Track data comes first from the track-2 equivalent when present; inputPwd later
            // overwrites the track and random with the result of getTrackText.
            if(info.getTrack_2_eqv_data() != null) {
                devideTrack(info.getTrack_2_eqv_data());
            }else{
                Log.i("posL02Actiity", "info.getTrack_2_eqv_data is null");
            }
            SwipResult swipResult = controller.getTrackText(1);
            // Without track text the EMV flow is cancelled and no PIN is requested.
            if(swipResult == null){
                Log.i("PosL02Activity", "swipResult is nulll");
                transController.cancelEmv();
                return;
            }
            // mediaType is now "02", so doPinInput collects the PIN but does not dispatch.
            doPinInput(swipResult);
            
			// The second issuance is answered with response code "00", set here in code rather
			// than taken from a host reply.
			SecondIssuanceRequest request = new SecondIssuanceRequest();
			// 返回应答
			request.setAuthorisationResponseCode("00");
			transController.secondIssuance(request);
		}
		@Override
		public void onRequestPinEntry(EmvTransController transController,
				EmvTransInfo transInfo)throws Exception {
			System.out.println("错误的事件返回，不可能要求密码输入");
			// PIN entry is handled by doPinInput in onRequestOnline, so this EMV request is
			// cancelled.
			transController.cancelEmv();
			
		}
		private void devideTrack(byte[] data){
			 // Bytes 0–23 become the track hex and bytes 24–31 the random; 8 bytes dump to exactly
			 // 16 hex digits, so the substring keeps them all.
			 if(data.length < 24){
				 Log.i("posL02Activity", "data.length < 24");
			 }else{
				 byte[] secondTrack = new byte[24];
				 for (int i = 0; i < secondTrack.length; i++) {
					 secondTrack[i] = data[i];
				 }
				 emvCard.setTrack("0|24|0|"+Dump.getHexDump(secondTrack).toString().replace(" ",""));
				 byte[] random = new byte[8];
				 for (int i = 0; i < random.length; i++) {
					 random[i] = data[i + 24];
				 } 
				 emvCard.setEncTrackRandom(Dump.getHexDump(random).toString().replace(" ","").substring(0,16));
			 }
		}
		@Override
		public void onRequestSelectApplication(
				EmvTransController transController, EmvTransInfo transInfo)throws Exception {
			System.out.println("错误的事件返回，不可能要求应用选择！");
			// Application selection is not supported here, so the EMV flow is cancelled.
			transController.cancelEmv();
			
		}
		@Override
		public void onRequestTransferConfirm(EmvTransController transController,
				EmvTransInfo transInfo) throws Exception{
			// Transfer confirmation is never given; the EMV flow is cancelled instead.
			transController.cancelEmv();
			
		}
		
	};


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the enable-Bluetooth request in onClick; RESULT_OK means
        // Bluetooth was turned on, so discovery starts.
        if (resultCode == RESULT_OK && requestCode == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.startDiscovery();// 开始查找蓝牙设备 
                }
            }).start();// 开启一个线程来查找蓝牙设备  
        }
    }

    @Override  
	public void onClick(View v) {  
        switch (v.getId()) {  
        case R.id.back:  
        	finish();
        	break;
        case R.id.search_device:    // 点击本地搜索按钮，开始搜索  
            // Discovery starts only when Bluetooth is on; otherwise the system enable prompt is
            // shown, and onActivityResult starts discovery if it is accepted.
            if (bluetoothAdapter.isEnabled()) {// 判断蓝牙是否开启  
                new Thread(new Runnable() {  
                    @Override  
                    public void run() {  
                        bluetoothAdapter.startDiscovery();// 开始查找蓝牙设备  
                    }  
                }).start();// 开启一个线程来查找蓝牙设备  
            } else { 
            	//若蓝牙未开启，则申请开启蓝牙
                Intent enabler = new Intent(  
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);  
                startActivityForResult(enabler, 0);// 请求开启蓝牙设备  
            }  
            break;
            
        case R.id.stop_search:
        	 new Thread(){

					@Override
					public void run() {
					}
					
        	 }.start();
			break;

        default:  
            break;  
        }  
    } 



}
