/*
 * Lets the user connect a Bluetooth card reader and then, depending on the BRUSH_INTENT extra,
 * either read the reader's KSN to bind it or start a card read for a payment or a balance query.
 * The connect button starts discovery. It reuses the address saved in the "config" preferences, or
 * else lists the discovered devices in a picker dialog. Reader work runs on short background
 * threads, and the reader callbacks in ITCommunicationCallBack post messages to the updateUI
 * handler, whose what code picks the screen update or the next activity. The thrun flag stops a
 * second reader thread from starting while one runs, and the back key and onDestroy clear it.
 */
package com.galriren.mz.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.bank.BalanceQueryActivity;
import com.galriren.mz.pay.bank.UploadSignActivity;
import com.galriren.mz.pay.beans.EmvCardInfo;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.posutils.AishuaBlueToothUtil;
import com.itron.android.bluetooth.DeviceInfo;
import com.itron.android.bluetooth.DeviceSearchListener;
import com.itron.protol.android.CommunicationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * ==========================================<br>
 * 功能：蓝牙连接刷卡器<br>
 * ==========================================<br>
 */
public class BluetoothActivity extends BaseActivity implements View.OnClickListener, DeviceSearchListener {
    /**
     * Discovered devices, kept in the same order as the labels in deverAdapter so that a dialog
     * row position indexes the matching DeviceInfo.
     */
    private List<DeviceInfo> listDeviceInfo;
    private ArrayAdapter<String> deverAdapter;
    private TextView tvMessage;
    private Button btnBlueSearch;
    private AishuaBlueToothUtil commandtest;
    /**
     * The "value" extra. "1" means only chip cards are accepted: the prompts change, and card data
     * without an ENCBATCH field is rejected.
     */
    private String emvValue;

    /**
     * True while a background stopCSwiper call runs, so that repeated back presses do not start
     * another stop thread.
     */
    private boolean instopthread;
    private String txamt;
    private String cardNo;

    /**
     * Overwritten in initView from the BRUSH_INTENT extra, so this default only holds until then.
     * The three known labels select the bind, payment or balance-query flow, and any other value
     * makes nextStep do nothing.
     */
    private String type = "BOUNDPOS";
    private String address;
    private TextView tvConnectBluetooth;
    private TextView tvLockBluetooth;
    private String userName;
    private String bluetoothName;
    private TextView title_type;


