/*
 * Drives one card-reader transaction for an order passed in the launching Intent, using a reader
 * attached through the headset jack. A headset-plug broadcast starts `initDriver`, which opens the
 * reader and reads its serial number. For a "bind card reader" order it then hands the serial to
 * `BoundMobilePos`. Otherwise it waits for a card and branches on card type: magnetic stripe or
 * IC/contactless. Each branch fills the shared `emvCard` and calls `gotoNextStep`, which routes by
 * order type to the next screen. A single reused `ProgressDialog` shows progress throughout.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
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
import com.galriren.mz.pay.utils.PinDes;
import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.Calendar;

public class Pos07Activity extends BaseActivity {

    /**
     * Single progress dialog shared by `showpd`, `setpdMessage` and `closepd`; it is null whenever
     * no dialog is open.
     */
    private ProgressDialog pd;
    private TextView tvMessage;
    private TextView tvBackground;
    /**
     * Same object as the one held inside `orderInfo` (`initData` guarantees this), so card data
     * written here also travels with `orderInfo` when it is passed on.
     */
    private EmvCardInfo emvCard;
    /**
     * Connection settings for `openDevice`; rebuilt on every `initDriver` call with the audio-jack
     * channel.
     */
    private DeviceInfo deviceInfo;
    /**
     * Obtained with `getInstance`, so this Activity shares whatever reader object the library
     * keeps rather than owning a private one.
     */
    private LandiMPos reader;
    private OrderBean orderInfo;

    private HeadsetPlugReceiver plugReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before `initView` looks up views and before the receiver can
        // touch `tvMessage`.
        setContentView(R.layout.pos_activity);
        //绑定插头广播接收器
        plugReceiver=new HeadsetPlugReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // `ACTION_HEADSET_PLUG` is a sticky broadcast, so registering usually delivers the current
        // plug state at once. That is how an already-inserted reader starts `initDriver` without a
        // new plug event.
        registerReceiver(plugReceiver,intentFilter);

        reader= LandiMPos.getInstance(this);
        // `initData` must run before `initView`, which reads `orderInfo` for the title and layout.
        initData();
        initView();
    }

    private void initData() {
        // `orderInfo` is required; without the "orderInfo" extra the next lines fail on null.
        orderInfo= (OrderBean) getIntent().getSerializableExtra("orderInfo");
        emvCard=orderInfo.getEmvCardInfo()==null?new EmvCardInfo():orderInfo.getEmvCardInfo();
        // Creates and attaches an empty card record when the order has none. After this, `emvCard`
        // and `orderInfo.getEmvCardInfo()` are the same instance.
        if(orderInfo.getEmvCardInfo()==null){
            emvCard=new EmvCardInfo();
            orderInfo.setEmvCardInfo(emvCard);
        }else
            emvCard=orderInfo.getEmvCardInfo();
    }

    //初始化界面
    private void initView() {
        // The dialog stays up until `initDriver`'s callbacks call `closepd`, so it covers the wait
        // for the reader to be plugged in.
        showpd("请稍后...");
        tvMessage= (TextView) findViewById(R.id.pa_tv_message);
        tvBackground= (TextView) findViewById(R.id.pa_iv);
        // Only an account-recharge order shows the settlement method, the amount and the wave
        // view; every other order type hides them.
        if(!"账户充值".equals(orderInfo.getOrderType())){
            findViewById(R.id.pa_view_clear_form).setVisibility(View.GONE);
            findViewById(R.id.pa_view_money).setVisibility(View.GONE);
            findViewById(R.id.wave).setVisibility(View.GONE);
        }else{
            TextView tvClearMethod= (TextView) findViewById(R.id.pa_tv_clear_method);
            // The "value" extra is a settlement code: 01 next-day, 02 same-day, 04 account
            // recharge, 06 promotional swipe. Any other code leaves the label's layout text
            // unchanged. The same extra is forwarded by `gotoNextStep`.
            String method=getIntent().getStringExtra("value");
            if("01".equals(method)){
                tvClearMethod.setText("隔日到账");
            }else if("02".equals(method)){
                tvClearMethod.setText("当日到账");
            }else if("04".equals(method)){
                tvClearMethod.setText("账户充值");
            }else if("06".equals(method)){
                tvClearMethod.setText("活动刷卡");
            }
            TextView tvAmount= (TextView) findViewById(R.id.pa_tv_amount);
            tvAmount.setText(orderInfo.getAmountSum());
        }
        TextView tvTitle= (TextView) findViewById(R.id.pa_tv_title);
        tvTitle.setText(orderInfo.getOrderType());
    }



    //释放资源
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in `onCreate`; skipping it would leak the
        // receiver.
        unregisterReceiver(plugReceiver);
        closepd();
        // The device is closed without waiting for or acting on the result.
        if (reader != null)
            reader.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                }
            });
    }

    private void initDriver() {
        // Runs on every plug-in event with state 1, so re-inserting the reader opens it again with
        // fresh settings.
        deviceInfo = new DeviceInfo();
        deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
        showpd("请稍后...");
        new Thread() {
            @Override
            public void run() {
                // `openDevice` is started from a background thread. The listeners below update
                // views and the dialog directly from whatever thread the library calls them on.
                reader.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, deviceInfo,
                        new BasicReaderListeners.OpenDeviceListener() {
                            @Override
                            public void openSucc() {
                                tvMessage.setText("设备连接成功,请稍后...");
                                setpdMessage("设备连接成功，请稍后...");
                                reader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
                                    @Override
                                    public void onError(int code, String msg) {
                                        tvMessage.setText("获取设备信息失败！");
                                        closepd();
                                    }

                                    @Override
                                    public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
                                        closepd();
                                        // The reader's client serial number becomes the terminal
                                        // model number. The bind flow and the recharge bundle both
                                        // read it back.
                                        emvCard.setTrmmodno(mPosDeviceInfo.clientSN);
                                        // A bind order stops after reading device info. It never
                                        // waits for a card.
                                        if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
                                            tvMessage.setText("获取设备信息成功,正在跳转");
                                            boundMobilePos();
                                        } else {
                                            tvMessage.setText("等待刷卡");
                                            // Passes the order amount string and a prompt to the
                                            // reader. Card types other than magnetic, IC or RF
                                            // reach no transaction path.
                                            reader.waitingCard(
                                                    BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD,
                                                    orderInfo.getAmountSum(),
                                                    "请刷卡1",
                                                    100,
                                                    new BasicReaderListeners.WaitingCardListener() {
                                                        @Override
                                                        public void onError(int code, String msg) {
                                                            tvMessage.setText("onError");
                                                        }

                                                        @Override
                                                        public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
                                                            tvMessage.setText("刷卡成功，请稍后...");
                                                            // Magnetic stripe goes to the track-data path. IC
                                                            // and contactless cards both use the EMV/PBOC path.
                                                            if (cardType.compareTo(BasicReaderListeners.CardType.MAGNETIC_CARD)
                                                                    == 0) {
                                                                magneticCardTransaction();
                                                            } else if (cardType
                                                                    .equals(BasicReaderListeners.CardType.IC_CARD) ||
                                                                    cardType.equals(BasicReaderListeners.CardType.RF_CARD)) {
                                                                icCardTransaction();
                                                            }
                                                        }

                                                        @Override
                                                        public void onDataProgress(int data, String message) {
                                                            tvMessage.setText(message);
                                                        }
                                                    }
                                            );
                                        }
                                    }

                                });
                            }

                            @Override
                            public void openFail() {
                                tvMessage.setText("设备连接失败，请检查设备");
                                closepd();
                            }
                        });
            }
        }.start();
    }

    public void magneticCardTransaction() {
        // Chain of two reader calls: the plain card number first, then the encrypted track data.
        // An error at either step only shows a message, and `gotoNextStep` is not reached.
        reader.getPANPlain(new BasicReaderListeners.GetPANListener() {

            @Override
            public void onError(int i, String s) {
                tvMessage.setText("获取卡号失败：" + i);
            }

            @Override
            public void onGetPANSucc(String s) {
                emvCard.setCardNo(s);
                reader.getTrackDataCipher(new BasicReaderListeners.GetTrackDataCipherListener() {

                    @Override
                    public void onError(int i, String s) {
                        tvMessage.setText("获取卡片数据失败" + i);
                    }

                    @Override
                    public void onGetTrackDataCipherSucc(String first, String trackData, String thridTime, String forthTime, String random) {
                        // The fixed "0|24|0|" prefix is prepended to the cipher exactly as given;
                        // the IC path uses the same prefix for track 2.
                        String encTrackData = "0|24|0|" + trackData;
                        emvCard.setTrack(encTrackData);
                        emvCard.setEncTrackRandom(random);
                        // Media type "01" marks a magnetic stripe; `gotoNextStep` uses "02" to
                        // decide whether to trim `encBatch`, so this path leaves `encBatch`
                        // untouched.
                        emvCard.setMediaType("01");
                        gotoNextStep();
                    }
                });
            }
        });
    }

    public void icCardTransaction() {
        StartPBOCParam startPBOCParam = new StartPBOCParam();
        // The amount is parsed from the order's string (a non-numeric value throws
        // NumberFormatException). Rounding converts it to fen (cents). For example, "0.29" gives
        // 28.999999999999996, which rounds to 29, whereas a plain int cast would give 28.
        Double amount = new Double(orderInfo.getAmountSum());
        int fen = (int) Math.round(amount * 100);
        String strAmount = String.valueOf(fen);
        // Left-pads to 12 digits, e.g. "12.34" → 1234 → "000000001234".
        while (strAmount.length() < 12) {
            strAmount = "0" + strAmount;
        }
        startPBOCParam.setTransactionType((byte) 0x00);
        startPBOCParam.setAuthorizedAmount(strAmount);
        startPBOCParam.setOtherAmount("000000000000");
        Calendar cal = Calendar.getInstance();
        // Each field gets a leading "0" and keeps its last two characters, giving two-digit
        // fields: month 3 → "03" → "03", month 11 → "011" → "11". The year keeps its last two
        // digits, so the date is YYMMDD and the time HHMMSS. `Calendar.MONTH` is zero-based, hence
        // the +1.
        String year = "0" + cal.get(Calendar.YEAR);
        String month = "0" + (cal.get(Calendar.MONTH) + 1);
        String day = "0" + cal.get(Calendar.DATE);
        String hour = "0" + cal.get(Calendar.HOUR_OF_DAY);
        String minute = "0" + cal.get(Calendar.MINUTE);
        String second = "0" + cal.get(Calendar.SECOND);
        String dateStr = "";
        String timeStr = "";
        dateStr = year.substring(year.length() - 2, year.length())
                + (month.substring(month.length() - 2, month.length()))
                + (day.substring(day.length() - 2, day.length()));
        timeStr = hour.substring(hour.length() - 2, hour.length())
                + minute.substring(minute.length() - 2, minute.length())
                + second.substring(second.length() - 2, second.length());
        startPBOCParam.setDate(dateStr);
        startPBOCParam.setTime(timeStr);
        startPBOCParam.setForbidContactCard(false);
        // Force-online asks the card to go online for authorisation rather than approving offline.
        startPBOCParam.setForceOnline(true);
        startPBOCParam.setForbidMagicCard(false);
        startPBOCParam.setForbidContactlessCard(false);
        // Two listeners: the EMV one stores track 2, random, PAN serial and expiry with media type
        // "02". The start listener receives the IC card data and moves on.
        reader.startPBOC(startPBOCParam, new BasicReaderListeners.EMVProcessListener() {

            @Override
            public void onError(int i, String s) {
                tvMessage.setText("获取卡片信息失败" + i);
            }

            @Override
            public void onEMVProcessSucc(MPosEMVProcessResult mPosEMVProcessResult) {
                // `gotoNextStep` is called only from the start listener below. Its "02" check
                // relies on this callback having already set the media type.
                String encTrackData = "0|24|0|" + mPosEMVProcessResult.getTrack2();
                emvCard.setTrack(encTrackData);
                emvCard.setEncTrackRandom(mPosEMVProcessResult.getRandom());
                emvCard.setICnumber(mPosEMVProcessResult.getPanSerial());
                emvCard.setPeriod(mPosEMVProcessResult.getExpireData());
                emvCard.setMediaType("02");
            }
        }, new PBOCStartListener() {

            @Override
            public void onError(int code, String message) {
                tvMessage.setText("交易失败：" + code);
            }

            @Override
            public void onPBOCStartSuccess(StartPBOCResult result) {
                // The IC data is hex-encoded here. `gotoNextStep` later drops its first two hex
                // characters (one byte), e.g. "9F26…" becomes "26…".
                String encBatch = PinDes.bytesToHexString(result.getICCardData());
                emvCard.setEncBatch(encBatch);
                gotoNextStep();
                tvMessage.setText("交易成功，请稍后...");
            }
        });
    }

    /**
     * Passes the serial read in `initDriver` and a fixed POS type "07", then closes this screen so
     * back navigation skips it.
     */
    private void boundMobilePos() {
        Intent intent = new Intent(this, BoundMobilePos.class);
        intent.putExtra("TRMMODNO",emvCard.getTrmmodno());
        intent.putExtra("POSTYPE", "07");
        startActivity(intent);
        finish();
    }

    private void gotoNextStep() {
        // Trims only IC/contactless data. The magnetic path never sets `encBatch`, so it is
        // skipped there.
        if(emvCard.getMediaType().equals("02")){
            String enc = emvCard.getEncBatch().substring(2,emvCard.getEncBatch().length());
            emvCard.setEncBatch(enc);
        }
        // Recharge builds a flat Bundle of card and order fields for `UploadSignActivity`. The
        // rate type and settlement code are forwarded from this Activity's own Intent, and period,
        // password and DC data are sent empty.
        if("账户充值".equals(orderInfo.getOrderType())){
            Intent intent = new Intent(this, UploadSignActivity.class);
            Bundle cardPayData = new Bundle();
            cardPayData.putString("tratyp", "07");
            cardPayData.putString("TXAMT", orderInfo.getAmountSum());
            cardPayData.putString("trmmodno", emvCard.getTrmmodno());
            cardPayData.putString("PERIOD", "");
            cardPayData.putString("PAY_TYPE", emvCard.getMediaType());
            cardPayData.putString("ENCBATCH", emvCard.getEncBatch());
            cardPayData.putString("PAYPWD", "");
            cardPayData.putString("cardNo", emvCard.getCardNo());
            cardPayData.putString("randomNum", emvCard.getEncTrackRandom());
            cardPayData.putString("encTrackData",emvCard.getTrack());
            cardPayData.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
            cardPayData.putString("DCdata", "");
            cardPayData.putString("ICnumber", emvCard.getICnumber());
            intent.putExtra("CardPayData", cardPayData);
            intent.putExtra("value",getIntent().getStringExtra("value"));
            startActivity(intent);
            finish();
        }else if("账户余额查询".equals(orderInfo.getOrderType())){
            if(emvCard.getTrack()!=null&&!"".equals(emvCard.getTrack())){
                Intent intent=new Intent(Pos07Activity.this,BalanceQueryActivity.class);
                emvCard.setTratyp("07");
                intent.putExtra("orderInfo",orderInfo);
                startActivity(intent);
            }else{
                // With an empty track the user stays on this screen and sees a "failed to read
                // track, please retry" toast.
                Toast.makeText(this,"获取磁道信息失败,请重试",Toast.LENGTH_SHORT).show();
            }
        }else if("转账汇款".equals(orderInfo.getOrderType())){
            if(emvCard.getTrack()!=null&&!"".equals(emvCard.getTrack())){
                Intent intent=new Intent(Pos07Activity.this,SignUploadActivity.class);
                emvCard.setTratyp("07");
                intent.putExtra("orderInfo",orderInfo);
                startActivity(intent);
            }else{
                Toast.makeText(this,"获取磁道信息失败,请重试",Toast.LENGTH_SHORT).show();
            }

        }else if("信用卡还款".equals(orderInfo.getOrderType())){
            if(emvCard.getTrack()!=null&&!"".equals(emvCard.getTrack())){
                Intent intent=new Intent(Pos07Activity.this,SignUploadActivity.class);
                emvCard.setTratyp("07");
                intent.putExtra("orderInfo",orderInfo);
                startActivity(intent);
            }else{
                Toast.makeText(this,"获取磁道信息失败,请重试",Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void setpdMessage(String message) {
        // Dialog calls on a finishing Activity are skipped, since the window is going away.
        if (isFinishing())
            return;
        if (pd != null)
            pd.setMessage(message);
    }

    private void showpd(String message) {
        if (isFinishing())
            return;
        // Reuses an open dialog, so repeated calls only change its text. After `closepd` nulls it,
        // the next call creates a new one.
        if (pd == null) {
            pd = new ProgressDialog(this);
        }
        pd.setMessage(message);
        pd.show();
    }

    private void closepd() {
        if (pd != null) {
            // Nulling after cancel makes a second `closepd` a no-op and lets `setpdMessage` detect
            // that no dialog is showing.
            pd.cancel();
            pd = null;
        }
    }

    class HeadsetPlugReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // The headset broadcast's "state" extra is 0 for unplugged and 1 for plugged. Other
            // values and broadcasts without the extra are ignored.
            if(intent.hasExtra("state")){
                if(intent.getIntExtra("state",0)==0){//未连接
                    tvMessage.setText("未检测到设备，请插入设备");
                    tvBackground.setBackgroundResource(R.drawable.unconn);
                }else if(intent.getIntExtra("state",0)==1){//已连接
                    tvMessage.setText("设备插入，请勿拔出");
                    // Each plugged-in event starts a full connect-and-read cycle.
                    initDriver();
                }
            }
        }
    }

}
