/*
 * Drives one card read through an audio-jack card reader for the order passed as "orderInfo". A
 * headset-plug broadcast starts ReadThread, which connects through the shared DeviceController and
 * stores the reader's CSN as the terminal number. For bind orders it then goes straight to
 * BoundMobilePos; otherwise it starts a swipe-or-insert transfer for the order amount.
 * Pos06TransferListener fills the shared EmvCardInfo from magnetic or chip data and posts message
 * 2, after which nextStep routes by order type. Status text goes through the handler as message 1,
 * since ReadThread runs off the UI thread.
 */
package com.galriren.mz.pay.mobilepos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.galriren.mz.pay.posutils.TransferListener;
import com.galriren.mz.pay.service.DeviceController;
import com.galriren.mz.pay.service.DeviceControllerImpl;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 新大陆音频刷卡器（06）：插入刷卡器后连接，绑定时取 CSN，其余订单刷卡或插卡后按订单类型跳转。
 * 音频刷卡器没有密码键盘，密码在后面的页面输入。
 */
public class Pos06Activity extends BaseActivity {

	private static final String POSTYPE = "06";

	/** 55域上送的 EMV 标签 */
	private static final int[] TAGS_55 = { 0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02,
			0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41, 0x9F63 };

	/** 音频口连接 */
	private static final DeviceConnParams AUDIO_PARAMS = new DeviceConnParams() {
		// Only the connect type is overridden; it selects the audio connector that controller.init
		// uses.
		@Override
		public DeviceConnType getConnectType() {
			return DeviceConnType.IM81CONNECTOR_V100;
		}
	};

	/**
	 * Shared instance from getInstance; onDestroy disconnects it.
	 */
	private DeviceController controller = DeviceControllerImpl.getInstance();
	private OrderBean orderInfo;
	private EmvCardInfo emvCard;
	private TextView tvMessage;
	private PlugReceiver plugReceiver;
	/**
	 * Set when a plug event starts ReadThread and cleared in its finally block, so repeated plug
	 * broadcasts during a connect start no second thread.
	 */
	private boolean running = false;

