/*
 * Lets the user search for Bluetooth card readers, connect to one, and then either read its
 * terminal number to bind it or read a swiped or inserted card, before handing the result to the
 * next screen. Device search results fill the list through the DeviceSearchListener callbacks.
 * Tapping a row opens the device on a worker thread. Reader events arrive in
 * ITCommunicationCallBack, which fills the shared emvCard and posts to the updateUI handler. The
 * handler runs on the main thread, updates the hint text and starts the follow-up activity chosen
 * by the order type.
 */
package com.galriren.mz.pay.mobilepos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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
import com.galriren.mz.pay.beans.EmvCardInfo;
import com.galriren.mz.pay.beans.OrderBean;
import com.itron.android.bluetooth.DeviceInfo;
import com.itron.android.bluetooth.DeviceSearchListener;
import com.itron.protol.android.CommunicationListener;

/**
 * Blue Tooth activity
 */
public class PosX05Activity extends BaseActivity implements View.OnClickListener,
		DeviceSearchListener {

	Button btnSearch;
	ListView lvDevices;
	TextView tvHintMessage;

	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	private BLEF2FCmdTest commandtest;
	private boolean thrun = false;
	boolean intest = false;
	int testtime;
	int time;

	private OrderBean orderInfo;
	private EmvCardInfo emvCard;

	ITCommunicationCallBack cccallback = new ITCommunicationCallBack();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.blue_tooth);

		ITCommunicationCallBack listener = new ITCommunicationCallBack();

		// Reader events reach this activity only through this listener, which forwards everything
		// as messages to updateUI.
		commandtest = new BLEF2FCmdTest(this, listener,true);
		// 蓝牙连接

		tvHintMessage = (TextView) findViewById(R.id.hint_message);
		btnSearch = (Button) findViewById(R.id.search_device);
		lvDevices = (ListView) findViewById(R.id.device_lv);
		btnSearch.setOnClickListener(this);
		findViewById(R.id.stop_search).setOnClickListener(this);

		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.blue_tooth_item_adapter);
		lvDevices.setAdapter(mNewDevicesArrayAdapter);
		lvDevices.setOnItemClickListener(mDeviceClickListener);

		// The caller must supply an OrderBean under "orderInfo". A missing extra makes the next
		// line throw.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		// emvCard is the same object held by orderInfo, so card data written by the callback
		// travels with orderInfo when it is passed to the next activity.
		if (orderInfo.getEmvCardInfo() != null) {
			emvCard = orderInfo.getEmvCardInfo();
		} else {
			emvCard = new EmvCardInfo();
			orderInfo.setEmvCardInfo(emvCard);
		}

		((TextView) findViewById(R.id.blue_tooth_title)).setText(orderInfo
				.getOrderType());
	}

	/**
	 * 账户充值
	 */
	private void accountRecharge() {

		// Builds the payment bundle sent as "CardPayData". Password, card number and DCdata are
		// sent empty. RATE_TYPE and value are copied unchanged from the intent that started this
		// activity.
		Bundle bundle = new Bundle();
		bundle.putString("tratyp", "X05");
		bundle.putString("TXAMT", orderInfo.getAmountSum());

		bundle.putString("trmmodno", emvCard.getTrmmodno());
		bundle.putString("PERIOD", emvCard.getPeriod());
		bundle.putString("PAY_TYPE", emvCard.getMediaType());
		bundle.putString("ENCBATCH", emvCard.getEncBatch());
		bundle.putString("PAYPWD", "");
		bundle.putString("cardNo", "");
		bundle.putString("randomNum", emvCard.getEncTrackRandom());
		// encTrackData joins the track read and the track random with a comma.
		bundle.putString("encTrackData",
				emvCard.getTrack() + "," + emvCard.getEncTrackRandom());
		bundle.putString("RATE_TYPE",
				getIntent().getStringExtra("RATE_TYPE"));
		bundle.putString("DCdata", "");
		bundle.putString("ICnumber", emvCard.getICnumber());

		Intent intent = new Intent(this, UploadSignActivity.class);
		intent.putExtra("CardPayData", bundle);
		intent.putExtra("value", getIntent().getStringExtra("value"));
		startActivity(intent);
		finish();
	}

	private void accountQuery() {

		Intent intent = new Intent(this, BalanceQueryActivity.class);
		emvCard.setTratyp("X05");
		intent.putExtra("orderInfo", orderInfo);
		startActivity(intent);
		finish();

	}

	private void accountTransfer() {

		// A transfer needs track data. With none, the user sees a toast and stays here to try
		// again.
		if (emvCard.getTrack() == null || "".equals(emvCard.getTrack())) {
			Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
			return;
		}

		emvCard.setTratyp("X05");
		Intent intent = new Intent(this, SignUploadActivity.class);
		intent.putExtra("orderInfo", orderInfo);
		startActivity(intent);
		finish();
	}

	private void accountCredit() {

		if (emvCard.getTrack() == null || "".equals(emvCard.getTrack())) {
			Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
			return;
		}

		emvCard.setTratyp("X05");
		Intent intent = new Intent(this, SignUploadActivity.class);
		intent.putExtra("orderInfo", orderInfo);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.search_device) { // 点击搜索设备

			Toast.makeText(this, "正在搜索设备", Toast.LENGTH_SHORT).show();
			// The old results are cleared before searching, so every row comes from this search.
			// The button stays disabled until discoverComplete or the stop button turns it back
			// on.
			mNewDevicesArrayAdapter.clear();
			commandtest.searchDevices(this);

			btnSearch.setEnabled(false);
			btnSearch.setBackgroundResource(R.drawable.bg_rect_corner_gray);

		} else if (id == R.id.stop_search) {

			commandtest.stopSearchDevices();
			Toast.makeText(this, "停止搜索", Toast.LENGTH_SHORT).show();
			btnSearch.setEnabled(true);
			btnSearch.setBackgroundResource(R.drawable.new_btn_next_bg);
		}
	}

	@Override
	public void disConnected() {

	}

	@Override
	public void discoverComplete() {
		tvHintMessage.setText("搜索结束");
		btnSearch.setEnabled(true);
		btnSearch.setBackgroundResource(R.drawable.new_btn_next_bg);
	}

	@Override
	public void discoverOneDevice(DeviceInfo devInfo) {

		// 添加到列表前过滤重复的项
		if (mNewDevicesArrayAdapter.getPosition(devInfo.name + "\n"
				+ devInfo.identifier) == -1) {
			// 添加的项并不存在
			mNewDevicesArrayAdapter.add(devInfo.name + "\n" + devInfo.identifier);

		}

	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there. This lets the
	 * worker threads and reader callbacks change views safely. what 1 sets the hint, 2 starts
	 * binding, and 3 dispatches on the order type.
	 */
	public android.os.Handler updateUI = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			if (msg.what == 1) {
				tvHintMessage.setText(msg.obj + "");
			} else if (msg.what == 2) {// 绑定刷卡器
				Intent intent = new Intent(PosX05Activity.this,BoundMobilePos.class);
				intent.putExtra("TRMMODNO", emvCard.getTrmmodno());
				intent.putExtra("POSTYPE", "X05");
				startActivity(intent);
				finish();
			} else if (msg.what == 3) {
				// The order type string picks the screen that receives the card data. An unmatched
				// type does nothing.
				if ("账户充值".equals(orderInfo.getOrderType()) ) {
					accountRecharge();
				} else if ("账户余额查询".equals(orderInfo.getOrderType())) {
					accountQuery();
				} else if ("转账汇款".equals(orderInfo.getOrderType())) {
					accountTransfer();
				} else if ("信用卡还款".equals(orderInfo.getOrderType())) {
					accountCredit();
				}
			} else if (msg.what == 4) {
			} else if (msg.what == 5) {
			}
		}
	};

	class ITCommunicationCallBack implements CommunicationListener {

		@Override
		public void onTimeout() {
			updateUI.sendMessage(updateUI.obtainMessage(1, "onTimeout"));
		}

		@Override
		public void onError(int code, String msg) {
			updateUI.sendMessage(updateUI.obtainMessage(1, "onError code:"
					+ code + "msg:" + msg));
		}

		@Override
		public void onWaitingcard() {
			updateUI.sendMessage(updateUI.obtainMessage(1, "请刷卡或者插卡"));
		}

		@Override
		public void onWaitingPin() {
			updateUI.sendMessage(updateUI.obtainMessage(1, "请输入密码"));
		}

		@Override
		public void onWaitingOper() {
			updateUI.sendMessage(updateUI.obtainMessage(1, "请刷卡"));
		}

		@Override
		public void onShowMessage(String msg) {

			// Messages without a comma are plain status text shown as the hint. Comma-separated
			// messages carry reader data, and the number of fields decides how they are used.
			if (msg.contains(",")) {
				String[] args = msg.split(",");

				// Two fields are the terminal-number reply used for binding. For example, "x,T01"
				// stores T01 and posts what 2.
				if (args.length == 2) {
					emvCard.setTrmmodno(args[1]);
					updateUI.sendMessage(updateUI.obtainMessage(2, ""));
				} else if (args.length > 2) {
					emvCard.setTrmmodno(args[0]);
					emvCard.setEncTrackRandom(args[1]);
					emvCard.setTrack(args[2]);
					emvCard.setMediaType("01");

					if (args.length > 3) {
						emvCard.setEncBatch(args[3]);
						emvCard.setICnumber(args.length > 4 ? args[4] : "");
						// Any IC number that is not 3 characters long gets a single leading zero.
						// "12" becomes "012", and an empty value becomes "0".
						if(emvCard.getICnumber().length()!=3){
							emvCard.setICnumber("0"+emvCard.getICnumber());
						}
						emvCard.setMediaType("02");
					}

					updateUI.sendMessage(updateUI.obtainMessage(3, ""));
				}
			} else {
				updateUI.sendMessage(updateUI.obtainMessage(1, msg));
			}

		}

		@Override
		public void onICWaitingOper() {
			updateUI.sendMessage(updateUI.obtainMessage(1, "IC卡以插入,请勿拔卡"));
		}

	};

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {

			String info = ((TextView) v).getText().toString();

			// The address is the last 17 characters of the row text, that is, the end of the
			// identifier added in discoverOneDevice.
			final String address = info.substring(info.length() - 17);

			updateUI.sendMessage(updateUI.obtainMessage(0, ""));

			// openDevice runs off the main thread, so the connection attempt does not block the
			// UI. Results return through updateUI.
			Thread contd = new Thread() {
				@Override
				public void run() {
					Log.i("address", address);

					int res = commandtest.openDevice(address);// 连接刷卡器
					Log.i("I21150", address);
					Log.i("i150", res + ":");
					if (updateUI != null) {
						Log.i("i250", "updateui is not null");
						if (res == 0) {// 连接刷卡器结果,0=成功，
							updateUI.sendMessage(updateUI.obtainMessage(0,
									"设备连接成功"));
							// Once connected, a bind order reads the terminal number. Recharge and
							// balance orders start a card read. Other order types only connect.
							if ("绑定刷卡器".equals(orderInfo.getOrderType())) {// 启动绑定
								boundMPos();
								Log.i("I21BluetoothActivity", "绑定刷卡器");

							} else if ("账户充值"
									.equals(orderInfo.getOrderType())) {
								recharge();// 启动刷卡
								Log.i("I21BluetoothActivity", "账户充值");
							} else if ("账户余额查询".equals(orderInfo
									.getOrderType())) {
								recharge();
							}

						} else {
							updateUI.sendMessage(updateUI.obtainMessage(1,
									"设备连接失败" + res));
						}
					}
				};
			};
			contd.start();

		}
	};

	private void recharge() {

		// thrun allows one reader thread at a time. A second request while it runs only shows a
		// hint.
		if (!thrun) {
			thrun = true;

			testtime = 1;
			// The loop runs testtime passes, which is one as set above. Each pass waits 500 ms,
			// clears the hint and runs one card read. Pressing Back sets thrun to false and
			// testtime to 0, so no further pass starts.
			Thread th = new Thread() {

				@Override
				public void run() {
					for (time = 0; time < testtime; time++) {
						if (thrun) {
							try {
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							updateUI.sendMessage(updateUI.obtainMessage(1, ""));
							intest = true;
							// Copied to a local first, so a null set by onDestroy between the
							// check and the call cannot reach the call.
							BLEF2FCmdTest reader = commandtest;
							if (reader != null) {
								reader.statEmvSwiperI21("1");
							}
							intest = false;
						}
					}
					// Clearing the flag lets a later connection start a new read thread.
					thrun = false;

				}

			};
			th.start();
		} else {
			updateUI.sendMessage(updateUI.obtainMessage(1, "线程已经启动"));
		}
	}

	private void boundMPos() {

		// Same single-thread guard and one-pass loop as recharge, but it asks the reader for its
		// terminal number. That number comes back through onShowMessage as two fields.
		if (!thrun) {
			thrun = true;

			testtime = 1;
			Thread th = new Thread() {

				@Override
				public void run() {
					for (time = 0; time < testtime; time++) {
						if (thrun) {
							try {
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							updateUI.sendMessage(updateUI.obtainMessage(1, ""));
							intest = true;
							BLEF2FCmdTest reader = commandtest;
							if (reader != null) {
								reader.getKsnI21();
							}
							intest = false;
						}
					}
					thrun = false;

				}

			};
			th.start();
		} else {
			updateUI.sendMessage(updateUI.obtainMessage(1, "线程已经启动"));
		}
	}

	@Override
	protected void onStop() {
		// Releases the reader whenever the activity leaves the screen, including when finish()
		// moves on to the next activity.
		if (commandtest != null)
			commandtest.release();
		Log.i("I21BluetoothActivity", "onstop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("I21Blue", "onDestroy");
		// Stops any card read and device search, closes the connection, then nulls the field. Code
		// that checks for null afterwards, such as the read threads and onStop, then skips the
		// reader.
		if (commandtest != null) {
			commandtest.stopCSwiper();
			commandtest.stopSearchDevices();
			commandtest.closeDevice();
			commandtest = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:

			// Back stops a running read loop but still lets the default Back handling close the
			// activity.
			if (commandtest != null) {
				thrun = false;
			}
			intest = false;
			testtime = 0;
			break;
		}
		return super.onKeyDown(keycode, event);
	}

}
