/*
 * Activity that connects a WisePad card reader over Bluetooth and runs a card read whose handling
 * depends on the order type passed in. onCreate gets the shared controller with a listener, and
 * the connect button calls connectionOpt. That method either connects to the reader address saved
 * under the "config" preferences or opens a scan dialog. When a connection succeeds, a bind order
 * asks the reader for device info, while top-up and balance orders start a card check.
 * Magnetic-stripe and chip reads both fill the shared emvCard through listener callbacks and end
 * in gotoPay, which packs that data into an Intent for the next screen.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bbpos.wisepad.WisePadController;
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
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Keeps the reader controller, the card data built up during one transaction, the chosen reader
 * and the views the callbacks update; every reader event reaches this activity through the inner
 * listener.
 */
public class BBPOSBlueTooth extends BaseActivity implements View.OnClickListener {
    /**
     * Array passed to startScan in connectionOpt; it holds each uppercase letter and each digit,
     * thirty-six single characters.
     */
    protected static final String[] DEVICE_NAMES = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Counts FAIL_TO_START_BTV2 errors in onError; the third clears the saved reader, and after
     * that, errors of that kind take no action.
     */
    private int count = 0;
    /**
     * MAC address of the remembered reader; an empty value makes connectionOpt open the scan
     * dialog instead of connecting directly.
     */
    private String address;
    private TextView tvMsg;
    private TextView tvTitle;
    private WisePadController controller;
    private MyWisePadControllerListener listener;
    /**
     * Latest scan results; the dialog list adds names in this list's order, so a clicked position
     * indexes straight into it.
     */
    private List<BluetoothDevice> foundDevices;
    private TextView tvBluetoothName;
    private TextView tvBluetoothNameNow;
    private Button btnOpt;
    /**
     * Created only when the scan dialog opens; while it is null, onReturnScanResults stores the
     * devices but updates no list.
     */
    private ArrayAdapter<String> arrayAdapter;
    private String orderType;
    /**
     * Collects terminal id, track data, PIN block and random values from the reader callbacks;
     * gotoPay reads it to build the payment extras.
     */
    private EmvCardInfo emvCard;
    /**
     * Set only when the user picks a device in the scan dialog; onConnected saves the reader to
     * preferences only when this is non-null, so connecting by saved address never rewrites them.
     */
    private BluetoothDevice bluetooth;
    private OrderBean orderInfo;
    private Button btnConnect;
    private Button btnConnection;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_without_btn);
        listener = new MyWisePadControllerListener();
        // All reader events, including scan results, card results and errors, come back through
        // the listener given here.
        controller = WisePadController.getInstance(getApplicationContext(), listener);
        // initView must run before initData, because initData writes the saved name into a view
        // that initView looks up.
        initView();
        initData();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("BBPOSBlueToothActivity", "back......");
                finish();
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Stopping the scan and disconnecting keeps the reader from calling back into a destroyed
        // activity.
        controller.stopScan();
        controller.disconnect();
        super.onDestroy();
    }

    private void initData() {
        // The caller must pass the order under "orderInfo"; getOrderType is called on it at once,
        // so a missing extra throws a NullPointerException here.
        orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
        orderType = orderInfo.getOrderType();
        emvCard = new EmvCardInfo();
        // Fixed terminal type that gotoPay sends as "tratyp" and onReturnDeviceInfo sends as
        // "POSTYPE".
        emvCard.setTratyp("L04");
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        // Empty default means no reader has been remembered yet.
        address = sp.getString("BluetoothAddress", "");
        name = sp.getString("BluetoothName", "");
        tvBluetoothName.setText(name);
    }

    private void initView() {
        tvMsg = findViewById(R.id.pbbt_tv_msg);
        tvBluetoothName = findViewById(R.id.bluetooth_name);
        tvBluetoothNameNow = findViewById(R.id.bluetooth_name_now);
        btnConnect = findViewById(R.id.btn_connect_bluetooth);
        // After starting a connection the button is greyed and made unclickable, so a second tap
        // cannot start a second connection or a second scan dialog.
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectionOpt();
                btnConnect.setBackground(getResources().getDrawable(R.drawable.bg_rect_corner_gray));
                btnConnect.setClickable(false);
            }
        });
    }

    /**
     * Runs the same order-type dispatch as onConnected: a bind order requests device info, and a
     * top-up or balance order starts a swipe-or-insert card check.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pbbbt_btn_opt:
                if ("绑定刷卡器".equals(orderType)) {
                    getDeciveInfo();
                } else if ("账户充值".equals(orderType) || "账户余额查询".equals(orderType)) {
                    Hashtable<String, Object> data = new Hashtable<>();
                    data.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
                    controller.checkCard(data);
                }
                break;
        }
    }

    /**
     * The result arrives asynchronously in onReturnDeviceInfo.
     */
    private void getDeciveInfo() {
        controller.getDeviceInfo();
    }

    /**
     * With a saved address, the device is built from the MAC and connected directly, and bluetooth
     * stays null. Otherwise, unless the activity is finishing, a scan dialog is shown, filled by
     * onReturnScanResults, and the scan is started.
     */
    private void connectionOpt() {
        if (!"".equals(address)) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            //根据蓝牙mac地址获取设备对象
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            controller.connect(device);
            tvBluetoothName.setText(name);
        } else if (!isFinishing()) {
            BluetoothAdapter.getDefaultAdapter().getBondedDevices().toArray();
            final Dialog dialog = new Dialog(BBPOSBlueTooth.this);
            dialog.setContentView(R.layout.bbpos_blue_tooth_dialog);
            dialog.setTitle("蓝牙装置");
            arrayAdapter =
                    new ArrayAdapter<String>(BBPOSBlueTooth.this, android.R.layout.simple_list_item_1);
            ListView lv2 = dialog.findViewById(R.id.bbtd_lv2);
            lv2.setAdapter(arrayAdapter);
            lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // The connection result arrives in onConnected, which saves this device
                    // because bluetooth is set on the next line.
                    controller.connect(foundDevices.get(position));
                    bluetooth = foundDevices.get(position);
                    dialog.cancel();
                }
            });
            dialog.findViewById(R.id.bbtd_btn_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    controller.stopScan();
                    dialog.cancel();
                }
            });
            // The dialog cannot be dismissed by back or an outside touch; only picking a device or
            // pressing cancel closes it, and cancel also stops the scan.
            dialog.setCancelable(false);
            dialog.show();
            // The scan starts after the dialog is shown, so early results already find
            // arrayAdapter non-null.
            controller.startScan(DEVICE_NAMES, 120);
        }
    }

    /**
     * 输入交易金额
     */
    private void promptForAmount() {
        // Called from onRequestSetAmount during the chip flow. A balance query sends amount "0"
        // with INQUIRY, and every other order sends its amount sum with GOODS. A false return only
        // shows a message; the transaction is not cancelled here.
        boolean b;
        if ("账户余额查询".equals(orderType)) {
            b = controller.setAmount("0", "",
                    "840", WisePadController.TransactionType.INQUIRY,
                    new WisePadController.CurrencyCharacter[]{WisePadController.CurrencyCharacter.DOLLAR});

        } else {
            b = controller.setAmount(orderInfo.getAmountSum(), "",
                    "840", WisePadController.TransactionType.GOODS,
                    new WisePadController.CurrencyCharacter[]{WisePadController.CurrencyCharacter.DOLLAR});
        }
        if (!b) {
            tvMsg.setText("金额设置失败");
        }
    }

    /**
     * 跳转支付
     */
    private void gotoPay() {
        // Copies the collected card fields into a Bundle under the keys the next screen expects.
        // The target screen depends on the order type, and the activity finishes so that back does
        // not return to the reader screen.
        orderInfo.setEmvCardInfo(emvCard);
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("tratyp", emvCard.getTratyp());
        b.putString("TXAMT", orderInfo.getAmountSum());
        b.putString("trmmodno", emvCard.getTrmmodno());
        b.putString("PERIOD", "");
        b.putString("PAY_TYPE", emvCard.getMediaType());
        b.putString("ENCBATCH", emvCard.getEncBatch());
        // PAYPWD is copied here while it still holds the comma-joined PIN block and random value.
        b.putString("PAYPWD", emvCard.getPayPwd());
        b.putString("cardNo", "");
        b.putString("randomNum", emvCard.getEncTrackRandom());
        b.putString("encTrackData", emvCard.getTrack());
        b.putString("RATE_TYPE", orderInfo.getRateType());
        b.putString("DCdata", "");
        b.putString("ICnumber", emvCard.getICnumber());
        intent.putExtra("CardPayData", b);

        if ("账户充值".equals(orderType)) {
            intent.setClass(this, UploadSignActivity.class);

        } else if ("账户余额查询".equals(orderType)) {
            intent.setClass(this, BalanceQueryActivity.class);

            // payPwd was stored as "pinblock,random"; for example "abc,123" leaves "abc". The
            // bundle above already holds the joined value, so only emvCard carried by orderInfo
            // sees the shortened one.
            String[] result = emvCard.getPayPwd().split(",");
            //取出加密后的密码（无分隔符）
            emvCard.setPayPwd(result[0]);
            intent.putExtra("orderInfo", orderInfo);
        }

        // Passes the caller's "value" extra through unchanged.
        intent.putExtra("value", getIntent().getStringExtra("value"));

        startActivity(intent);

        finish();
    }

    /**
     * Only some callbacks act; the empty ones ignore that event from the reader.
     */
    class MyWisePadControllerListener implements WisePadController.WisePadControllerListener {

        @Override
        public void onPrintDataCancelled() {

        }

        @Override
        public void onRequestDisplayText(WisePadController.DisplayText displayText) {

        }

        @Override
        public void onRequestClearDisplay() {

        }

        @Override
        public void onPrintDataEnd() {

        }

        @Override
        public void onRequestSelectApplication(java.util.ArrayList<String> appList) {
            // Always selects the first application offered by the card, without asking the user.
            controller.selectApplication(0);
        }

        @Override
        public void onRequestSetAmount() {
            promptForAmount();
        }

        @Override
        public void onWaitingForCard(WisePadController.CheckCardMode checkCardMode) {
            tvMsg.setText("等待刷卡");
        }

        @Override
        public void onRequestFinalConfirm() {
            // Confirms automatically, so the user is not prompted for a final confirmation.
            controller.sendFinalConfirmResult(true);
        }

        @Override
        public void onRequestInsertCard() {

        }

        @Override
        public void onReturnDeviceInfo(java.util.Hashtable<String, String> deviceInfoData) {
            // Takes the first 12 characters of "csn"; a missing or shorter value throws here.
            emvCard.setTrmmodno(deviceInfoData.get("csn").substring(0, 12));
            // Only a bind order leaves for the binding screen; for other order types the terminal
            // id is just stored.
            if ("绑定刷卡器".equals(orderType)) {
                Intent intent = new Intent(BBPOSBlueTooth.this, BoundMobilePos.class);
                intent.putExtra("TRMMODNO", emvCard.getTrmmodno());
                intent.putExtra("POSTYPE", emvCard.getTratyp());
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onRequestTerminalTime() {
            // Produces 12 digits: two each for year, month, day, hour, minute and second, as the
            // reader requests.
            SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
            Date curDate = Calendar.getInstance().getTime();
            String tradeTime = formatter.format(curDate);
            controller.sendTerminalTime(tradeTime);
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            String content = "向服务器请求数据:";
            content += "\n";
            Hashtable<String, String> decodeData = WisePadController.decodeTlv(tlv);
            Object[] keys = decodeData.keySet().toArray();
            // Sorting makes the logged tag order stable between runs.
            Arrays.sort(keys);
            String key;
            // Only tag names are logged; the values carry card and PIN data
            for (Object key1 : keys) {
                key = (String) key1;
                content += key + "\n";
            }
            emvCard.setTrmmodno(decodeData.get("C0").substring(0, 12));
            // The track value carries the same "0|24|0|" prefix as the magnetic-stripe path, so
            // the next screen receives one format.
            emvCard.setTrack("0|24|0|" + decodeData.get("C8"));
            emvCard.setPinRandom(decodeData.get("CA"));
            emvCard.setEncBatch(decodeData.get("C2"));
            // Joined with a comma in the same shape as the PIN-entry path; gotoPay splits it for
            // balance queries.
            emvCard.setPayPwd(decodeData.get("99") + "," + decodeData.get("CA"));
            emvCard.setEncTrackRandom(decodeData.get("CA"));
            // Marks a chip read; onReturnPinEntryResult uses the media type to leave navigation to
            // onReturnBatchData.
            emvCard.setMediaType("02");
            emvCard.setICnumber("0" + decodeData.get("5f34"));
            controller.sendOnlineProcessResult("8A023030");
            Log.i("BBPOSBlueToothActivity", content);
        }

        @Override
        public void onReturnBatchData(String tlv) {
            // End of the chip flow; the TLV passed in is not read.
            gotoPay();
        }

        @Override
        public void onDeviceUnplugged() {

        }

        @Override
        public void onDevicePlugged() {

        }

        @Override
        public void onRequestAdviceProcess(String referData) {

        }

        @Override
        public void onRequestCheckServerConnectivity() {
            // Reports the server as reachable without checking anything.
            controller.sendServerConnectivity(true);
        }

        @Override
        public void onBatteryLow(WisePadController.BatteryStatus batteryStatus) {

        }

        @Override
        public void onReturnStartEmvResult(WisePadController.StartEmvResult startEmvResult, String firstPaypassApp) {

        }

        @Override
        public void onReturnPrintResult(WisePadController.PrintResult printResult) {

        }

        @Override
        public void onRequestPinEntry(WisePadController.PinEntrySource pinEntrySource) {

        }

        @Override
        public void onReturnCancelCheckCardResult(boolean isSuccess) {

        }

        @Override
        public void onRequestReferProcess(String referData) {

        }

        @Override
        public void onReturnPhoneNumber(WisePadController.PhoneEntryResult phoneEntryResult, String phone) {

        }

        @Override
        public void onAudioDeviceNotFound() {
            tvMsg.setText("未找到设备");
        }

        @Override
        public void onRequestVerifyID(String arg0) {
            // Accepts the ID check without user input.
            controller.sendVerifyIDResult(true);
        }

        @Override
        public void onRequestPrintData(int index, boolean isPaypassApplication) {

        }

        @Override
        public void onReturnEncryptPinResult(Hashtable<String, String> decodeData) {

        }

        @Override
        public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData) {

        }

        @Override
        public void onReturnCheckCardResult(WisePadController.CheckCardResult checkCardResult,
                Hashtable<String, String> decodeData) {
            // Chip cards (ICC) start EMV, which continues through the amount, time and
            // online-process callbacks. Swipes (MCR) capture the encrypted track data and start
            // PIN entry. The other results only show a message.
            if (checkCardResult == WisePadController.CheckCardResult.NONE) {
                tvMsg.setText("操作超时");
            } else if (checkCardResult == WisePadController.CheckCardResult.ICC) {
                tvMsg.setText("检测到芯片卡，交易结束前请勿取出！");

                Hashtable<String, Object> data = new Hashtable<>();
                data.put("emvOption", WisePadController.EmvOption.START);
                data.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
                controller.startEmv(data);
            } else if (checkCardResult == WisePadController.CheckCardResult.NOT_ICC) {
                tvMsg.setText("芯片卡已插入");
            } else if (checkCardResult == WisePadController.CheckCardResult.BAD_SWIPE) {
                tvMsg.setText("刷卡不良");
            } else if (checkCardResult == WisePadController.CheckCardResult.MCR) {
                emvCard.setMediaType("01");
                // Takes the first 12 characters of "ksn" as the terminal id; a missing or shorter
                // value throws.
                emvCard.setTrmmodno(decodeData.get("ksn").substring(0, 12));
                emvCard.setEncTrackRandom(decodeData.get("randomNumber"));
                // Track 2 and track 3 are concatenated with no separator after the shared prefix.
                emvCard.setTrack("0|24|0|" + decodeData.get("encTrack2") + decodeData.get("encTrack3"));
                Hashtable<String, Object> data = new Hashtable<>();
                // The PIN result arrives in onReturnPinEntryResult.
                data.put("pinEntryTimeout", 120);
                controller.startPinEntry(data);
            } else if (checkCardResult == WisePadController.CheckCardResult.NO_RESPONSE) {
                tvMsg.setText("不正确的操作，请重试");
            } else if (checkCardResult == WisePadController.CheckCardResult.TRACK2_ONLY) {

            } else if (checkCardResult == WisePadController.CheckCardResult.USE_ICC_CARD) {
                tvMsg.setText("请使用芯片卡");
            } else if (checkCardResult == WisePadController.CheckCardResult.TAP_CARD_DETECTED) {
                tvMsg.setText("");
            }
        }

        @Override
        public void onReturnPinEntryResult(WisePadController.PinEntryResult pinEntryResult,
                Hashtable<String, String> data) {
            if (pinEntryResult == WisePadController.PinEntryResult.ENTERED) {
                // Stored as "pinblock,random", the same shape as the chip path, so gotoPay's split
                // works for both.
                emvCard.setPayPwd(data.get("epb") + "," + data.get("randomNumber"));
                emvCard.setPinRandom(data.get("randomNumber"));
                tvMsg.setText("交易成功，请稍后...");
                // Only a swipe ("01") goes to payment here; a chip card ("02") waits for
                // onReturnBatchData after the online step.
                if ("01".equals(emvCard.getMediaType())) {
                    gotoPay();
                }
            } else if (pinEntryResult == WisePadController.PinEntryResult.BYPASS) {
                tvMsg.setText("跳过密码");
            } else if (pinEntryResult == WisePadController.PinEntryResult.CANCEL) {
                tvMsg.setText("密码已取消");
            } else if (pinEntryResult == WisePadController.PinEntryResult.TIMEOUT) {
                tvMsg.setText("密码输入超时");
            } else if (pinEntryResult == WisePadController.PinEntryResult.KEY_ERROR) {
                tvMsg.setText("密码加密错误");
            } else if (pinEntryResult == WisePadController.PinEntryResult.NO_PIN) {
                tvMsg.setText("没有密码");
            }
        }

        @Override
        public void onReturnAmountConfirmResult(boolean isSuccess) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

        }

        @Override
        public void onReturnAmount(java.util.Hashtable<String, String> amountData) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> decodeData) {

        }

        @Override
        public void onConnected(BluetoothDevice device) {
            tvMsg.setBackground(getResources().getDrawable(R.drawable.blue_tooth_conntected));
            tvMsg.setText("蓝牙连接成功，请稍后...");
            tvBluetoothNameNow.setText(device.getName());
            // The reader is saved only when it came from the scan dialog. A reader reached through
            // the saved address is already stored.
            SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            if (bluetooth != null) {
                editor.putString("BluetoothAddress", bluetooth.getAddress());
                editor.putString("BluetoothName", bluetooth.getName());
                // commit writes synchronously, so the address is stored before the card flow
                // starts below.
                editor.commit();
            }
            // The same dispatch as onClick, so the card flow starts as soon as the reader
            // connects.
            if ("绑定刷卡器".equals(orderType)) {
                getDeciveInfo();
            } else if ("账户充值".equals(orderType) || "账户余额查询".equals(orderType)) {
                Hashtable<String, Object> data = new Hashtable<>();
                data.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
                controller.checkCard(data);
            }

        }

        @Override
        public void onDisconnected() {
            tvMsg.setText("设备未连接");
            tvMsg.setBackground(getResources().getDrawable(R.drawable.blue_tooth_connect_f));
        }


        @Override
        public void onReturnTransactionResult(WisePadController.TransactionResult transactionResult) {

        }

        @Override
        public void onReturnTransactionResult(WisePadController.TransactionResult transactionResult, Hashtable<String, String> decodeData) {

        }

        @Override
        public void onError(WisePadController.Error errorState, String errorMessage) {
            // Only connection-start failures are handled. With a saved address, failures one and
            // two retry it through connectionOpt. The third clears the saved address and name in
            // both preferences and fields, so connectionOpt opens the scan dialog. Any other error
            // is ignored.
            if (WisePadController.Error.FAIL_TO_START_BTV2.equals(errorState)) {
                count++;
                if (count == 3) {
                    SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("BluetoothAddress", "");
                    editor.putString("BluetoothName", "");
                    editor.commit();
                    tvMsg.setText("第" + count + "次尝试连接失败，请重新选择刷卡器.");
                    address = "";
                    name = "";
                    connectionOpt();
                } else if (count < 3) {
                    tvMsg.setText("第" + count + "次尝试连接失败.");
                    connectionOpt();
                }
            }
        }

        @Override
        public void onReturnDisableInputAmountResult(boolean isSuccess) {

        }

        @Override
        public void onReturnEnableInputAmountResult(boolean isSuccess) {

        }

        @Override
        public void onReturnReversalData(String arg0) {

        }

        @Override
        public void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1) {

        }

        @Override
        public void onScanTimeout() {

        }

        @Override
        public void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus arg0) {

        }

        @Override
        public void onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus arg0, String arg1) {

        }

        @Override
        public void onWaitingReprintOrPrintNext() {

        }

        @Override
        public void onReturnMagStripeCardNumber(WisePadController.CheckCardResult arg0, String arg1) {

        }

        @Override
        public void onReturnViposExchangeApduResult(String arg0) {

        }

        @Override
        public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> batchExchangeApduResult) {
            // Sorting the integer keys shows the APDU results in index order.
            Object[] keys = batchExchangeApduResult.keySet().toArray();
            Arrays.sort(keys);
            String result = "";
            String content = "APDU结果\n";
            for (int i = 0; i < keys.length; i++) {
                result = batchExchangeApduResult.get(keys[i]);
                content += keys[i] + ": " + result + "\n";
            }
            tvMsg.setText(content);
        }

        @Override
        public void onReturnEmvCardBalance(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnEmvCardDataResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnScanResults(List<BluetoothDevice> list) {
            // Each scan result replaces the whole list, and the adapter is rebuilt in the same
            // order, so dialog positions keep matching foundDevices.
            foundDevices = list;
            if (arrayAdapter != null) {
                arrayAdapter.clear();
                for (int i = 0; i < list.size(); i++) {
                    arrayAdapter.add(list.get(i).getName());
                }
                arrayAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onScanStopped() {

        }

        @Override
        public void onReturnEmvLoadLog(String[] arg0) {

        }

        @Override
        public void onReturnEmvCardNumber(String arg0) {

        }

        @Override
        public void onReturnEmvTransactionLog(String[] arg0) {

        }

        @Override
        public void onReturnTransactionLog(String arg0) {

        }
    }
}