    /**
     * Reader model code sent to BoundMobilePos and stored as the tratyp of the balance-query card
     * info.
     */
    private static final String POSTYPE = "L01";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.bluetooth_without_btn);

        userName = ((AppContext) getApplication()).getUserMobileNumber();
        listDeviceInfo = new ArrayList<DeviceInfo>();
        ITCommunicationCallBack listener = new ITCommunicationCallBack();
        // The util reports reader events to this callback, which forwards them to updateUI.
        commandtest = new AishuaBlueToothUtil(this, listener);

        // Last reader that connected successfully. connectBluetooth writes these keys when
        // openDevice returns 0 and blanks them when it returns -1.
        SharedPreferences sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
        address = sp.getString("BluetoothAddress", "");
        bluetoothName = sp.getString("BluetoothName", "");
        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothActivity.this.finish();
            }
        });
        tvConnectBluetooth = (TextView) findViewById(R.id.bluetooth_name_now);
        tvLockBluetooth = (TextView) findViewById(R.id.bluetooth_name);
        tvLockBluetooth.setText(bluetoothName);
        Intent intent = getIntent();
        emvValue = intent.getStringExtra("value");
        // type becomes null if the extra is absent. Every comparison is written as
        // constant.equals(type), so a null type simply matches no flow.
        type = intent.getStringExtra("BRUSH_INTENT");
        txamt = intent.getStringExtra("TXAMT");

        btnBlueSearch = (Button) findViewById(R.id.btn_connect_bluetooth);
        btnBlueSearch.setOnClickListener(this);
        // 显示提示信息
        tvMessage = (TextView) findViewById(R.id.pbbt_tv_msg);
        // 适配器
        this.deverAdapter = new ArrayAdapter<String>(this, R.layout.blue_tooth_item_adapter);

        title_type = (TextView) findViewById(R.id.title);

        // The title follows the flow; an unknown type leaves the layout's own title.
        if ("刷卡支付".equals(type)) {
            if (emvValue != null) {
                title_type.setText("刷卡充值");
            } else {
                title_type.setText("刷卡充值");
            }
        } else if ("余额查询".equals(type)) {
            title_type.setText("余额查询");
        } else if ("绑定刷卡器".equals(type)) {
            title_type.setText("绑定刷卡器");
        }
    }


    // Handler实现界面的更新
    @SuppressLint("HandlerLeak")
    public Handler updateUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every sender passes a non-null obj; a null one would throw here before the what code
            // is checked.
            String msgResult = msg.obj.toString();
            if (msg.what == 0) {
                tvMessage.setText(msgResult);
                // 绑定刷卡器
            } else if (msg.what == 1) {
                if (msgResult != null && !("".equals(msgResult))) {
                    Intent intent = new Intent(BluetoothActivity.this, BoundMobilePos.class);
                    // onShowMessage only forwards strings that contain a comma, and all commas are
                    // stripped before the value becomes TRMMODNO; for example "AB,12" becomes
                    // "AB12".
                    intent.putExtra("TRMMODNO", msgResult.replace(",", ""));
                    intent.putExtra("POSTYPE", POSTYPE);
                    startActivity(intent);
                    BluetoothActivity.this.finish();
                } else {
                    tvMessage.setText("操作异常");
                }
                // 刷卡支付
            } else if (msg.what == 2) {
                // Drops the first character, then splits on commas. Only 4 or 6 fields are
                // accepted, the last two of 6 being ENCBATCH and the IC value. Example: "X1,2,3,4"
                // gives ["1","2","3","4"] and payType stays "01".
                String msgResult1 = msgResult.substring(1, msgResult.length());
                String[] arg = msgResult1.split(",");
                String payType = "01";
                if (arg.length != 4 && arg.length != 6) {
                    tvMessage.setText("操作异常");
                } else {
                    String trmmodno = arg[0];
                    String pwd = arg[1];
                    // When the pwd field equals this fixed value, the code prompts for a password
                    // and restarts the card read instead of continuing.
                    if ("FFFFFFFFFFFFFFFFFFFFFFFF".equals(pwd)) {
                        Toast.makeText(BluetoothActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                        gotoICpay();
                    } else {
                        String random = arg[2];
                        String trick = arg[3];
                        // 支付方式
                        String encbatch = "";
                        String ictemp = "";
                        // Six fields switch PAY_TYPE to "02" and supply ENCBATCH and the IC value;
                        // with four fields both stay empty.
                        if (arg.length > 4) {
                            payType = "02";
                            encbatch = arg[4];
                            ictemp = arg[5];
                        }
                        boolean flag = true;
                        // In chip-only mode ("1"), a read without ENCBATCH is rejected and the
                        // card read is restarted through gotoICpay.
                        if ("1".equals(emvValue)) {
                            if (encbatch == null || "".equals(encbatch)) {
                                flag = false;
                            }
                        }
                        if (!flag) {
                            Toast.makeText(BluetoothActivity.this, "只能插芯片卡", Toast.LENGTH_LONG).show();
                            gotoICpay();
                        } else {
                            Intent intent = new Intent();
                            Bundle b = new Bundle();
                            b.putString("tratyp", getIntent().getStringExtra("tratyp"));
                            b.putString("TXAMT", txamt);
                            b.putString("trmmodno", trmmodno);
                            b.putString("PERIOD", "");
                            b.putString("PAY_TYPE", payType);
                            b.putString("ENCBATCH", encbatch);
                            b.putString("PAYPWD", pwd);
                            b.putString("cardNo", "");
                            b.putString("randomNum", random);
                            b.putString("encTrackData", trick);
                            b.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
                            b.putString("DCdata", "");
                            // The IC field gets a "0" prefix, so with four fields ICnumber is just
                            // "0".
                            b.putString("ICnumber", "0" + ictemp);
                            intent.putExtra("CardPayData", b);
                            intent.putExtra("value", emvValue);
                            if ("1".equals(emvValue)) {
                                intent.putExtra("value", emvValue);
                            }
                            if ("刷卡支付".equals(type)) {
                                // For payment the value extra is replaced by the incoming extra,
                                // the same string initView stored in emvValue.
                                intent.putExtra("value", getIntent().getStringExtra("value"));
                                intent.setClass(BluetoothActivity.this, UploadSignActivity.class);
                            } else if ("余额查询".equals(type)) {
                                intent.putExtra("type", "余额查询");
                                // In this flow the caller must supply orderInfo; the card data is
                                // attached to it as an EmvCardInfo rather than sent in the bundle.
                                // Message 2 is only sent for these two types, so one branch always
                                // sets the target class.
                                OrderBean orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
                                EmvCardInfo emvCard = new EmvCardInfo();
                                emvCard.setCardNo("");
                                emvCard.setDCdata("");
                                emvCard.setEncBatch(encbatch);
                                emvCard.setEncTrackRandom(random);
                                emvCard.setHolderName("");
                                emvCard.setICnumber("0" + ictemp);
                                emvCard.setMediaType(payType);
                                emvCard.setPayPwd(pwd);
                                emvCard.setPeriod("");
                                emvCard.setTrack(trick);
                                emvCard.setTratyp(POSTYPE);
                                emvCard.setTrmmodno(trmmodno);
                                orderInfo.setEmvCardInfo(emvCard);
                                intent.putExtra("orderInfo", orderInfo);
                                intent.setClass(BluetoothActivity.this, BalanceQueryActivity.class);
                            }
                            startActivity(intent);
                            BluetoothActivity.this.finish();
                        }
                    }
                }
                // 连接成功
            } else if (msg.what == 3) {
                tvMessage.setText(msgResult);
                // bluetoothName holds the saved name, or the name connectBluetooth assigns after
                // posting this message.
                tvConnectBluetooth.setText(bluetoothName);
                tvMessage.setBackground(getResources().getDrawable(R.drawable.blue_tooth_conntected));
                // 连接失败
            } else if (msg.what == 4) {
                tvMessage.setText(msgResult);
                tvMessage.setBackground(getResources().getDrawable(R.drawable.blue_tooth_connect_f));
                // Failure also ends discovery and closes the device, and stopSearch makes the
                // connect button clickable again.
                if (commandtest != null) {
                    stopSearch();
                }
            } else if (msg.what == 5) {
                tvMessage.setText(msg.obj + "");
            }
        }
    };

    @Override
    public void onClick(View v) {
        // initView registers this listener only on btn_connect_bluetooth; the other two ids act
        // only if views with them are given this listener.
        int id = v.getId();
        if (id == R.id.btn_connect_bluetooth) {
            search();
        }
        if (id == R.id.bta_btn_next) {
            nextStep();
        }
        if (id == R.id.bta_btn_stop_search) {
            stopSearch();
        }
    }

    /**
     * 下一步
     */
    private void nextStep() {
        if ("绑定刷卡器".equals(type)) {
            boundPos();
        } else if ("刷卡支付".equals(type)) {
            AccountRecharge();
        } else if ("余额查询".equals(type)) {
            txamt = "0";
            AccountRecharge();
        }
    }

    /**
     * thrun is true while a reader thread runs, and boundPos and gotoICpay refuse to start
     * another, posting a "do not click twice" message instead. testtime is the loop count (1). The
     * back key and onDestroy zero it and clear thrun so that a waiting thread skips its reader
     * call.
     */
    boolean thrun=false;
    boolean intest=false;
    int time,testtime;

    /**
     * 绑定
     */
    private void boundPos() {
        if(!thrun)
        {
            thrun=true;
            testtime=1;
            // With testtime 1 this is one 500 ms pause and one getKSN call, whose result comes
            // back through onShowMessage. Copying commandtest to a local keeps the null check and
            // the call on the same reference even if onDestroy clears the field.
            new Thread()
            {
                @Override
                public void run() {
                    time=0;
                    while(time<testtime)
                    {
                        if(thrun)
                        {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            intest=true;
                            AishuaBlueToothUtil reader = commandtest;
                            if (reader != null) {
                                reader.getKSN();
                            }
                            intest=false;
                        }
                        time++;
                    }
                    // Clearing thrun lets the next button press or retry start a new thread.
                    thrun = false;
                }
            }.start();
        }else
        {
            updateUI.sendMessage(updateUI.obtainMessage(5, "请勿重复点击"));
        }
    }

    private void AccountRecharge() {
        gotoICpay();
    }


    /**
     * Same one-shot thread pattern as boundPos, but starts a card read for txamt. The handler also
     * calls it to restart reading after a rejected card.
     */
    private void gotoICpay() {
        if(!thrun)
        {
            thrun=true;
            testtime=1;
            new Thread()
            {
                @Override
                public void run() {
                    time=0;
                    while(time<testtime)
                    {
                        if(thrun)
                        {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            intest=true;
                            AishuaBlueToothUtil reader = commandtest;
                            if (reader != null) {
                                reader.statEmvSwiper(txamt);
                            }
                            intest=false;
                        }
                        time++;
                    }
                    thrun = false;
                }
            }.start();
        }else
        {
            updateUI.sendMessage(updateUI.obtainMessage(5, "请勿重复点击"));
        }
    }

    /**
     * True while discovery is active; it blocks a second search and tells stopSearch there is
     * something to stop.
     */
    private boolean btnSearchFlag = false;

    /**
     * 查找设备
     */
    private void search() {
        if (btnSearchFlag == false) {
            // Discovery starts even when a saved address is reused, so found devices still fill
            // the adapter and stopSearch has a search to end.
            commandtest.searchDevices(this);
            btnSearchFlag = true;
            btnBlueSearch.setClickable(false);
            // A saved address is connected directly; without one the user picks from the dialog.
            if(address != null&&!"".equals(address)){
                connectBluetooth(bluetoothName, address);
            }else {
                showDialog();
            }
        }
    }

    private void showDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.bbpos_blue_tooth_dialog);
        dialog.setTitle("蓝牙装置");
        ListView lv2 = (ListView) dialog.findViewById(R.id.bbtd_lv2);
        lv2.setAdapter(this.deverAdapter);
        lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position matches listDeviceInfo because discoverOneDevice appends to both
                // lists together.
                DeviceInfo bluetooth = listDeviceInfo.get(position);
                connectBluetooth(bluetooth.name, bluetooth.identifier);
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.bbtd_btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSearch();
                dialog.cancel();
            }
        });
        // Not cancelable, so the dialog closes only through a device pick or the cancel button,
        // which also stops the search.
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Opens the device off the main thread. A result of 0 saves the name and address for the next
     * visit and starts the flow at once through nextStep. Any other result reports failure, and -1
     * also erases the saved device so the next search shows the picker.
     */
    private void connectBluetooth(final String name, final String address) {
        new Thread() {
            public void run() {
                int result = commandtest.openDevice(address);
                if (updateUI != null) {
                    if (result == 0) {
                        SharedPreferences sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("BluetoothAddress", address);
                        editor.putString("BluetoothName", name);
                        editor.commit();
                        nextStep();
                        updateUI.sendMessage(updateUI.obtainMessage(3, "设备连接成功"));
                        bluetoothName = name;
                    } else {
                        updateUI.sendMessage(updateUI.obtainMessage(4, "设备连接失败"));
                        if (result == -1) {
                            SharedPreferences sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("BluetoothAddress", "");
                            editor.putString("BluetoothName", "");
                            editor.commit();
                            BluetoothActivity.this.address = "";
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * 停止设备搜索
     */
    private void stopSearch() {
        // Does nothing unless a search was started. It also closes the device, so the connection
        // drops and the button becomes clickable again.
        if (btnSearchFlag) {
            commandtest.stopSearchDevices();
            commandtest.closeDevice();
            btnSearchFlag = false;
            btnBlueSearch.setClickable(true);
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        switch (keycode) {
            // Back clears the thread flags so that a pending reader thread skips its call, then
            // stops any reader operation on a separate thread. The key still goes to super, so the
            // activity closes as usual.
            case KeyEvent.KEYCODE_BACK: {
                if (!instopthread) {
                    thrun = false;
                    intest=false;
                    testtime=0;
                    new Thread() {
                        @Override
                        public void run() {
                            instopthread = true;
                            commandtest.stopCSwiper();
                            instopthread=false;
                        }
                    }.start();
                }

                break;
            }
        }
        return super.onKeyDown(keycode, event);
    }

    @SuppressLint("DefaultLocale")
    class ITCommunicationCallBack implements CommunicationListener {

        @Override
        public void onWaitingOper() {
            if ("1".equals(emvValue)) {
                updateUI.sendMessage(updateUI.obtainMessage(0, "请插卡（只能插芯片卡）"));
            } else {
                updateUI.sendMessage(updateUI.obtainMessage(0, "请刷卡"));
            }
        }

        @Override
        public void onShowMessage(String msg) {
            // Only messages that contain a comma count as results: the bind flow sends them as
            // what 1 (KSN), while payment and balance query send them as what 2 (card data). Any
            // other message is ignored.
            if (msg.contains(",")) {
                if ("绑定刷卡器".equals(type)) {
                    // 绑定时 刷卡
                    updateUI.sendMessage(updateUI.obtainMessage(1, msg));
                } else if ("刷卡支付".equals(type)) {
                    // 刷卡充值
                    updateUI.sendMessage(updateUI.obtainMessage(2, msg));
                } else if ("余额查询".equals(type)) {
                    // 余额查询
                    updateUI.sendMessage(updateUI.obtainMessage(2, msg));
                }
            }

        }

        @Override
        public void onWaitingPin() {
            updateUI.sendMessage(updateUI.obtainMessage(0, "请输入密码"));
        }

        @Override
        public void onError(int code, String msg) {
            // Errors only show the code and text as status; no flow is restarted.
            updateUI.sendMessage(updateUI.obtainMessage(0, "onError code:" + code + "msg:" + msg));
        }

        @Override
        public void onTimeout() {
            updateUI.sendMessage(updateUI.obtainMessage(0, "断开连接"));
        }

        @Override
        public void onWaitingcard() {
            if ("1".equals(emvValue)) {
                updateUI.sendMessage(updateUI.obtainMessage(0, "请插卡（只能插芯片卡）"));
            } else {
                updateUI.sendMessage(updateUI.obtainMessage(0, "请刷卡"));
            }
        }

        @Override
        public void onICWaitingOper() {
        }

    }

    @Override
    public void discoverComplete() {

    }

    /**
     * 查找到一台蓝牙设备的回调函数
     */
    @Override
    public void discoverOneDevice(DeviceInfo devInfo) {
        // Labels are name, newline, identifier. A device whose label is already listed is skipped,
        // so repeated discovery events do not add duplicate rows.
        if (this.deverAdapter.getPosition(devInfo.name + "\n" + devInfo.identifier) == -1) {
            this.listDeviceInfo.add(devInfo);
            this.deverAdapter.add(devInfo.name + "\n" + devInfo.identifier);
        }
    }

    @Override
    public void disConnected() {

    }

    @Override
    protected void onStop() {
        // Releases the reader whenever the activity leaves the screen; onDestroy later stops and
        // closes it as well.
        commandtest.release();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops reading, discovery and the connection, then drops the reference so that reader
        // threads which copy commandtest find null and skip their call.
        if (commandtest != null) {
            commandtest.stopCSwiper();
            commandtest.stopSearchDevices();
            commandtest.closeDevice();
            commandtest = null;
        }
        thrun = false;
        intest=false;
        testtime=0;
        super.onDestroy();
    }

}
