/*
 * Drives a Bluetooth card-reader screen for the order passed in the intent. It finds nearby
 * devices, connects to the saved or chosen reader through the shared DeviceController, and then
 * either opens the binding screen or starts a swipe or chip read. The discovery receiver adds each
 * new device to the devices list and to the dialog's adapter in the same order, so a tapped row
 * position indexes the matching device. Connection and card work run on background threads and
 * send status text through the handler. Card data from the reader callbacks is written into the
 * order's EmvCardInfo, and the order type string then picks which screen receives the order.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.Activity;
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

public class PosX02ActivityNew extends BaseActivity implements View.OnClickListener {

    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Discovered readers, in the same order as the rows added to the dialog adapter, so a list
     * position picks the matching device. Entries are unique by address because the receiver
     * checks ifAddressExist first.
     */
    private List<BlueToothBean> devices = new ArrayList<BlueToothBean>();

    /**
     * Shared controller: init must run before connect, and connect must succeed before
     * getDeviceInfo or startTransfer are used.
     */
    private DeviceController controller = DeviceControllerImpl.getInstance();

    private TextView tvTitle, tvMessage;

    private Button btnSearch;// 扫描蓝牙按钮;

    private ArrayAdapter<String> adapter;

    private Dialog dialog;

    private boolean isConnected = false;

    /**
     * Failed connection attempts. Only the catch block in connectDevice increases it, and the
     * retry loop in getDeviceCsn stops once it reaches 3.
     */
    private int count = 0;

    /**
     * Loaded from the "config" preferences at creation, replaced when a dialog row is tapped, and
     * written back after each successful connect. The default empty address makes the connect
     * button open the device picker instead of connecting directly.
     */
    private String address, name;

    private TextView tvLockBluetooth, tvConnectName;

    /**
     * The same object that orderInfo holds, so every card field set here travels with orderInfo
     * when it is forwarded to the next screen.
     */
    private EmvCardInfo emvCard;

    private OrderBean orderInfo;

    private ListView lvList;

    /**
     * Message code 1 carries status text in obj and shows it in the message view; all other codes
     * are ignored. Background threads post here instead of touching views directly.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    tvMessage.setText(msg.obj.toString());
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * The saved reader is read before initData because initView shows the saved name. The receiver
     * registered here is unregistered in onDestroy.
     */
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_without_btn);
        //获取信息
        SharedPreferences sp = this.getSharedPreferences("config", MODE_PRIVATE);
        address = sp.getString("BluetoothAddress", "");
        name = sp.getString("BluetoothName", "");
        initData();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(discoveryReciever, filter);
    }

    /**
     * orderInfo must be present in the intent, or the getEmvCardInfo call throws a
     * NullPointerException. The order's existing card info is reused; if there is none, a new one
     * is attached so that later writes reach the order.
     */
    private void initData() {
        orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
        if (orderInfo.getEmvCardInfo() != null) {
            emvCard = orderInfo.getEmvCardInfo();
        } else {
            emvCard = new EmvCardInfo();
            orderInfo.setEmvCardInfo(emvCard);
        }
        emvCard.setTratyp("X02");
        adapter = new ArrayAdapter<String>(this, R.layout.blue_tooth_item_adapter);
        initView();
        // If Bluetooth is off, the user is asked to enable it with request code 0, and
        // onActivityResult starts discovery once the answer is RESULT_OK.
        if (bluetoothAdapter.isEnabled()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    bluetoothAdapter.startDiscovery();
                }
            }).start();
        } else {

            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enabler, 0);
        }
    }

    private void initView() {
        tvLockBluetooth = (TextView) findViewById(R.id.bluetooth_name);
        tvLockBluetooth.setText(name);
        tvConnectName = (TextView) findViewById(R.id.bluetooth_name_now);
        findViewById(R.id.back).setOnClickListener(this);
        tvTitle = (TextView) this.findViewById(R.id.title);
        tvMessage = (TextView) this.findViewById(R.id.pbbt_tv_msg);
        btnSearch = (Button) this.findViewById(R.id.btn_connect_bluetooth);
        btnSearch.setOnClickListener(this);
        // This adapter is bound to the dialog list and filled by the discovery receiver.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.bbpos_blue_tooth_dialog);
        dialog.setTitle("蓝牙装置");
        ListView lv2 = (ListView) dialog.findViewById(R.id.bbtd_lv2);
        lv2.setAdapter(adapter);
        lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final int n = position;
                // Connecting runs off the UI thread. The chosen address and name are kept so that
                // connectDevice can store them after a successful connect.
                new Thread() {
                    public void run() {
                        try {
                            initMe3xDeviceController(new BlueToothV100ConnParams(devices.get(n).getAddress()));
                            address = devices.get(n).getAddress();
                            name = devices.get(n).getName();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                // The dialog closes at once while the connection continues in the background.
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.bbtd_btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.cancel();
            }
        });
        // The back key cannot dismiss the picker; only its cancel button or a row tap closes it.
        dialog.setCancelable(false);
        tvTitle.setText(orderInfo.getOrderType());
    }

    /**
     * Registers the driver class name, the connection parameters and a close-event listener with
     * the controller, then starts the connect thread. Inside onEvent, handler is the parameter
     * supplied by the controller, not the activity's field; a successful close and a failed close
     * each post their own message.
     */
    private void initMe3xDeviceController(final DeviceConnParams params) {
        controller.init(this, "com.newland.me.ME3xDriver", params, new DeviceEventListener<ConnectionCloseEvent>() {

            @Override
            public void onEvent(final ConnectionCloseEvent event, final Handler handler) {
                if (event.isSuccess()) {
                    handler.sendMessage(handler.obtainMessage(1, "设备被客户主动断开"));
                }
                if (event.isFailed()) {
                    handler.sendMessage(handler.obtainMessage(1, "设备链接异常断开！"));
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
     * Tries once, then retries while count is below 3. Starting from count 0 with every attempt
     * failing, count goes 1, 2, 3, so there are three attempts in all. Each retry message shows
     * count after the attempt. On success, the device CSN becomes the terminal serial number. The
     * bind-reader order type opens binding; every other type prompts for a card and starts a read.
     */
    private void getDeviceCsn() {
        new Thread() {
            public void run() {
                isConnected = connectDevice();
                while (count < 3 && !isConnected) {
                    isConnected = connectDevice();
                    handler.sendMessage(handler.obtainMessage(1, "第" + count + "次连接"));
                }
                if (isConnected) {
                    DeviceInfo deviceInfo = controller.getDeviceInfo();
                    emvCard.setTrmmodno(deviceInfo.getCSN());
                    if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
                        boundMobilePos();
                    } else {
                        handler.sendMessage(handler.obtainMessage(1, "请刷卡或插卡"));
                        startTransfer();
                    }
                }
            }
        }.start();
    }

    /**
     * 绑定移动支付终端，获取用户信息
     */
    private void boundMobilePos() {
        // The serial is trimmed before it is passed to the binding screen.
        Intent intent = new Intent(PosX02ActivityNew.this, BoundMobilePos.class);
        intent.putExtra("TRMMODNO", emvCard.getTrmmodno().trim());
        intent.putExtra("POSTYPE", "X02");
        startActivity(intent);
    }

    /**
     * 账户充值
     */
    private void accountRecharge() {
        // Packs the card payment fields into a bundle for the signature upload screen. The
        // password, card number and DC data are sent empty. The rate type and value are copied
        // unchanged from the incoming intent.
        Bundle b = new Bundle();
        b.putString("tratyp", emvCard.getTratyp());
        b.putString("TXAMT", orderInfo.getAmountSum()); // amount
        b.putString("trmmodno", emvCard.getTrmmodno()); // 序列號
        b.putString("PERIOD", emvCard.getPeriod());
        b.putString("PAY_TYPE", emvCard.getMediaType());// 支付方式
        b.putString("ENCBATCH", emvCard.getEncBatch());// 芯片卡交易加密数据
        b.putString("PAYPWD", "");// 支付密码
        b.putString("cardNo", "");
        b.putString("randomNum", emvCard.getEncTrackRandom());
        b.putString("encTrackData", emvCard.getTrack());
        b.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
        b.putString("DCdata", "");
        b.putString("ICnumber", emvCard.getICnumber());// 芯片卡交易流水号

        Intent intent3 = new Intent(this, UploadSignActivity.class);
        intent3.putExtra("CardPayData", b);
        intent3.putExtra("value", getIntent().getStringExtra("value"));
        startActivity(intent3);
        finish();
    }

    /**
     * 账户查询
     */
    private void accountQuery() {
        Intent intent3 = new Intent(this, BalanceQueryActivity.class);
        // The type is changed before putExtra so the forwarded order carries X07.
        emvCard.setTratyp("X07");
        intent3.putExtra("orderInfo", orderInfo);
        startActivity(intent3);
        finish();

    }

    /**
     * 转账汇款
     */
    private void accountTransfer() {
        // The transfer screen opens only when track data was captured; with a null or empty track
        // the user gets a retry toast and the screen stays.
        if (emvCard.getTrack() != null && !"".equals(emvCard.getTrack())) {
            Intent intent3 = new Intent(this, SignUploadActivity.class);
            emvCard.setTratyp("X07");
            intent3.putExtra("orderInfo", orderInfo);
            startActivity(intent3);
            finish();
        } else {
            Toast.makeText(PosX02ActivityNew.this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 信用卡还款
     */
    private void accountCredit() {
        // Same track check and forwarding as accountTransfer, leading to the same signature
        // screen.
        if (emvCard.getTrack() != null && !"".equals(emvCard.getTrack())) {
            Intent intent3 = new Intent(this, SignUploadActivity.class);
            emvCard.setTratyp("X07");
            intent3.putExtra("orderInfo", orderInfo);
            startActivity(intent3);
            finish();
        } else {
            Toast.makeText(PosX02ActivityNew.this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns true unless controller.connect throws. On success it shows the connected name on the
     * UI thread and stores address and name with a synchronous commit to the preferences that
     * onCreate reads. On failure it posts an error and raises count, which limits the retries in
     * getDeviceCsn.
     */
    public boolean connectDevice() {
        boolean b = true;
        handler.sendMessage(handler.obtainMessage(1, "设备连接中..."));
        try {
            controller.connect();
            handler.sendMessage(handler.obtainMessage(1, "设备连接成功，请稍后..."));
            // views may only be touched on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvConnectName.setText(name);
                }
            });
            SharedPreferences sp = this.getSharedPreferences("config", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("BluetoothAddress", address);
            editor.putString("BluetoothName", name);
            editor.commit();

        } catch (Exception e1) {
            e1.printStackTrace();
            handler.sendMessage(handler.obtainMessage(1, "设备连接异常断开"));
            b = false;
            count++;
        }
        return b;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate and releases the reader connection.
        unregisterReceiver(discoveryReciever);
        controller.disConnect();

    }

    /**
     * For each found device with a new address, the address stands in as the name when the device
     * reports no name. The same bean feeds both the devices list and the adapter row, which adds a
     * tap hint after the name.
     */
    private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (!ifAddressExist(device.getAddress())) {
                    BlueToothBean btContext = new BlueToothBean(device.getName() == null ? device.getAddress() : device.getName(), device.getAddress());
                    devices.add(btContext);
                    adapter.add(btContext.getName() + "\n点击链接设备");
                }
            }
        }
    };

    /**
     * Linear scan that returns true at the first bean whose address equals addr.
     */
    public boolean ifAddressExist(final String addr) {
        boolean b = false;
        for (BlueToothBean devcie : devices) {
            if (addr.equals(devcie.getAddress())) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * The amount string is parsed as a BigDecimal. Null or non-numeric text throws, is caught and
     * printed, and no card read starts. BigDecimal keeps the scale, so "12.50" shows as 12.50 in
     * the prompt. Both the swiper and chip modules are opened with a 60-second timeout, and
     * results arrive in SimpleTransferListener.
     */
    private void startTransfer() {
        try {
            BigDecimal amt = new BigDecimal(orderInfo.getAmountSum());
            controller.startTransfer(new ModuleType[]{ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD}, "交易金额为:" + amt + "\n请刷卡或者插入IC卡", amt, 60L, TimeUnit.SECONDS, new SimpleTransferListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the second track as a fixed prefix plus its hex with spaces removed, and the random
     * value as the first 16 hex characters of the KSN, which covers 8 bytes. With no listener it
     * returns the controller's PIN result for a 6-digit entry; with a listener the result goes
     * there and null is returned.
     */
    private PinInputEvent inputPwd(final String acctHash, final BigDecimal amt, final SwipResult swipRslt, final DeviceEventListener<PinInputEvent> listener) throws Exception {
        String msg = "消费金额为:" + amt.toString() + "\n请输入交易密码:";
        Log.i("PosL02Activity", msg);
        emvCard.setTrack("0|24|0|" + Dump.getHexDump(swipRslt.getSecondTrackData()).replace(" ", ""));
        emvCard.setEncTrackRandom(Dump.getHexDump(swipRslt.getKsn()).replace(" ", "").substring(0, 16));
        if (listener == null) {
            return controller.startPininput(acctHash, 6, msg);
        } else {
            controller.startPininput(acctHash, 6, msg, listener);
        }
        return null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 0, the enable-Bluetooth request, starts discovery; every
        // other result is ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 0:
                        //如果打开按钮被单击
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                bluetoothAdapter.startDiscovery();
                            }
                        }).start();
                        break;
                }
        }
    }

    /**
     * Receives the reader callbacks for the transfer started in startTransfer, fills emvCard and
     * routes to the next screen by order type.
     */
    private class SimpleTransferListener implements TransferListener {
        @Override
        public void onEmvFinished(final boolean arg0, final EmvTransInfo context) throws Exception {
            handler.sendMessage(handler.obtainMessage(1, "交易结束"));
            //根据订单类型,判断订单逻辑
            if (!arg0) {
                handler.sendMessage(handler.obtainMessage(1, "交易失败"));
            } else if ("账户充值".equals(orderInfo.getOrderType())) {
                accountRecharge();
            } else if ("账户余额查询".equals(orderInfo.getOrderType())) {
                accountQuery();
            } else if ("转账汇款".equals(orderInfo.getOrderType())) {
                accountTransfer();
            } else if ("信用卡还款".equals(orderInfo.getOrderType())) {
                accountCredit();
            }
        }

        @Override
        public void onError(final EmvTransController emvController, final Exception exception) {
            handler.sendMessage(handler.obtainMessage(1, "交易失败"));
        }

        @Override
        public void onFallback(final EmvTransInfo arg0) throws Exception {
            System.out.println("交易降级");
        }

        /**
         * The listed tags are packed into a TLV package whose hex becomes the encrypted batch. The
         * IC number is "00" followed by the card sequence number, and media type "02" marks the
         * chip path. Because doPinInput forwards only when the media type is "01", on this path it
         * can rewrite the track fields but does not open another screen. The second issuance is
         * always answered with response code "00".
         */
        @Override
        public void onRequestOnline(final EmvTransController emvController, final EmvTransInfo context) throws Exception {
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

            TLVPackage tlvPackage = context.setExternalInfoPackage(L_55TAGS);
            emvCard.setEncBatch("" + ISOUtils.hexString(tlvPackage.pack()));
            emvCard.setICnumber("00" + context.getCardSequenceNumber()); //芯片卡交易流水号
            emvCard.setMediaType("02");
            //TRACK
            if (context.getTrack_2_eqv_data() != null) {
                devideTrack(context.getTrack_2_eqv_data());
            } else {
                Log.i("posL02Actiity", "info.getTrack_2_eqv_data is null");
            }
            SwipResult swipResult = controller.getTrackText(1);
            if (swipResult == null) {
                Log.i("PosL02Activity", "swipResult is nulll");
            } else {
                doPinInput(swipResult);
            }
            final SecondIssuanceRequest request = new SecondIssuanceRequest();
            request.setAuthorisationResponseCode("00");
            emvController.secondIssuance(request);
        }

        /**
         * Data shorter than 24 bytes is only logged. Otherwise bytes 0 to 23 become the track hex
         * and the following 8 bytes become the random value. Eight bytes give 16 hex characters,
         * so the substring keeps all of them.
         */
        private void devideTrack(byte[] data) {
            if (data.length < 24) {
                Log.i("posL02Activity", "data.length < 24___" + data.length);
            } else {
                byte[] secondTrack = new byte[24];
                int i = 0;
                for (; i < secondTrack.length; i++) {
                    secondTrack[i] = data[i];
                }
                emvCard.setTrack("0|24|0|" + Dump.getHexDump(secondTrack).toString().replace(" ", ""));
                byte[] random = new byte[8];
                for (i = 0; i < random.length; i++) {
                    random[i] = data[i + 24];
                }
                emvCard.setEncTrackRandom(Dump.getHexDump(random).toString().replace(" ", "").substring(0, 16));
            }
        }

        /**
         * Any request for PIN entry, application selection or transfer confirmation cancels the
         * EMV flow.
         */
        @Override
        public void onRequestPinEntry(final EmvTransController emvController, final EmvTransInfo context) throws Exception {
            System.out.println("错误的事件返回，不可能要求密码输入");
            emvController.cancelEmv();
        }

        @Override
        public void onRequestSelectApplication(final EmvTransController emvController, final EmvTransInfo arg1) throws Exception {
            System.out.println("错误的事件返回，不可能要求应用选择！");
            emvController.cancelEmv();
        }

        @Override
        public void onRequestTransferConfirm(final EmvTransController emvController, final EmvTransInfo arg0) throws Exception {
            emvController.cancelEmv();
        }

        /**
         * This form uses the order's amount and flag 0, so the PIN and dispatch step runs.
         */
        @Override
        public void onSwipMagneticCard(final SwipResult swipRslt) {
            Log.e("PosL02Activity", "onSwipMagneticCard");
            startSwipTransfer(swipRslt, new BigDecimal(orderInfo.getAmountSum()), 0);
        }

        @Override
        public void onOpenCardreaderCanceled() {

        }

        @Override
        public void onSwipMagneticCard(final SwipResult swipRslt, final BigDecimal amt, final int swipFlag) {
            Log.e("PosL02Activity", "onSwipMagneticCard");
            startSwipTransfer(swipRslt, amt, swipFlag);
        }

        /**
         * Runs on a new thread. Media type "01" is set first so that doPinInput dispatches to the
         * next screen. A non-zero flag only logs and does nothing else.
         */
        public void startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt, final int swipFlag) {
            Log.e("startSwipTransfer11111", "startSwipTransfer111");
            new Thread(new Runnable() {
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
         * Acts only when connection parameters exist and their type is not IM81CONNECTOR_V100. It
         * overwrites the track from the swipe result and takes the random value from the first 16
         * hex characters of its ext info. It then dispatches by order type only for media type
         * "01".
         */
        public void doPinInput(final SwipResult swipRslt) throws Exception {
            Log.e("doPinInput", "doPinInput");
            DeviceConnParams connParams = controller.getDeviceConnParams();
            if (connParams != null && DeviceConnType.IM81CONNECTOR_V100 != connParams.getConnectType()) {
                final BigDecimal amt = new BigDecimal(orderInfo.getAmountSum());
                Log.i("PosL02Activity", "DeviceConnType.IM81CONNECTOR_V100 != connParams.getConnectType()");
                emvCard.setTrack("0|24|0|" + Dump.getHexDump(swipRslt.getSecondTrackData()).replace(" ", ""));
                emvCard.setEncTrackRandom(Dump.getHexDump(swipRslt.getExtInfo()).replace(" ", "").substring(0, 16));
                if ("01".equals(emvCard.getMediaType())) {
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
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Back closes the screen. The connect button opens the picker when no reader address is
        // stored; otherwise it reconnects to the stored address on a background thread, because
        // the controller calls block.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_connect_bluetooth:
                if ("".equals(address)) {
                    dialog.show();
                } else {
                    new Thread() {
                        public void run() {
                            try {
                                initMe3xDeviceController(new BlueToothV100ConnParams(address));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
                break;
            default:
                break;
        }
    }
}