	/** 1 显示提示；2 读卡完成，按订单类型跳转 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				tvMessage.setText(msg.obj.toString());
			} else if (msg.what == 2) {
				nextStep();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pos_activity);
		// The order must arrive as "orderInfo"; if it has no card info, one is created and
		// attached so later steps can write into it.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		if (orderInfo.getEmvCardInfo() != null) {
			emvCard = orderInfo.getEmvCardInfo();
		} else {
			emvCard = new EmvCardInfo();
			orderInfo.setEmvCardInfo(emvCard);
		}
		((TextView) findViewById(R.id.pa_tv_title)).setText(orderInfo.getOrderType());
		tvMessage = (TextView) findViewById(R.id.pa_tv_message);
		// The amount, settlement and wave views apply only to top-ups and are hidden for every
		// other order type.
		if (!"账户充值".equals(orderInfo.getOrderType())) {
			findViewById(R.id.pa_view_clear_form).setVisibility(View.GONE);
			findViewById(R.id.pa_view_money).setVisibility(View.GONE);
			findViewById(R.id.wave).setVisibility(View.GONE);
		} else {
			TextView tvClearMethod = (TextView) findViewById(R.id.pa_tv_clear_method);
			tvClearMethod.setText(orderInfo.getClearForm());
			String value = getIntent().getStringExtra("value");
			// A "value" extra of "01" or "02" overrides the settlement text taken from the order;
			// any other value keeps it.
			if ("01".equals(value)) {
				tvClearMethod.setText("隔日到账");
			} else if ("02".equals(value)) {
				tvClearMethod.setText("当日到账");
			}
			((TextView) findViewById(R.id.pa_tv_amount)).setText(orderInfo.getAmountSum());
		}
		findViewById(R.id.pa_tv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvMessage.setText("请插入刷卡器");
		plugReceiver = new PlugReceiver();
		// The headset-plug broadcast is sticky, so registering delivers the current state at once,
		// and a reader that is already inserted starts the read without being replugged.
		registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; the disconnect releases the reader.
		unregisterReceiver(plugReceiver);
		controller.disConnect();
		super.onDestroy();
	}

	private class PlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A state of 1 means plugged in; any other value, including a missing extra, counts as
			// unplugged.
			if (intent.getIntExtra("state", 0) == 1) {
				if (!running) {
					running = true;
					new Thread(new ReadThread()).start();
				}
			} else {
				tvMessage.setText("未检测到设备，请插入设备");
			}
		}
	}

	/**
	 * 连接刷卡器、取 CSN；绑定时到此为止，其余订单等待刷卡或插卡。
	 */
	private class ReadThread implements Runnable {
		@Override
		public void run() {
			try {
				// The driver class name and the audio parameters select the transport; the close
				// listener reports only failed closes, through the activity handler.
				controller.init(Pos06Activity.this, "com.newland.me.ME3xDriver", AUDIO_PARAMS,
						new DeviceEventListener<ConnectionCloseEvent>() {
							@Override
							public void onEvent(ConnectionCloseEvent event, Handler h) {
								if (event.isFailed()) {
									handler.sendMessage(handler.obtainMessage(1, "设备连接异常断开"));
								}
							}

							@Override
							public Handler getUIHandler() {
								return handler;
							}
						});
				handler.sendMessage(handler.obtainMessage(1, "设备连接中..."));
				controller.connect();
				// The CSN, trimmed of surrounding whitespace, becomes the terminal number for both
				// binding and payment.
				emvCard.setTrmmodno(controller.getDeviceInfo().getCSN().trim());
				if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
					Intent intent = new Intent(Pos06Activity.this, BoundMobilePos.class);
					intent.putExtra("TRMMODNO", emvCard.getTrmmodno());
					intent.putExtra("POSTYPE", POSTYPE);
					startActivity(intent);
					// finish is called from this worker thread; the finally block still resets
					// running on this path.
					finish();
					return;
				}
				handler.sendMessage(handler.obtainMessage(1, "请刷卡或插卡"));
				// The amount string must parse as a decimal such as "100.00"; a bad value throws
				// and is reported by the catch below as a connection failure.
				BigDecimal amt = new BigDecimal(orderInfo.getAmountSum());
				// Accepts either a swipe or a chip insertion and waits up to 60 seconds.
				controller.startTransfer(new ModuleType[] { ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD },
						"交易金额为:" + amt + "\n请刷卡或者插入IC卡", amt, 60, TimeUnit.SECONDS, new Pos06TransferListener());
			} catch (Exception e) {
				// A failure in connecting, reading the CSN or starting the transfer all lands here
				// with the same message.
				handler.sendMessage(handler.obtainMessage(1, "设备连接失败，请重新插入刷卡器"));
			} finally {
				running = false;
			}
		}
	}

	private class Pos06TransferListener implements TransferListener {

		@Override
		public void onOpenCardreaderCanceled() {
			handler.sendMessage(handler.obtainMessage(1, "刷卡超时，请重新插入刷卡器"));
		}

		@Override
		public void onSwipMagneticCard(SwipResult swipRslt) {
			// Delegates with no amount and flag 0, so both swipe callbacks fill the card info the
			// same way.
			onSwipMagneticCard(swipRslt, null, 0);
		}

		@Override
		public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt, int swipFlag) {
			emvCard.setMediaType("01");
			emvCard.setTrack("0|24|0|" + ISOUtils.hexString(swipRslt.getSecondTrackData()));
			// Only the first 16 hex characters (8 bytes) of the extra info are kept as the track
			// random.
			emvCard.setEncTrackRandom(ISOUtils.hexString(swipRslt.getExtInfo()).substring(0, 16));
			handler.sendEmptyMessage(2);
		}

		@Override
		public void onFallback(EmvTransInfo transInfo) throws Exception {
			handler.sendMessage(handler.obtainMessage(1, "请刷磁条卡"));
		}

		@Override
		public void onEmvFinished(boolean isSuccess, EmvTransInfo transInfo) throws Exception {
			if (isSuccess) {
				handler.sendEmptyMessage(2);
			} else {
				handler.sendMessage(handler.obtainMessage(1, "交易失败"));
			}
		}

		@Override
		public void onError(EmvTransController transController, Exception e) {
			handler.sendMessage(handler.obtainMessage(1, "交易失败"));
		}

		@Override
		public void onRequestOnline(EmvTransController transController, EmvTransInfo transInfo) throws Exception {
			List<Integer> tags = new ArrayList<Integer>();
			for (int tag : TAGS_55) {
				tags.add(tag);
			}
			// Packs the TAGS_55 tags, in array order, into the field 55 data and stores it
			// hex-encoded in the encBatch field.
			emvCard.setEncBatch(ISOUtils.hexString(transInfo.setExternalInfoPackage(tags).pack()));
			emvCard.setICnumber("00" + transInfo.getCardSequenceNumber());
			emvCard.setMediaType("02");
			// 二磁道等效数据：前 24 字节为加密磁道，后 8 字节为随机数
			String track = ISOUtils.hexString(transInfo.getTrack_2_eqv_data());
			// In hex, 24 bytes are 48 characters and the following 8 bytes are 16 more, hence the
			// ranges 0-48 and 48-64; shorter data throws here.
			emvCard.setTrack("0|24|0|" + track.substring(0, 48));
			emvCard.setEncTrackRandom(track.substring(48, 64));
			SecondIssuanceRequest request = new SecondIssuanceRequest();
			// Answers the online request locally with response code "00" and hands it back to the
			// controller.
			request.setAuthorisationResponseCode("00");
			transController.secondIssuance(request);
		}

		@Override
		public void onRequestPinEntry(EmvTransController transController, EmvTransInfo transInfo) throws Exception {
			// PIN entry, application selection and transfer confirmation are not served here; each
			// of them cancels the EMV flow.
			transController.cancelEmv();
		}

		@Override
		public void onRequestSelectApplication(EmvTransController transController, EmvTransInfo transInfo)
				throws Exception {
			transController.cancelEmv();
		}

		@Override
		public void onRequestTransferConfirm(EmvTransController transController, EmvTransInfo transInfo)
				throws Exception {
			transController.cancelEmv();
		}
	}

	/**
	 * 根据订单类型跳转：充值去签名上传，余额查询去查询，转账汇款和信用卡还款去签名确认。
	 */
	private void nextStep() {
		// Top-ups pass a flat Bundle to UploadSignActivity instead of the order. Empty strings
		// fill the fields this flow does not read, and RATE_TYPE and value are copied straight
		// from this activity's intent.
		if ("账户充值".equals(orderInfo.getOrderType())) {
			Bundle b = new Bundle();
			b.putString("tratyp", POSTYPE);
			b.putString("TXAMT", orderInfo.getAmountSum());
			b.putString("trmmodno", emvCard.getTrmmodno());
			b.putString("PERIOD", "");
			b.putString("PAY_TYPE", emvCard.getMediaType());
			b.putString("ENCBATCH", emvCard.getEncBatch());
			b.putString("PAYPWD", "");
			b.putString("cardNo", "");
			b.putString("randomNum", emvCard.getEncTrackRandom());
			b.putString("encTrackData", emvCard.getTrack());
			b.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
			b.putString("DCdata", "");
			b.putString("ICnumber", emvCard.getICnumber());
			Intent intent = new Intent(this, UploadSignActivity.class);
			intent.putExtra("CardPayData", b);
			intent.putExtra("value", getIntent().getStringExtra("value"));
			startActivity(intent);
			finish();
		} else if ("账户余额查询".equals(orderInfo.getOrderType())) {
			// Tratyp is set only on the paths that forward the order object; the top-up path sends
			// POSTYPE in the Bundle instead.
			emvCard.setTratyp(POSTYPE);
			Intent intent = new Intent(this, BalanceQueryActivity.class);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
			finish();
		} else if ("转账汇款".equals(orderInfo.getOrderType()) || "信用卡还款".equals(orderInfo.getOrderType())) {
			// Transfers and repayments need track data; without it the user is asked to retry and
			// the activity stays open.
			if (emvCard.getTrack() == null || "".equals(emvCard.getTrack())) {
				Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
				return;
			}
			emvCard.setTratyp(POSTYPE);
			Intent intent = new Intent(this, SignUploadActivity.class);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
			finish();
		}
	}
}
