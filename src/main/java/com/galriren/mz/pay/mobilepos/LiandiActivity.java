/*
 * Drives a card-reader payment screen: it opens the reader over the audio jack, reads either a
 * magnetic-stripe card or a chip or contactless card, and hands the collected card data to the
 * signature-upload screen. In bind mode it instead passes the reader's serial number to the
 * binding screen. Every reader operation is asynchronous, so each flow is a chain of nested
 * listeners in which one callback's success starts the next reader call. The flows write shared
 * instance fields (terminal serial, track data, random number, media type and others), which
 * gotoPay reads to build its bundle. All reader calls go through the instance fetched in onCreate,
 * and onDestroy closes the device.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.BoundMobilePos;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.bank.UploadSignActivity;
import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.mpos.reader.BasicReaderListeners.CloseDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetPANListener;
import com.landicorp.mpos.reader.BasicReaderListeners.OpenDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitingCardListener;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.Calendar;

public class LiandiActivity extends BaseActivity implements OnClickListener {

    private Button btnInitDriver, btnClipOpt, btnEmvOpt, btnBoundMPos;
    private LandiMPos reader;
    /**
     * type holds the BRUSH_INTENT extra that chooses bind mode or payment mode; amount is the
     * TXAMT extra as a decimal string, shown in the stripe prompt, converted to cents for the chip
     * flow and forwarded to the next screen.
     */
    private String type, amount;
    private DeviceInfo deviceInfo;
    private TextView tvMsg;
    //刷卡成功后保存数据
    private String randomNumber, DCdata, encTrackData, encBatch, cardNo, period, icnumber, RATE_TYPE;
    private String tratyp, trmmodno, PAY_TYPE, mediaType, payPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lian_id_activity);
        // The one reader instance is fetched here and reused by every flow and by onDestroy.
        reader = LandiMPos.getInstance(this);
        amount = getIntent().getStringExtra("TXAMT");
        // initData must run before initView, because initView reads type to decide which controls
        // to show.
        initData();
        initView();
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        type = getIntent().getStringExtra("BRUSH_INTENT");
    }

    private void initView() {
        btnInitDriver = (Button) findViewById(R.id.ld_btn_init_driver);
        btnClipOpt = (Button) findViewById(R.id.lia_btn_clip_opt);
        btnBoundMPos = (Button) findViewById(R.id.lia_btn_bound_mpos);
        btnEmvOpt = (Button) findViewById(R.id.lia_btn_emv_opt);
        tvMsg = (TextView) findViewById(R.id.ld_tv_msg);
        btnInitDriver.setOnClickListener(this);
        btnBoundMPos.setOnClickListener(this);
        btnClipOpt.setOnClickListener(this);
        btnEmvOpt.setOnClickListener(this);
        // In bind mode the operation panel is hidden and only the bind button remains; in any
        // other mode the bind button is hidden and the stripe and chip buttons stay.
        if ("绑定刷卡器".equals(type)) {
            findViewById(R.id.lia_ll_opt).setVisibility(View.GONE);
        } else {
            btnBoundMPos.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The view ids are distinct, so at most one branch runs per click even though the checks
        // are separate ifs.
        if (id == R.id.ld_btn_init_driver) {
            //初始化设备信息和驱动
            initDriver();
        }

        if (id == R.id.lia_btn_bound_mpos) {
            getDeviceInfo();
        }
        if (id == R.id.lia_btn_clip_opt) {
            clipOpt();
        }
        if (id == R.id.lia_btn_emv_opt) {
            emvOpt();
        }
    }


    /**
     * 磁条卡
     */
    private void clipOpt() {
        // Stripe flow: read device info, wait for a card, read the plain card number, read the
        // enciphered track data, then go to payment; any failure along the chain only writes a
        // message and stops.
        reader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {

            @Override
            public void onError(int errorCode, String message) {
                tvMsg.setText("设备打开错误");

            }

            @Override
            public void onGetDeviceInfoSucc(MPosDeviceInfo mposInfo) {
                // The client serial is kept as the terminal id that gotoPay forwards.
                trmmodno = mposInfo.clientSN;
                reader.waitingCard(
                        BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD,
                        amount, "请刷卡1", 100, new WaitingCardListener() {

                            @Override
                            public void onError(int errorCode, String message) {
                                tvMsg.setText("刷卡错误：" + errorCode);

                            }

                            @Override
                            public void onWaitingCardSucc(CardType cardType) {
                                // Only a magnetic card continues; for any other card type this
                                // callback does nothing further.
                                if (cardType
                                        .compareTo(BasicReaderListeners.CardType.MAGNETIC_CARD) == 0) {
                                    reader.getPANPlain(new GetPANListener() {

                                        @Override
                                        public void onError(int errorCode,
                                                            String message) {
                                            tvMsg.setText("获取卡号失败：" + errorCode);
                                        }

                                        @Override
                                        public void onGetPANSucc(String pan) {
                                            // The plain card number is stored for gotoPay before
                                            // the track cipher is requested.
                                            cardNo = pan;
                                            reader.getTrackDataCipher(new BasicReaderListeners.GetTrackDataCipherListener() {

                                                @Override
                                                public void onError(
                                                        int errorCode,
                                                        String message) {
                                                    tvMsg.setText("获取卡片数据失败" + errorCode);

                                                }

                                                @Override
                                                public void onGetTrackDataCipherSucc(
                                                        String data1,
                                                        String data2,
                                                        String data3,
                                                        String data4,
                                                        String data5) {
                                                    // The track field is fixed pipe-separated values
                                                    // followed by the second cipher string, the fifth
                                                    // string is kept as the random number, and media
                                                    // type 01 marks the stripe path for the next screen.
                                                    encTrackData = 0 + "|" + 24 + "|" + 56 + "|" + data2;
                                                    randomNumber = data5;
                                                    mediaType = "01";
                                                    // gotoPay starts the next screen and finishes this
                                                    // one, so it ends the flow.
                                                    gotoPay();

                                                }
                                            });
                                        }
                                    });
                                }

                            }

                            @Override
                            public void onDataProgress(int percent,
                                                       String stateInfo) {
                                if (52754 == percent) {
                                    tvMsg.setText("该卡只支持芯片卡交易");
                                } else {
                                    tvMsg.setText("磁条卡交易提示信息：" + stateInfo);
                                }
                            }
                        });

            }
        });

    }

    /**
     * 芯片卡卡操作
     */
    private void emvOpt() {
        // Chip flow: read device info, wait for a card, then run the PBOC process on an IC or
        // contactless card; the payment screen opens from the PBOC start callback.
        reader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {

            @Override
            public void onError(int errorCode, String message) {
                tvMsg.setText("获取设备信息失败");


            }

            @Override
            public void onGetDeviceInfoSucc(MPosDeviceInfo mposInfo) {
                trmmodno = mposInfo.clientSN;

                // Here the prompt amount is the fixed string 0000 and the wait timeout is 60000;
                // the real amount goes into the PBOC parameters below.
                reader.waitingCard(
                        BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD,
                        "0000", "请刷卡", 60000, new WaitingCardListener() {

                            @Override
                            public void onError(int errorCode, String message) {
                                tvMsg.setText("刷卡错误：" + errorCode);
                            }

                            @Override
                            public void onWaitingCardSucc(CardType cardType) {

                                tvMsg.setText("请稍后");

                                // Only contact IC and contactless cards start PBOC; a magnetic
                                // card here just leaves the "please wait" text on screen.
                                if (cardType
                                        .equals(BasicReaderListeners.CardType.IC_CARD)
                                        || cardType
                                        .equals(BasicReaderListeners.CardType.RF_CARD)) {
                                    StartPBOCParam startPBOCParam = new StartPBOCParam();
                                    // Transaction type is set to the byte 0x00 for this purchase
                                    // request.
                                    startPBOCParam
                                            .setTransactionType((byte) 0x00);

                                    // new Double throws NumberFormatException if amount is not
                                    // numeric and NullPointerException if the TXAMT extra is
                                    // missing.
                                    Double a = new Double(amount);
                                    // The amount is converted from units to cents, rounded to the
                                    // nearest cent. For example, "12.5" becomes 1250.
                                    int b = (int) Math.round(a * 100);
                                    String str = String.valueOf(b);

                                    // Left-pads the cents to 12 digits, e.g. 1250 becomes
                                    // 000000001250; a value of 12 or more digits is left as it is.
                                    while (str.length() < 12) {
                                        str = "0" + str;
                                    }

                                    startPBOCParam.setAuthorizedAmount(str);
                                    // The secondary amount is always twelve zeros.
                                    startPBOCParam.setOtherAmount("000000000000");
                                    Calendar now = Calendar.getInstance();
                                    // Each part is prefixed with 0 and later cut to its last two
                                    // characters, so one-digit values gain a leading zero and the
                                    // year keeps only its last two digits, e.g. month 3 gives 03
                                    // and minute 45 gives 45.
                                    String year = "0" + now.get(Calendar.YEAR);// 补位
                                    String month = "0"
                                            + (now.get(Calendar.MONTH) + 1);

                                    String day = "0" + now.get(Calendar.DATE);

                                    String hour = "0"
                                            + now.get(Calendar.HOUR_OF_DAY);
                                    String minute = "0" + now.get(Calendar.MINUTE);
                                    String second = "0" + now.get(Calendar.SECOND);

                                    // dateStr is YYMMDD and timeStr is HHMMSS, both from the
                                    // phone's local clock.
                                    String dateStr = year.substring(
                                            year.length() - 2, year.length())
                                            + month.substring(
                                            month.length() - 2, month.length())
                                            + day.substring(day.length() - 2,
                                            day.length());
                                    String timeStr = hour.substring(
                                            hour.length() - 2, hour.length())
                                            + minute.substring(
                                            minute.length() - 2, minute.length())
                                            + second.substring(
                                            second.length() - 2, second.length());

                                    startPBOCParam.setDate(dateStr);
                                    startPBOCParam.setTime(timeStr);
                                    // Contact, magnetic and contactless interfaces all stay
                                    // allowed, and the card is forced to go online.
                                    startPBOCParam.setForbidContactCard(false);
                                    startPBOCParam.setForceOnline(true);
                                    startPBOCParam.setForbidMagicCard(false);
                                    startPBOCParam.setForbidContactlessCard(false);
                                    System.out.println("pboc.............." + startPBOCParam.toString());
                                    // startPBOC takes two listeners: the EMV-process listener
                                    // stores card fields, and the start listener turns the
                                    // returned IC data into hex and moves on to payment.
                                    reader.startPBOC(startPBOCParam,
                                            new BasicReaderListeners.EMVProcessListener() {

                                                @Override
                                                public void onError(int errorCode,
                                                                    String message) {
                                                    tvMsg.setText("获取卡片信息失败" + errorCode);

                                                }

                                                @Override
                                                public void onEMVProcessSucc(
                                                        MPosEMVProcessResult data) {
                                                    // Same pipe format as the stripe path but with track
                                                    // 2 from the EMV result; the PAN serial, expiry and
                                                    // random number are stored too, and media type 02
                                                    // marks the chip path.
                                                    encTrackData = 0 + "|" + 24 + "|" + 56 + "|" + data.getTrack2();
                                                    randomNumber = data.getRandom();
                                                    icnumber = data.getPanSerial();
                                                    period = data.getExpireData();
                                                    mediaType = "02";
                                                }
                                            }, new PBOCStartListener() {

                                                @Override
                                                public void onPBOCStartSuccess(
                                                        StartPBOCResult data) {
                                                    // gotoPay reads the stored card fields as they stand
                                                    // when this callback runs.
                                                    encBatch = LiandiActivity.toHexString(data
                                                            .getICCardData());
                                                    gotoPay();
                                                    tvMsg.setText("交易成功，请稍后...");
                                                }

                                                @Override
                                                public void onError(int errorCode,
                                                                    String message) {

                                                    tvMsg.setText("交易失败：" + errorCode);
                                                }
                                            });

                                }
                            }

                            @Override
                            public void onDataProgress(int percent,
                                                       String stateInfo) {
                                tvMsg.setText("芯片卡交易提示信息：" + stateInfo);
                            }
                        });
            }
        });
    }

    /**
     * 获取设备信息
     */
    private void getDeviceInfo() {
        // Bind flow: on success the reader's client serial goes to the binding screen as TRMMODNO
        // with POSTYPE 07, and this screen finishes; on failure a toast and the message text
        // report it.
        reader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {

            @Override
            public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
                Intent intent = new Intent(LiandiActivity.this,
                        BoundMobilePos.class);
                intent.putExtra("TRMMODNO",
                        deviceInfo.clientSN);
                intent.putExtra("POSTYPE",
                        "07");
                startActivity(intent);
                LiandiActivity.this.finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                Toast.makeText(LiandiActivity.this, "获取设备信息失败", Toast.LENGTH_SHORT).show();
                tvMsg.setText("获取设备信息失败");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The device is closed when the screen is destroyed; the close-success callback has no
        // work to do.
        reader.closeDevice(new CloseDeviceListener() {

            @Override
            public void closeSucc() {

            }
        });
        super.onDestroy();
    }

    /**
     * Opens the reader over the audio-jack channel in duplex mode; the chip, stripe and bind
     * buttons use the reader afterwards, and the success text asks the user to pick one.
     */
    private void initDriver() {
        deviceInfo = new DeviceInfo();
        deviceInfo
                .setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
        // The progress dialog is cancelled in both the open-success and open-failure callbacks.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("请稍后...");
        pd.show();
        reader.openDevice(CommunicationMode.MODE_DUPLEX, deviceInfo,
                new OpenDeviceListener() {

                    @Override
                    public void openSucc() {
                        tvMsg.setText("打开设备成功,请选择操作");
                        pd.cancel();
                    }

                    @Override
                    public void openFail() {
                        tvMsg.setText("打开设备失败\n请确认设备是否正确插入");
                        pd.cancel();
                    }
                });
    }

    /**
     * 跳转至支付页面
     */
    private void gotoPay() {
        // Packs every stored card field into one bundle for the signature-upload screen, then
        // finishes so Back does not return to the reader screen.
        Intent intent = new Intent(this, UploadSignActivity.class);
        Bundle b = new Bundle();
        b.putString("tratyp", "06");
        b.putString("TXAMT", amount);
        b.putString("trmmodno", trmmodno);
        b.putString("PERIOD", period);//有效期(只有IC卡才有)
        b.putString("PAY_TYPE", mediaType); //媒体类型(IC卡/磁条卡)
        b.putString("ENCBATCH", encBatch);//IC卡数据
        b.putString("PAYPWD", "");//支付密码
        b.putString("cardNo", cardNo);//卡号
        b.putString("randomNum", randomNumber);//随机数
        b.putString("encTrackData", encTrackData);//磁道数据(磁条卡/IC卡交易)
        // RATE_TYPE and value come from this screen's own intent and are forwarded unchanged.
        b.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));//费率模式
        b.putString("DCdata", DCdata);//刷卡数据
        b.putString("ICnumber", icnumber);//IC卡序列号(IC卡交易)
        // The receiving screen gets all card fields under the single extra key CardPayData.
        intent.putExtra("CardPayData", b);
        intent.putExtra("value", getIntent().getStringExtra("value"));
        startActivity(intent);
        finish();
    }

    /**
     * Returns an empty string for a null or empty array, otherwise the hex of every byte, e.g.
     * {0x0A, 0xFF} gives 0AFF.
     */
    public static String toHexString(byte[] bs) {
        if (bs == null || bs.length == 0) {
            return "";
        }
        return toHexString(bs, 0, bs.length);
    }

    /**
     * Converts len bytes starting at off into two uppercase hex digits each; the null or empty
     * check covers only the array itself, not off and len.
     */
    public static String toHexString(byte[] bs, int off, int len) {
        if (bs == null || bs.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(toHexString(bs[off + i]));
        }
        return sb.toString();
    }

    /**
     * Masking with 0xff turns a signed byte into 0 to 255, e.g. -1 becomes 255 and gives FF, and a
     * single digit such as A is padded to 0A.
     */
    public static final String toHexString(byte b) {
        String str = Integer.toHexString(b & 0xff).toUpperCase();
        if (str.length() == 1) {
            str = "0" + str;
        }
        return str;
    }
}
