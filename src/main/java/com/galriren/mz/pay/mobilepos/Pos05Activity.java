/*
 * Drives a card reader plugged into the headset jack. A headset-plug broadcast starts either a KSN
 * read, when the order type is the binding one, or an EMV card read on a worker thread, and the
 * reader's callbacks report progress and results. Worker threads and reader callbacks reach the UI
 * only by posting to the updateUI handler: what 1 shows text, 2 opens BoundMobilePos with the KSN,
 * 3 routes the decoded card by order type, and 5 and 6 show and dismiss a progress dialog. Decoded
 * card data is written into the EmvCardInfo held inside the order, which is then passed to the
 * next screen. The reader is created in onCreate, its receiver is registered in onStart and
 * unregistered in onStop, and it is deleted in onDestroy.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.itron.android.ftf.Util;
import com.itron.cswiper4.CSwiper;
import com.itron.cswiper4.CSwiperStateChangedListener;
import com.itron.cswiper4.DecodeResult;
import com.itron.protol.android.TransactionDateTime;
import com.itron.protol.android.TransactionInfo;
import com.itron.protol.android.TransationCurrencyCode;
import com.itron.protol.android.TransationNum;
import com.itron.protol.android.TransationTime;
import com.itron.protol.android.TransationType;

/**
 * 刷卡器设备交互界面（刷卡、插卡及绑定刷卡器）
 */
public class Pos05Activity extends BaseActivity {

	// 通讯线程运行中
	boolean thrun = false;

	// 是否保存记录
	boolean saveRecord = false;

	// 与刷卡器交互进行中的标志
	boolean intest = false;

	// 是否停止线程
	boolean instopthread = false;

	// 获取ksn线程的初始化标志
	boolean inKsntest = false;

	/**
	 * Created on the first what-5 message with that message's text; later what-5 messages show the
	 * same dialog again without changing its text.
	 */
	private ProgressDialog pd;

	private TextView tvMessage;

	private TextView tvBackground;

	/**
	 * Same object as the order's EmvCardInfo, either taken from the order or created and attached
	 * in initData, so writes made here in onDecodeCompleted or by setTratyp go along with
	 * orderInfo when it is put into an Intent.
	 */
	private EmvCardInfo emvCard;

	private OrderBean orderInfo;

	private ServiceReceiver plugReceiver;

	/**
	 * Created in initData and set to null in onDestroy after deleteCSwiper; onStart skips
	 * registration when it is null.
	 */
	public CSwiper cSwiperController;

