/*
 * Runs a card-swipe flow on a Bluetooth card reader for an order passed in by the caller. The flow
 * goes: initialise the SDK, scan for devices, choose and connect one, read a card for the order
 * amount, store the parsed fields in the order's card info, then open the next screen for the
 * order type. SDK calls that may block run on short-lived threads. Results come back as messages
 * to MyHandler, and Bluetooth broadcasts are turned into DialogHandler messages. The two buttons
 * have to be used in order: the scan button first initialises, later presses scan, and reading
 * needs a connected device.
 */
package com.galriren.mz.pay.mobilepos;

import android.annotation.SuppressLint;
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
import android.view.WindowManager;
import android.widget.Button;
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
import com.whty.mpos.api.DeviceApi;
import com.whty.mpos.api.IDeviceApi;
import com.whty.mpos.api.IDeviceDelegate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Main-thread state shared by the click listener and both handlers: isInited, deviceConnected,
 * mDeviceAddress and emvCard.
 */
public class PosL09Activity extends BaseActivity {

    /**
     * mDeviceAddress stays null or empty until a device is chosen. While it is, each ACTION_FOUND
     * broadcast refreshes the device list.
     */
    private String mDeviceAddress, mDeviceName;
    private OrderBean orderInfo;
    private EmvCardInfo emvCard;
    private BluetoothDevice currentDevice;
    private IDeviceDelegate delegate;
    private IDeviceApi deviceApi;

    private Handler mHandler;
    private DialogHandler dialogHandler;
    private BroadcastReceiver receiver = null;
    private TextView showstatus;
    private TextView showResult;
    private Button initDevice;
    private Button readCard;

    private DeviceDialogUtil devicedialog = null;
    /**
     * Taken once when the activity is created. The scan branch uses it to start and cancel
     * discovery.
     */
    private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set only after initDevice returns true. Until then the scan button initialises the SDK
     * instead of scanning.
     */
    private boolean isInited = false;
    /**
     * Set to true only when a result message reads exactly "设备连接成功", and cleared by a
     * DialogHandler message with what 100. It blocks a new scan while a device is connected and
     * decides whether onDestroy disconnects.
     */
    private boolean deviceConnected = false;

