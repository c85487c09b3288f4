/*
 * Runs a card-reader screen that talks to a BBPOS WisePad over Bluetooth to bind the reader, top
 * up an account or query a balance, then passes the card data it collects to the next screen.
 * onCreate wires the controller to the inner listener and reads the order, whose type decides what
 * the operate button does. The user connects first through the scan dialog, then presses the
 * operate button. The controller reports each step back to the listener, which fills the shared
 * emvCard. The flow ends in gotoPay, or, when binding, in the bound-reader screen.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.EmvOption;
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
 * BBPOS BlueTooth 读卡器
 **/
public class BBPOSBlueActivity extends BaseActivity implements OnClickListener {

    private Button btnConnection, btnOpt;
    private TextView tvTitle, tvMsg;

    // 扫描蓝牙设备时匹配的设备名称
    protected static final String[] DEVICE_NAMES = new String[]{"A", "B", "C",
            "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3",
            "4", "5", "6", "7", "8", "9"};

    /**
     * Created anew each time the connection dialog opens and null before the first one;
     * onReturnScanResults refills it with device names.
     */
    private ArrayAdapter<String> arrayAdapter;

    private WisePadController controller;
    /**
     * Latest scan result. Its indices match the adapter rows, because the names are added in the
     * same order, so a tapped row position picks the right device.
     */
    private List<BluetoothDevice> foundDevices;
    private MyWisePadControllerListener listener;