	private ListenerCSwiper cSwiperListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pos_activity);
		// Plugging and unplugging the headset jack is treated as inserting and removing the
		// reader; this receiver stays registered until onDestroy.
		plugReceiver = new ServiceReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.HEADSET_PLUG");
		registerReceiver(plugReceiver, intentFilter);

		// initData must run before initView, because initView reads orderInfo for the title and
		// for which views to show.
		initData();
		initView();

		findViewById(R.id.pa_tv_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void initData() {
		// Requires an OrderBean under the "orderInfo" extra; without one, the next line throws a
		// NullPointerException.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		if (orderInfo.getEmvCardInfo() != null) {
			emvCard = orderInfo.getEmvCardInfo();
		} else {
			emvCard = new EmvCardInfo();
			orderInfo.setEmvCardInfo(emvCard);
		}

		// The listener is created first because GetInstance receives it; its callbacks post to
		// updateUI rather than touching views.
		cSwiperListener = new ListenerCSwiper();
		// 实例化CSwiper时传入Context和listener
		cSwiperController = CSwiper.GetInstance(this, cSwiperListener);
	}

	private void initView() {
		tvMessage = (TextView) findViewById(R.id.pa_tv_message);
		tvBackground = (TextView) findViewById(R.id.pa_iv);
		TextView tvTitle = (TextView) findViewById(R.id.pa_tv_title);
		tvTitle.setText(orderInfo.getOrderType());
		// Only the recharge order type keeps the clearance, amount and wave views; every other
		// type hides them. For the clearance text, a "value" extra of "01" shows next-day and "02"
		// shows same-day, and any other value leaves the layout's text.
		if (!"账户充值".equals(orderInfo.getOrderType())) {
			findViewById(R.id.pa_view_clear_form).setVisibility(View.GONE);
			findViewById(R.id.pa_view_money).setVisibility(View.GONE);
			findViewById(R.id.wave).setVisibility(View.GONE);
		} else {
			TextView tvClearMethod = (TextView) findViewById(R.id.pa_tv_clear_method);
			String method = getIntent().getStringExtra("value");
			if ("01".equals(method)) {
				tvClearMethod.setText("隔日到账");
			} else if ("02".equals(method)) {
				tvClearMethod.setText("当日到账");
			}

			TextView tvAmount = (TextView) findViewById(R.id.pa_tv_amount);
			tvAmount.setText(orderInfo.getAmountSum());
		}

	}

	private class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The "state" extra is read as 0 for removed and 1 for inserted; any other value, or a
			// missing extra, does nothing.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					tvMessage.setText("未检测到设备，请插入设备");
					tvBackground.setBackgroundResource(R.drawable.unconn);
					// Clearing thrun on removal lets getKsn start a new KSN thread after
					// re-insertion without waiting for an earlier thread to clear it.
					thrun = false;
					intest = false;
				} else if (intent.getIntExtra("state", 0) == 1) {
					tvMessage.setText("设备插入，请勿拔出");
					// The binding order type reads the KSN; every other type starts a card read on
					// a new ICThread.
					if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
						boundMobilePos();
					} else {
						new Thread(new ICThread()).start();
					}
				}
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and handleMessage runs there, which is why threads and callbacks post here.
	 */
	public Handler updateUI = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 更新主UI线程的消息处理
			String strmsg = (String) msg.obj;
			if (msg.what == 1) {
				tvMessage.setText(strmsg);
			} else if (msg.what == 2) {
				// what 2 carries the KSN from GetKsnThread; a null KSN is still sent, because
				// "".equals(null) is false, and it lands in the 异常操作 branch.
				if (strmsg != null && !"".equals(strmsg)) {
					Intent intent = new Intent(Pos05Activity.this,
							BoundMobilePos.class);
					intent.putExtra("TRMMODNO", strmsg);
					intent.putExtra("POSTYPE", "05");
					startActivity(intent);
					finish();
				} else {
					tvMessage.setText("异常操作");
				}

			} else if (msg.what == 3) {
				// what 3 only comes from onDecodeCompleted, whose string begins with a comma and
				// so is never empty; the order type then picks the next step, and an unrecognised
				// type does nothing.
				if (strmsg != null && !"".equals(strmsg)) {
					String IC_number = emvCard.getICnumber();
					while (IC_number.length() < 3) {
						IC_number = "0" + IC_number;
					}
					if ("账户充值".equals(orderInfo.getOrderType())) {
						// 账户充值
						accountRecharge();
					} else if ("账户余额查询".equals(orderInfo.getOrderType())) {
						// 账户余额查询
						accountQuery();
					} else if ("转账汇款".equals(orderInfo.getOrderType())) {
						// 转账汇款
						accountTransfer();
					} else if ("信用卡还款".equals(orderInfo.getOrderType())) {
						// 信用卡还款
						accountCredit();
					}
				}
			} else if (msg.what == 4) {
				// 不做处理
			} else if (msg.what == 5) {
				if (pd != null) {
					pd.show();
				} else {
					pd = new ProgressDialog(Pos05Activity.this);
					pd.setMessage(strmsg);
					pd.show();
				}
			} else if (msg.what == 6) {
				// Dismiss is skipped if no dialog has been created yet.
				if (pd != null) {
					pd.dismiss();
				}
			}

		}

	};

	private void boundMobilePos() {
		// 绑定移动受理设备
		String msg = tvMessage.getText().toString();
		// The text equals "设备拔出" only when onDeviceUnplugged posted it and no later message
		// replaced it, so this checks the last status shown rather than the reader itself.
		if ("设备拔出".equals(msg)) {
			Toast.makeText(this, "请先插入刷卡器", Toast.LENGTH_SHORT).show();
		} else {
			getKsn();
		}
	}

	/**
	 * Recharge passes its data as a Bundle under "CardPayData" rather than as the order, joins the
	 * track and random value with a comma in encTrackData, and forwards the "value" and
	 * "RATE_TYPE" extras. Unlike the query, transfer and credit paths, it also finishes this
	 * screen.
	 */
	private void accountRecharge() {
		Bundle bundle = new Bundle();
		bundle.putString("tratyp", "05");
		bundle.putString("TXAMT", orderInfo.getAmountSum());
		bundle.putString("trmmodno", emvCard.getTrmmodno());
		bundle.putString("PERIOD", emvCard.getPeriod());
		bundle.putString("PAY_TYPE", emvCard.getMediaType());
		bundle.putString("ENCBATCH", emvCard.getEncBatch());
		bundle.putString("PAYPWD", "");
		bundle.putString("cardNo", "");
		bundle.putString("randomNum", emvCard.getEncTrackRandom());
		bundle.putString("encTrackData", emvCard.getTrack() + ","
				+ emvCard.getEncTrackRandom());
		bundle.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
		bundle.putString("DCdata", "");
		bundle.putString("ICnumber", emvCard.getICnumber());
		Intent intent = new Intent(this, UploadSignActivity.class);
		intent.putExtra("CardPayData", bundle);
		intent.putExtra("value", getIntent().getStringExtra("value"));
		startActivity(intent);
		finish();
	}

	private void accountQuery() {
		// 账户余额查询
		Intent intent = new Intent(this, BalanceQueryActivity.class);
		emvCard.setTratyp("05");
		intent.putExtra("orderInfo", orderInfo);
		startActivity(intent);
	}

	private void accountTransfer() {
		// Transfer and credit repayment take the same steps: a non-empty track is required before
		// the signature screen opens with the order, and this screen stays open.
		if (emvCard.getTrack() != null && !"".equals(emvCard.getTrack())) {
			Intent intent = new Intent(this, SignUploadActivity.class);
			emvCard.setTratyp("05");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		} else {
			Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
		}
	}

	private void accountCredit() {
		if (emvCard.getTrack() != null && !"".equals(emvCard.getTrack())) {
			Intent intent = new Intent(this, SignUploadActivity.class);
			emvCard.setTratyp("05");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		} else {
			Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
		}
	}

	private void getKsn() {
		// get KSN
		if (!thrun) {
			inKsntest = true;
			thrun = true;
			GetKsnThread getksnThread = new GetKsnThread();
			getksnThread.start();
		} else {
			Toast.makeText(this, "线程已经启动", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 注册刷卡器的BroadcastReceiver
		if (cSwiperController != null) {
			cSwiperController.registerServiceReceiver();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		cSwiperController.unregisterServiceReceiver();
	}

	@Override
	protected void onDestroy() {
		// The reader is deleted and the field cleared, then the plug receiver registered in
		// onCreate is unregistered.
		if (cSwiperController != null) {
			cSwiperController.deleteCSwiper();
			cSwiperController = null;
		}
		unregisterReceiver(plugReceiver);
		super.onDestroy();
	}

	/**
	 * Each callback turns a reader event into a what-1 status text, except onDecodeCompleted,
	 * which posts what 3.
	 */
	class ListenerCSwiper implements CSwiperStateChangedListener {

		@Override
		public void onCardSwipeDetected() {
			// 用户已刷卡时调用
			updateUI.sendMessage(updateUI.obtainMessage(1, "用户已刷卡"));

		}

		@Override
		public void onInterrupted() {
			// 操作中断时调用
			updateUI.sendMessage(updateUI.obtainMessage(1, "操作中断"));

		}

		@Override
		public void onNoDeviceDetected() {
			// 未检测到刷卡器设备时调用
			updateUI.sendMessage(updateUI.obtainMessage(1, "未检测到刷卡设备"));

		}

		@Override
		public void onTimeout() {
			// 打开刷卡器超时，刷卡器超时时调用
			updateUI.sendMessage(updateUI.obtainMessage(1, "通讯超时，刷卡超时"));
		}

		@Override
		public void onDecodingStart() {
			// 开始解码或处理数据时调用
			updateUI.sendMessage(updateUI.obtainMessage(1, "请稍后"));
		}

		@Override
		public void onWaitingForCardSwipe() {
			// 打开刷卡器，等待用户刷卡时调用
			updateUI.sendMessage(updateUI.obtainMessage(1, "请刷卡或者插卡"));
		}

		@Override
		public void onWaitingForDevice() {
			// 当设备准备好，可以进行刷卡时调用
			updateUI.sendMessage(updateUI.obtainMessage(1, "请刷卡或插卡"));
		}

		@Override
		public void onDevicePlugged() {
			// 设备插入时调用
			updateUI.sendMessage(updateUI.obtainMessage(1, "设备插入"));
		}

		@Override
		public void onDeviceUnplugged() {
			// 设备拔出时调用
			updateUI.sendMessage(updateUI.obtainMessage(1, "设备拔出"));
		}

		@Override
		public void onDecodeCompleted(String formatID, String ksn,
				String encTracks, int track1Length, int track2Length,
				int track3Length, String randomNumber, String maskedPAN,
				String pan, String expiryDate, String cardHolderName,
				String mac, int cardType, byte[] cardSeriNo, byte[] ic55Data) {
			// 刷卡解码成功时调用，保存卡片信息后按订单类型继续处理
			String seru = "";
			String tag = "";
			// A null serial or null IC data leaves its hex string empty, so ICnumber becomes "0"
			// and EncBatch becomes an empty string.
			if (cardSeriNo != null) {
				seru = Util.BinToHex(cardSeriNo, 0, cardSeriNo.length);
			}
			// Present IC 55 data sets media type "02" and its hex becomes EncBatch; absent data
			// sets "01".
			if (ic55Data != null) {
				tag = Util.BinToHex(ic55Data, 0, ic55Data.length);
				emvCard.setMediaType("02");
				Log.i("PayByAiShua", "ic55Data length: " + ic55Data.length);
			} else {
				emvCard.setMediaType("01");
			}
			// The values stored here are what accountRecharge copies into its Bundle and what the
			// transfer and credit checks read as the track.
			emvCard.setTrmmodno(ksn);
			emvCard.setTrack("0|24|0|" + encTracks);
			emvCard.setEncTrackRandom(randomNumber + "FF313233");
			emvCard.setPeriod(expiryDate);
			emvCard.setEncBatch(tag);
			emvCard.setICnumber("0" + seru);

			// The built string starts with a comma, so it always passes the handler's what-3
			// emptiness check; the handler reads nothing else from it.
			StringBuffer strb = new StringBuffer();
			strb.append("," + randomNumber + "FF313233");
			strb.append("," + expiryDate);
			strb.append("," + tag);
			updateUI.sendMessage(updateUI.obtainMessage(3, strb.toString()));
		}

		@Override
		public void onError(int errcode, String message) {
			// 在刷卡过程中发生错误时调用

			updateUI.sendMessage(updateUI.obtainMessage(1, message));

		}

		/**
		 * For every result except a swipe failure the reader is stopped; a swipe failure leaves it
		 * running and asks for a new swipe. Results other than the four checked here stop the
		 * reader without showing any text.
		 */
		@Override
		public void onDecodeError(DecodeResult decodeResult) {
			// 刷卡过程中发生错误时调用
			if (decodeResult != DecodeResult.DECODE_SWIPE_FAIL)
				cSwiperController.stopCSwiper();

			if (decodeResult == DecodeResult.DECODE_SWIPE_FAIL) {
				// 刷卡失败
				updateUI.sendMessage(updateUI.obtainMessage(1, "请重新刷卡"));

			}
			if (decodeResult == DecodeResult.DECODE_CRC_ERROR) {
				// 磁道校验和错误
				updateUI.sendMessage(updateUI.obtainMessage(1, "校验和错误"));
			}
			if (decodeResult == DecodeResult.DECODE_UNKNOWN_ERROR) {
				// 未知错误
				updateUI.sendMessage(updateUI.obtainMessage(1, "未知错误"));
			}
			if (decodeResult == DecodeResult.DECODE_COMM_ERROR) {
				// 通讯错误
				updateUI.sendMessage(updateUI.obtainMessage(1, "通讯错误"));
			}

		}

		@Override
		public void onICResponse(int result, byte[] resuiltScript, byte[] data) {
			// 插卡刷卡时回调，显示结果、脚本和数据
			String strD = "";
			String strR = "";
			// A null script or null data shows as empty hex in the posted text.
			if (resuiltScript != null) {
				strR = Util.BinToHex(resuiltScript, 0, resuiltScript.length);
			}
			if (data != null) {
				strD = Util.BinToHex(data, 0, data.length);
			}
			updateUI.sendMessage(updateUI.obtainMessage(1, "result:" + result
					+ "\n" + "resuiltScript:" + strR + "\n" + "data:" + strD));
		}

		@Override
		public void EmvOperationWaitiing() {
			updateUI.sendMessage(updateUI.obtainMessage(1, "IC卡插入，请勿拔出"));
		}
	}

	/**
	 * Acts only when thrun is clear. intest is true only for the duration of the startCSwiper
	 * call, an IllegalStateException becomes a status text, and thrun is cleared on exit whether
	 * or not the call ran.
	 */
	class StartCSwiperThread extends Thread {
		@Override
		public void run() {
			if (!thrun) {
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				intest = true;
				try {
					cSwiperController.startCSwiper(1, ("123").getBytes(),
							null, 30);
					intest = false;
				} catch (IllegalStateException e) {
					updateUI.sendMessage(updateUI.obtainMessage(1, "请在IDLE状态操作此命令"));
					intest = false;
				}
			}
			thrun = false;
		}
	}

	private class ICThread implements Runnable {

		@Override
		public void run() {
			// The transaction info uses fixed date, time, currency, number and type values rather
			// than the current clock.
			TransactionInfo info = new TransactionInfo();
			TransactionDateTime dateTime = new TransactionDateTime();
			dateTime.setDateTime("140930");// YYMMDD
			TransationTime time = new TransationTime();
			time.setTime("105130");// hhmmss
			TransationCurrencyCode currencyCode = new TransationCurrencyCode();
			currencyCode.setCode("0156");
			TransationNum num = new TransationNum();
			num.setNum("00000001");
			TransationType type = new TransationType();
			type.setType("00");
			info.setDateTime(dateTime);
			info.setCurrencyCode(currencyCode);
			info.setNum(num);
			info.setTime(time);
			info.setType(type);
			// 刷卡控制标志位
			int flag0 = 0;
			// The control bits are written as a binary string and converted by Util.binaryStr2Byte
			// into the first byte of the four-byte control array; flag1 is the second byte.
			String bs0 = "10100101";
			int flag1 = 2;
			flag0 = Util.binaryStr2Byte(bs0);
			// thrun is set only by getKsn, so this check skips the card read while a KSN read is
			// under way; this thread never sets thrun itself.
			if (!thrun) {
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				cSwiperController.statEmvSwiper((byte) 0, new byte[] {
						(byte) flag0, (byte) flag1, (byte) 0, (byte) 0 },
						("123").getBytes(), "100", null, 50, info);
				thrun = false;
			}
		}
	}

	class GetKsnThread extends Thread {

		@Override
		public void run() {
			// Proceeds only while thrun is still set, so a removal between getKsn and this check,
			// which clears thrun, cancels the read.
			if (thrun) {
				intest = true;
				String ksn = cSwiperController.getKSN();
				intest = false;
				// An empty KSN posts nothing and leaves the last status text; a null KSN is posted
				// and shown as 异常操作 by the handler.
				if (!"".equals(ksn)) {
					updateUI.sendMessage(updateUI.obtainMessage(2, ksn));
				}
			}
			if (instopthread) {
			}
			thrun = false;
		}
	}
}