    private String tag = PosL09Activity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qpos_blue_tooth);
        // Runs before any view or device setup, so a missing "orderInfo" extra fails here first.
        initData();
        initDevice = (Button) findViewById(R.id.btnBT);
        readCard = (Button) findViewById(R.id.doTradeButton);
        showstatus = (TextView) findViewById(R.id.statusEditText);
        showResult = (TextView) findViewById(R.id.statusEditText);
        showResult.setText("结果显示区域");

        initUI();

        // MyHandler is created on the main thread and passed to the delegate, so SDK callbacks can
        // reach the UI through the DeviceDelegate message codes it handles.
        mHandler = new MyHandler();
        delegate = new DeviceDelegate(mHandler);
        deviceApi = new DeviceApi(getApplicationContext());
        deviceApi.setDelegate(delegate);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // DialogHandler receives scan, selection and disconnect events from DeviceDialogUtil and
        // from BlueToothReceiver.
        dialogHandler = new DialogHandler();
        devicedialog = new DeviceDialogUtil(dialogHandler);
        BlueToothConfig.setToastVisibleConfig(0);


        receiver = new BlueToothReceiver();
        IntentFilter intent = new IntentFilter();
        // 搜索蓝牙设备
        intent.addAction(BluetoothDevice.ACTION_FOUND);
        //配对状态改变
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // scan mode
        intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        // bluetooth state
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // 蓝牙断开广播
        intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        //蓝牙连接广播
        intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        // Besides discovery results, the filter takes bond, scan-mode, adapter-state and ACL
        // connect and disconnect actions. The receiver acts only on found and disconnected.
        intent.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
        // The receiver is registered on the application context and must be unregistered on that
        // same context. It stays registered until the screen is destroyed.
        getApplicationContext().registerReceiver(receiver, intent);

    }

    private void initData() {
        // Requires the caller to put a serializable OrderBean under "orderInfo". A null extra
        // throws at the getEmvCardInfo call below.
        orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
        if (orderInfo.getEmvCardInfo() != null) {
            emvCard = orderInfo.getEmvCardInfo();
        } else {
            // When the order has no card info, a new one is attached so later code can fill
            // emvCard and hand the whole orderInfo on.
            emvCard = new EmvCardInfo();
            orderInfo.setEmvCardInfo(emvCard);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the receiver is only registered once, so unregister it only once
        if (receiver != null) {
            getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
        // The cancel and disconnect calls run on a new thread after the activity is destroyed.
        // They happen only if the last connection message was success and no disconnect broadcast
        // has arrived since.
        if (deviceConnected) {
            new Thread() {
                public void run() {
                    deviceApi.cancel();
                    deviceApi.disconnectDevice();
                }
            }.start();
        }
    }

    public void initUI() {
        initDevice.setOnClickListener(new MyOnclickListener());
        readCard.setOnClickListener(new MyOnclickListener());
    }

    /**
     * Chooses the next screen from the order type text. An empty or null track shows a retry toast
     * and keeps this screen open, and an order type not listed here does nothing.
     */
    private void nextStep() {
        if ("账户充值".equals(orderInfo.getOrderType())) {
            if (emvCard.getTrack() == null || "".equals(emvCard.getTrack())) {
                Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, UploadSignActivity.class);
                Bundle b = new Bundle();
                // Only the top-up branch flattens the card fields into a "CardPayData" bundle. The
                // other branches pass the whole orderInfo.
                b.putString("tratyp", "L09");
                b.putString("TXAMT", orderInfo.getAmountSum());
                b.putString("trmmodno", emvCard.getTrmmodno());
                b.putString("PERIOD", "");
                b.putString("PAY_TYPE", emvCard.getMediaType());
                b.putString("ENCBATCH", emvCard.getEncBatch());
                // The PIN field carries the PIN block and the random value joined by a comma, for
                // example "abcd,1234". The random value is also sent on its own as randomNum.
                b.putString("PAYPWD", emvCard.getPayPwd() + "," + emvCard.getEncTrackRandom());
                b.putString("cardNo", emvCard.getCardNo());
                b.putString("randomNum", emvCard.getEncTrackRandom());
                b.putString("encTrackData", emvCard.getTrack());
                b.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
                b.putString("DCdata", "");
                b.putString("ICnumber", emvCard.getICnumber());
                intent.putExtra("CardPayData", b);
                intent.putExtra("value", getIntent().getStringExtra("value"));
                startActivity(intent);
                // This branch finishes the activity. The three branches below leave it on the back
                // stack.
                finish();
            }
        } else if ("账户余额查询".equals(orderInfo.getOrderType())) {
            if (emvCard.getTrack() == null || "".equals(emvCard.getTrack())) {
                Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, BalanceQueryActivity.class);
                emvCard.setTratyp("L09");
                intent.putExtra("orderInfo", orderInfo);
                // Before this, setTratyp writes the type into emvCard. That relies on emvCard
                // being the card object held by orderInfo, as set up in initData.
                startActivity(intent);
            }
        } else if ("转账汇款".equals(orderInfo.getOrderType())) {
            if (emvCard.getTrack() == null || "".equals(emvCard.getTrack())) {
                Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, SignUploadActivity.class);
                emvCard.setTratyp("L09");
                intent.putExtra("orderInfo", orderInfo);
                startActivity(intent);
            }
        } else if ("信用卡还款".equals(orderInfo.getOrderType())) {
            if (emvCard.getTrack() == null || "".equals(emvCard.getTrack())) {
                Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, SignUploadActivity.class);
                emvCard.setTratyp("L09");
                intent.putExtra("orderInfo", orderInfo);
                startActivity(intent);
            }
        }

    }

    /**
     * Binding needs only the reader serial, which the read button stores in emvCard just before
     * calling this, so no card is read.
     */
    private void boundPos() {
        Intent intent = new Intent(this, BoundMobilePos.class);
        intent.putExtra("TRMMODNO",emvCard.getTrmmodno());
        intent.putExtra("POSTYPE","L09");
        startActivity(intent);
        finish();
    }

    class MyOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showstatus.setText(((Button) v).getText() + "按钮被点击");
            showResult.setText("");
            int id = v.getId();
            switch (id) {
                case R.id.btnBT:
                    // First press: initialise the SDK for Bluetooth. A failure leaves isInited
                    // false, so the next press tries again.
                    if (!isInited) {
                        boolean flag = deviceApi.initDevice("BlueToothDevice");

                        if (flag) {
                            showResult.setText("初始化成功");
                            isInited = true;
                        } else {
                            showResult.setText("初始化失败");
                        }
                    } else {
                        if (!deviceConnected) {
                            // Clearing the address lets DialogHandler list devices again on each
                            // ACTION_FOUND.
                            mDeviceAddress = null;
                            // Cancelling first restarts discovery when a scan is already running.
                            btAdapter.cancelDiscovery();
                            btAdapter.startDiscovery();

                            if (BlueToothUtil.mDialog != null) {
                                BlueToothUtil.mDialog = null;
                            }
                            // Empties the shared BlueToothUtil device list so the new scan starts
                            // with no entries.
                            BlueToothUtil.items.clear();
                        } else {
                            Toast.makeText(PosL09Activity.this, "当前有设备连接，请先断开连接再扫描", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    break;
                case R.id.doTradeButton:
                    // The serial is read from the SDK on the main thread before either branch, so
                    // both binding and the later payload carry the current reader's serial.
                    emvCard.setTrmmodno(deviceApi.getDeviceSN());
                    if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
                        boundPos();
                    } else {
                        new Thread() {
                            @SuppressLint("SimpleDateFormat")
                            public void run() {
                                String amount;
                                int tmpamount;

                                // Builds a 12-digit terminal time, for example "250131093005".
                                SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");//设置 日期格式
                                String terminalTime = format.format(new Date());  // 当前时间
                                Log.e(tag, "terminalTime:" + terminalTime);

                                // Converts the amount text to whole cents. "12.34" gives 1234.0
                                // and then "1234". For "0.1", 0.1 * 100 is 10.000000000000002,
                                // which Math.round brings to 10. A non-numeric amount throws on
                                // this thread.
                                Double dd = new Double(orderInfo.getAmountSum());
                                tmpamount = (int) Math.round(dd * 100);

                                amount = String.valueOf(tmpamount);
                                // Blocks on the worker thread. The card data arrives later as a
                                // MSG_RESULT message to MyHandler.
                                deviceApi.readCard(amount, terminalTime, (byte) 0x00);
                            }
                        }.start();
                    }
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
                // progress message from the device
                case DeviceDelegate.MSG_PROGRESS:
                    // Progress text from the SDK only updates the status view.
                    String show_msg = (String) msg.obj;
                    showstatus.setText(show_msg);
                    break;
                // result from the device
                case DeviceDelegate.MSG_RESULT:
                    show_msg = (String) msg.obj;
                    showResult.setText(show_msg);
                    // Only a braced key=value list is parsed as card data. Plain status text skips
                    // parsing and falls through to the connection check.
                    if (show_msg.contains("{") && show_msg.contains(",")) {
                        // Drops the first and last character, the braces. "{cardNumber=6222,
                        // pin=ab}" becomes "cardNumber=6222, pin=ab", which splits into
                        // "cardNumber=6222" and " pin=ab".
                        show_msg = show_msg.subSequence(1, show_msg.length() - 1).toString();
                        Map<String, Object> map = new HashMap<String, Object>();
                        String result[] = show_msg.split(",");
                        for (int i = 0; i < result.length; i++) {
                            // Spaces are removed after splitting, so " pin=ab" is stored as key
                            // "pin" and value "ab".
                            String arr[] = result[i].split("=");
                            // "icData=" splits into one part, and a value holding "=" splits into
                            // more than two. Both are stored as an empty string.
                            if (arr.length == 2)
                                map.put(arr[0].replace(" ", ""), arr[1].replace(" ", ""));
                            else
                                map.put(arr[0].replace(" ", ""), "");
                        }

                        emvCard.setCardNo(StringUtils.object2String(map.get("cardNumber")));
                        emvCard.setPayPwd(StringUtils.object2String(map.get("pin")));
                        emvCard.setICnumber("0" + map.get("cardSeqNum"));
                        emvCard.setTrack("0|24|0|" + map.get("encTrack2Ex"));
                        emvCard.setEncTrackRandom("" + map.get("randomNum"));
                        emvCard.setEncBatch(StringUtils.object2String(map.get("icData")));
                        // Only a missing icData key gives "01". A key with an empty value is
                        // stored as "" and still gives "02".
                        if (map.get("icData") != null)
                            emvCard.setMediaType("02");
                        else
                            emvCard.setMediaType("01");
                        // Moves on with the fields just parsed. The track was set from
                        // encTrack2Ex, so the track check in nextStep depends on that key.
                        nextStep();
                    }
                    // The connected flag is set only on this exact text. MSG_RESULT then falls into
                    // default, which just breaks.
                    if (show_msg.equals("设备连接成功")) {
                        deviceConnected = true;
                    }
                default:
                    break;
            }
        }
    }

    @SuppressLint("HandlerLeak")
    class DialogHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                // a device was found, refresh the list
                case 97:
                    // Once a device has been chosen, later found broadcasts no longer reopen the
                    // list.
                    if (mDeviceAddress == null || mDeviceAddress.length() <= 0) {
                        devicedialog.listDevice(PosL09Activity.this);
                    }
                    break;
                // a device was chosen from the list
                case DeviceDialogUtil.MSG_DEVICE_CHOSEN:
                    // The chosen BluetoothDevice arrives as msg.obj, and its address becomes the
                    // connect target.
                    currentDevice = (BluetoothDevice) msg.obj;
                    mDeviceName = currentDevice.getName();
                    mDeviceAddress = currentDevice.getAddress();
                    showResult.setText("已选择设备" + mDeviceName);

                    if (mDeviceAddress != null && mDeviceAddress.length() > 0) {
                        // Connecting runs off the main thread. Success is known only when the
                        // "设备连接成功" result reaches MyHandler.
                        new Thread() {
                            public void run() {
                                deviceApi.connectDevice(mDeviceAddress);
                            }
                        }.start();
                    }
                    break;
                // device disconnected
                case 100:
                    // Sent by BlueToothReceiver on any ACL disconnect. It clears the flag and lets
                    // the scan button scan again.
                    deviceConnected = false;
                    showResult.setText("设备断开连接");
                    break;
                case DeviceDialogUtil.MSG_NO_DEVICE:
                    Toast.makeText(PosL09Activity.this, "当前无设备连接，请重新扫描设备连接", Toast.LENGTH_SHORT).show();
                    break;
                case DeviceDialogUtil.MSG_NOT_CHOSEN:
                    Toast.makeText(PosL09Activity.this, "未选择设备", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    class BlueToothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //打印蓝牙广播，调试使用
            Bundle b = intent.getExtras();
            // Logs every extra with its key as the log tag. A broadcast without extras would throw
            // here before any action is checked.
            Object[] lstName = b.keySet().toArray();
            for (int i = 0; i < lstName.length; i++) {
                String keyName = lstName[i].toString();
                Log.d(keyName, String.valueOf(b.get(keyName)));
            }
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // The found device goes into msg.obj. The handler only refreshes the list and does
                // not read it.
                dialogHandler.obtainMessage(
                        97, device)
                        .sendToTarget();
            }

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.e(tag, "收到连接蓝牙的广播");
            }

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.e(tag, "收到蓝牙连接断开的广播");
                // Forwarded to the main thread so deviceConnected and the result view change
                // there.
                dialogHandler
                        .obtainMessage(100)
                        .sendToTarget();
            }

        }

    }
}