    /**
     * Order passed in by the caller; its type and amount drive what this screen does and where it
     * sends the result.
     */
    private OrderBean orderInfo;
    private String orderType;
    /**
     * Card data built up across several controller callbacks and read by gotoPay. The swipe, chip,
     * PIN and device-info paths each fill different fields.
     */
    private EmvCardInfo emvCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pay_by_bbpos_blue_tooth);

        // The listener must exist before the controller is obtained, since every device event is
        // delivered to it.
        listener = new MyWisePadControllerListener();
        controller = WisePadController.getInstance(this, listener);

        initData();

        initView();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BBPOSBlueActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // Disconnecting on pause means any move off this screen, including starting the next
        // activity in gotoPay, drops the reader link.
        super.onPause();
        if (controller != null) {
            controller.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        controller.disconnect();
        Log.i("BBPOSBlue", "disconnect...");
        super.onDestroy();
    }

    private void initData() {
        // The "orderInfo" extra is required; every later step reads the order type from it.
        orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");

        orderType = orderInfo.getOrderType();

        // Existing card info on the order is reused, so fields set earlier, such as the
        // transaction type checked against "L04" later, are kept. Otherwise a fresh object is
        // attached to the order.
        if(orderInfo.getEmvCardInfo() != null){
            emvCard = orderInfo.getEmvCardInfo();
        }else{
            emvCard = new EmvCardInfo();
            orderInfo.setEmvCardInfo(emvCard);
        }
    }

    private void initView() {
        btnConnection = (Button) findViewById(R.id.pbbbt_btn_connection);
        btnOpt = (Button) findViewById(R.id.pbbbt_btn_opt);
        tvTitle = (TextView) findViewById(R.id.pbbbt_tv_title);
        tvMsg = (TextView) findViewById(R.id.pbbt_tv_msg);

        // The order type literal becomes the button label and the title, and onClick compares the
        // same literal to pick the action.
        btnOpt.setText(orderType);
        tvTitle.setText(orderType);

        btnConnection.setOnClickListener(this);
        btnOpt.setOnClickListener(this);
    }

    public void onClick(View view) {

        int vid = view.getId();

        if (vid == R.id.pbbbt_btn_connection) {
            connectionOpt();
        }

        // Order types other than bind, top-up and balance query make this button do nothing.
        if (vid == R.id.pbbbt_btn_opt) {

            if ("绑定刷卡器".equals(orderType)) {

                // Binding only reads the device info; the reply arrives in onReturnDeviceInfo.
                getDeciveInfo();

            } else if ("账户充值".equals(orderType) || "账户余额查询".equals(orderType)) {

                // Top-up and balance query both start a card check that accepts a swipe or a chip
                // insert; the outcome arrives in onReturnCheckCardResult.
                Hashtable<String, Object> data = new Hashtable<String, Object>();
                data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
                controller.checkCard(data);

            }
        }
    }

    // 获取刷卡器的信息
    private void getDeciveInfo() {
        controller.getDeviceInfo();
    }

    // 连接蓝牙刷卡器
    private void connectionOpt() {

        BluetoothAdapter.getDefaultAdapter().getBondedDevices().toArray();

        // The dialog is made non-cancelable below, so it closes only through its cancel button or
        // by picking a device.
        final Dialog dialog = new Dialog(BBPOSBlueActivity.this);
        dialog.setContentView(R.layout.bbpos_blue_tooth_dialog);
        dialog.setTitle("蓝牙装置");

        arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1);

        ListView lv2 = (ListView) dialog.findViewById(R.id.bbtd_lv2);
        lv2.setAdapter(arrayAdapter);
        lv2.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The tapped position indexes foundDevices directly, relying on
                // onReturnScanResults adding names in list order. Connection success is reported
                // in onConnected.
                controller.connect(foundDevices.get(position));
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.bbtd_btn_cancle).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // Cancelling also stops the running scan, so no more results reach the
                        // adapter.
                        controller.stopScan();
                        dialog.cancel();
                    }
                });

        dialog.setCancelable(false);
        dialog.show();

        controller.startScan(DEVICE_NAMES, 120); // 第一个参数：扫描期间要查找的设备名称数组
        // 第二个参数：持续时间

    }

    // 输入交易金额提示框
    private void promptForAmount() {

        // Called when the reader asks for an amount during a chip transaction.
        boolean result = false;
        // A balance query sends amount "0" with the INQUIRY type; every other order sends the
        // order's amount sum as a GOODS transaction.
        if ("账户余额查询".equals(orderType)) {
            result = controller.setAmount("0", "", "840",
                    TransactionType.INQUIRY,
                    new CurrencyCharacter[]{CurrencyCharacter.DOLLAR});
        } else {
            result = controller.setAmount(orderInfo.getAmountSum(), "", "840",
                    TransactionType.GOODS,
                    new CurrencyCharacter[]{CurrencyCharacter.DOLLAR});
        }


        // A false return means the controller rejected the amount. Only a message is shown and
        // nothing is retried here.
        if (!result)
            tvMsg.setText("金额格式不正确");

    }

    // 调用银行接口
    private void gotoPay() {
        // Writes the collected card data back into the order before the request bundle is built.
        orderInfo.setEmvCardInfo(emvCard);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("tratyp", "X04");// 固定用X04
        bundle.putString("TXAMT", orderInfo.getAmountSum());
        bundle.putString("trmmodno", emvCard.getTrmmodno());
        bundle.putString("PERIOD", "");
        bundle.putString("PAY_TYPE", emvCard.getMediaType());
        bundle.putString("ENCBATCH", emvCard.getEncBatch());
        bundle.putString("PAYPWD", emvCard.getPayPwd());
        bundle.putString("cardNo", "");
        bundle.putString("randomNum", emvCard.getEncTrackRandom());
        bundle.putString("encTrackData", emvCard.getTrack());

        bundle.putString("RATE_TYPE", orderInfo.getRateType());
        bundle.putString("DCdata", "");
        bundle.putString("ICnumber", emvCard.getICnumber());
        // Every card field travels under the single "CardPayData" bundle; empty strings fill the
        // fields this screen does not collect.
        intent.putExtra("CardPayData", bundle);

        //根据orderType选择接口
        if ("账户充值".equals(orderType)) {
            intent.setClass(this, UploadSignActivity.class);
        } else if ("账户余额查询".equals(orderType)) {
            intent.setClass(this, BalanceQueryActivity.class);
            emvCard.setTratyp("X04");
            intent.putExtra("orderInfo", orderInfo);
        }

        // The caller's "value" extra is passed through unchanged.
        intent.putExtra("value", getIntent().getStringExtra("value"));
        startActivity(intent);
        // Finishing means Back from the next screen skips the reader screen.
        finish();
    }


    /**
     * Receives every WisePad callback on the activity's behalf. Most callbacks are left empty; the
     * ones that act either update tvMsg, answer a controller request, or move card data into
     * emvCard.
     */
    class MyWisePadControllerListener implements WisePadControllerListener {

        @Override
        public void onWaitingForCard(CheckCardMode checkCardMode) {
            tvMsg.setText("等待刷卡");
        }

        ;

        @Override
        public void onDevicePlugged() {

        }

        @Override
        public void onDeviceUnplugged() {

        }

        @Override
        public void onRequestDisplayText(DisplayText displayText) {

        }

        @Override
        public void onBatteryLow(BatteryStatus batteryStatus) {

        }

        @Override
        public void onReturnBatchData(String tlv) {
            // End of the chip path: the batch data arrives after onRequestOnlineProcess has filled
            // emvCard, so the payment request is built now.
            gotoPay();

        }

        @Override
        public void onDisconnected() {
            tvMsg.setText("设备断开");

        }

        @Override
        public void onConnected(BluetoothDevice device) {
            tvMsg.setText("连接成功:" + device.getAddress());
        }

        @Override
        public void onError(WisePadController.Error errorState, String message) {

        }

        @Override
        public void onReturnPinEntryResult(
                PinEntryResult pinEntryResult,
                Hashtable<String, String> data) {
            // Only an entered PIN moves the flow on; every other result just shows a message.
            if (pinEntryResult == PinEntryResult.ENTERED) {

                // The reader's random number for this PIN is kept alongside the card data.
                emvCard.setPinRandom(data.get("randomNumber"));

                tvMsg.setText("交易成功，请稍后...");

                Log.i("BBPOSBlueActivity", "pin entered");

                // gotoPay runs here only when the media type is "01", which the swipe path sets.
                // Other flows continue through later callbacks.
                if ("01".equals(emvCard.getMediaType())) {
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
        public void onRequestTerminalTime() {

            // Sends the phone's current time as 12 digits: two-digit year, month, day, 24-hour
            // hour, minute and second.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyMMddHHmmss");
            Calendar c = Calendar.getInstance();
            String terminalTime = dateFormat.format(c.getTime());
            controller.sendTerminalTime(terminalTime);
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> appList) {
            // Whatever the card offers, the first application in the list is always chosen.
            controller.selectApplication(0);
        }

        @Override
        public void onRequestSetAmount() {
            promptForAmount();
        }

        @Override
        public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {

            // NONE is shown as a timeout.
            if (checkCardResult == CheckCardResult.NONE) {

                tvMsg.setText("操作超时");

            } else if (checkCardResult == CheckCardResult.ICC) {
                // 手插卡片

                tvMsg.setText("检测到芯片卡，交易结束前请勿取出！");

                // A chip card starts the EMV flow. The controller then asks in turn for the
                // terminal time, application, amount and PIN through the request callbacks, and
                // then for the online process.
                Hashtable<String, Object> data = new Hashtable<String, Object>();
                data.put("emvOption", EmvOption.START);
                data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
                controller.startEmv(data);

            } else if (checkCardResult == CheckCardResult.NO_RESPONSE) {
                tvMsg.setText("不正确的操作，请重试");
            } else if (checkCardResult == CheckCardResult.TRACK2_ONLY) {
                // 磁条卡
            } else if (checkCardResult == CheckCardResult.NOT_ICC) {
                tvMsg.setText("芯片卡已插入");
            } else if (checkCardResult == CheckCardResult.BAD_SWIPE) {
                tvMsg.setText("刷卡不良");
            } else if (checkCardResult == CheckCardResult.USE_ICC_CARD) {
                tvMsg.setText("请使用芯片卡");
            } else if (checkCardResult == CheckCardResult.TAP_CARD_DETECTED) {
                tvMsg.setText("");
            } else if (checkCardResult == CheckCardResult.MCR) {

                Log.i("BBPOSBlueActivity", "checkCardResult");

                // A swipe: media type "01" marks the magnetic-stripe path for
                // onReturnPinEntryResult and for the bank request.
                emvCard.setMediaType("01");
                // The terminal id is the first 12 characters of the "ksn" value, so that value
                // must be at least 12 characters long.
                emvCard.setTrmmodno(decodeData.get("ksn").substring(0, 12));
                emvCard.setEncTrackRandom(decodeData.get("randomNumber"));
                // Both encrypted tracks are joined with no separator after a fixed prefix. For
                // example, track 2 "AB" and track 3 "CD" give "0|24|0|ABCD".
                emvCard.setTrack("0|24|0|" + decodeData.get("encTrack2") + decodeData.get("encTrack3"));

                Hashtable<String, Object> data = new Hashtable<String, Object>();
                data.put("pinEntryTimeout", 120);

                // A PIN is asked for only when the transaction type is "L04". Otherwise the
                // request goes out at once, carrying whatever pay password the card info already
                // holds.
                if ("L04".equals(emvCard.getTratyp())) {
                    controller.startPinEntry(data);
                } else {
                    gotoPay();
                }

            }

        }

        public void onRequestReferProcess(String referData) {

        }

        @Override
        public void onRequestFinalConfirm() {
            // Final confirmation is always accepted, with no user prompt.
            controller.sendFinalConfirmResult(true);

        }

        @Override
        public void onRequestOnlineProcess(String tlv) {

            String result = "向服务器请求数据:" + "\n";

            // The TLV payload is decoded into a tag-to-value map. Only the sorted tag names are
            // logged, not the values.
            Hashtable<String, String> decodeData = WisePadController.decodeTlv(tlv);

            Object[] keys = decodeData.keySet().toArray();
            Arrays.sort(keys);

            for (Object key : keys) {
                result += key + "\n";
            }

            Log.i("BBPOSBlueActivity...", result);

            // The "C0" value, cut to its first 12 characters, is the terminal id; it must be at
            // least 12 characters long.
            emvCard.setTrmmodno(decodeData.get("C0").substring(0, 12));
            emvCard.setTrack("0|24|0|" + decodeData.get("C8"));
            emvCard.setPinRandom(decodeData.get("CA"));
            emvCard.setEncBatch(decodeData.get("C2"));
            // "CA" supplies both the PIN random and the track random. Media type "02" marks the
            // chip path.
            emvCard.setEncTrackRandom(decodeData.get("CA"));
            emvCard.setMediaType("02");
            // The IC number is the "5f34" value with a leading "0"; a value of "1" gives "01".
            emvCard.setICnumber("0" + decodeData.get("5f34"));

            // A fixed response string is returned to the reader without contacting any server. The
            // reader then delivers onReturnBatchData.
            controller.sendOnlineProcessResult("8A023030");

        }

        @Override
        public void onScanTimeout() {

        }

        @Override
        public void onScanStopped() {

        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
            // The terminal id comes from the first 12 characters of "csn", which must be at least
            // 12 characters long.
            emvCard.setTrmmodno(deviceInfoData.get("csn").substring(0, 12));

            // Only a bind order opens the binding screen, passing the terminal id and the card
            // info's transaction type as POSTYPE.
            if ("绑定刷卡器".equals(orderType)) {
                Intent intent = new Intent(BBPOSBlueActivity.this, BoundMobilePos.class);
                intent.putExtra("TRMMODNO",emvCard.getTrmmodno());
                intent.putExtra("POSTYPE",emvCard.getTratyp());
                startActivity(intent);
                finish();

            }
        }

        @Override
        public void onReturnTransactionResult(
                TransactionResult transactionResult) {
        }

        @Override
        public void onReturnTransactionResult(
                TransactionResult transactionResult, Hashtable<String, String> data) {
        }

        @Override
        public void onReturnEmvCardDataResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnTransactionLog(String arg0) {
        }

        @Override
        public void onReturnReversalData(String arg0) {

        }

        @Override
        public void onReturnEnableInputAmountResult(boolean arg0) {

        }

        @Override
        public void onReturnUpdateTerminalSettingResult(
                TerminalSettingStatus terminalSettingStatus) {

        }

        @Override
        public void onReturnReadTerminalSettingResult(
                TerminalSettingStatus terminalSettingStatus, String arg1) {

        }

        @Override
        public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult,
                                        String phoneNumber) {

        }

        @Override
        public void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber) {

        }

        @Override
        public void onReturnEmvLoadLog(String[] arrayTlvs) {
        }

        @Override
        public void onReturnEmvTransactionLog(String[] arrayTlvs) {
        }

        @Override
        public void onReturnEmvCardNumber(String cardNumber) {

        }

        @Override
        public void onReturnEmvCardBalance(boolean isSuccess, String balance) {

        }

        @Override
        public void onReturnDisableInputAmountResult(boolean arg0) {

        }

        @Override
        public void onWaitingReprintOrPrintNext() {

        }

        @Override
        public void onReturnViposExchangeApduResult(String arg0) {

        }

        @Override
        public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> result) {

            // keys: command index; value: response data

            Object[] keys = result.keySet().toArray();
            // Keys are Integer command indices, so sorting lists the responses in command order.
            // For example, keys 2, 0 and 1 are shown as 0, 1 and 2.
            Arrays.sort(keys);
            Object key;
            String value;
            String s = "APDU结果" + "\n";
            for (int i = 0; i < keys.length; i++) {
                key = keys[i];
                value = result.get(key);

                s += key + ": " + value + "\n";
            }

            tvMsg.setText(s);
        }

        @Override
        public void onRequestClearDisplay() {

        }

        @Override
        public void onAudioDeviceNotFound() {
            // Shown when the controller reports that no audio-jack reader was found.
            tvMsg.setText("未找到设备");
        }

        /**
         * Each scan result replaces the previous list rather than adding to it.
         */
        public void onReturnScanResults(List<BluetoothDevice> devices) {
            for (int i = 0; i < devices.size(); i++) {
                System.out.println("蓝牙刷卡器名称................"+String.valueOf(devices.get(i)));

            }
            foundDevices = devices;
            // The adapter is null until the connection dialog has been opened. Results stay stored
            // in foundDevices either way.
            if (arrayAdapter != null) {
                arrayAdapter.clear();
                for (int i = 0; i < devices.size(); i++) {
                    arrayAdapter.add(devices.get(i).getName());
                }
                arrayAdapter.notifyDataSetChanged();

            }
        }

        @Override
        public void onRequestCheckServerConnectivity() {
            // Server connectivity is always reported as available.
            controller.sendServerConnectivity(true);
        }

        @Override
        public void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onReturnEncryptPinResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2,
                                             int arg3) {

        }

        @Override
        public void onRequestPrintData(int arg0, boolean arg1) {

        }

        @Override
        public void onReturnPrintResult(PrintResult arg0) {

        }

        @Override
        public void onPrintDataEnd() {

        }


        @Override
        public void onPrintDataCancelled() {

        }

        @Override
        public void onReturnCancelCheckCardResult(boolean arg0) {

        }

        @Override
        public void onReturnStartEmvResult(StartEmvResult arg0, String arg1) {

        }

        @Override
        public void onReturnAmountConfirmResult(boolean arg0) {

        }

        @Override
        public void onReturnInjectSessionKeyResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onReturnAmount(Hashtable<String, String> arg0) {

        }

        @Override
        public void onRequestInsertCard() {

        }

        @Override
        public void onRequestAdviceProcess(String arg0) {

        }

        @Override
        public void onRequestVerifyID(String tvl) {
            // ID verification is always reported as passed.
            controller.sendVerifyIDResult(true);
        }

        /**
         * Shows a PIN dialog on the phone. The PIN typed there is sent to the reader and also kept
         * as the pay password.
         */
        @Override
        public void onRequestPinEntry(PinEntrySource arg0) {
            // 返回密码选择
            Dialog dialog;
            Builder localBuilder = new Builder(BBPOSBlueActivity.this);
            final View view = LayoutInflater.from(BBPOSBlueActivity.this).inflate(R.layout.pin_dialog, null);
            localBuilder.setView(view);
            dialog = localBuilder.create();
            final Dialog localDialog = dialog;

            // Not cancelable, so the dialog closes only through its own confirm or cancel button.
            localDialog.setCancelable(false);
            view.findViewById(R.id.pd_btn_confirm_button).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    EditText editText = (EditText) view
                            .findViewById(R.id.pd_et_pin);
                    String pin = editText.getText().toString();
                    // Fewer than six characters are rejected with a toast and the dialog stays
                    // open; six or more are accepted, with no upper limit.
                    if (pin.length() < 6) {
                        Toast.makeText(BBPOSBlueActivity.this, "密码输入不正确,请重新输入", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // The reader gets the PIN for its own result callback, and the same PIN is
                        // stored as the PAYPWD that gotoPay sends.
                        controller.sendPinEntryResult(pin);
                        emvCard.setPayPwd(pin);

                        if (localDialog != null) {
                            localDialog.cancel();
                        }
                    }
                }
            });
            view.findViewById(R.id.pd_btn_cancel_button).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Cancelling aborts PIN entry on the reader and closes the whole screen, not
                    // just the dialog.
                    controller.cancelPinEntry();
                    if (localDialog != null) {
                        localDialog.cancel();
                        BBPOSBlueActivity.this.finish();
                    }
                }
            });

            localDialog.show();
        }

    }

}
