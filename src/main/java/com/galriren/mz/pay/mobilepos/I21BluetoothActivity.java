/*
 * Lets the user connect a Bluetooth card reader and then starts a reader command chosen by the
 * order type passed in the intent. Pressing the button starts a device search. If a reader address
 * is saved in the "config" preferences it connects at once; otherwise it opens a picker dialog
 * filled by discovery callbacks. A successful connection saves the reader and starts a one-pass
 * worker thread. The reader's callbacks fill the shared map and post numbered messages to the
 * updateUI handler, which updates the hint text or opens the next activity with the parsed card or
 * KSN data.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.galriren.mz.pay.bank.UploadSignActivity;
import com.galriren.mz.pay.beans.OrderBean;
import com.itron.android.bluetooth.DeviceInfo;
import com.itron.android.bluetooth.DeviceSearchListener;
import com.itron.protol.android.CommunicationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class I21BluetoothActivity extends BaseActivity implements View.OnClickListener, DeviceSearchListener {
	Button btnSearch;
	TextView tvHintMessage;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	/**
	 * Reader wrapper; onDestroy sets it to null, so the worker threads copy it into a local and
	 * check that copy before each call.
	 */
	private BLEF2FCmdTest commandtest;
	/**
	 * Saved reader address; an empty value makes the button open the picker dialog instead of
	 * connecting directly.
	 */
	private String address;
	private String bluetoothName;
	private TextView tvLockBluetooth;
	private OrderBean orderInfo;
	/**
	 * time counts passes of a worker loop and testtime bounds it; each worker sets testtime to 1,
	 * and the back key sets it to 0 to end the loop early.
	 */
	int time;
	int testtime;
	/**
	 * True while a recharge or bind worker runs, so a second start only posts a hint instead of
	 * another thread.
	 */
	private boolean thrun = false;
	boolean intest = false;
	/**
	 * Filled by onShowMessage on the reader's callback side and read by the handler for message
	 * codes 2 and 3.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	private TextView tvConnectBluetooth;

	/**
	 * Kept index-aligned with the adapter rows, so a tapped row position picks the matching
	 * DeviceInfo.
	 */
	private List<DeviceInfo> listDeviceInfo = new ArrayList<DeviceInfo>();
	ITCommunicationCallBack cccallback = new ITCommunicationCallBack();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_without_btn);
		// Each callback method posts a message to updateUI, so reader events reach the UI through
		// the handler.
		ITCommunicationCallBack listener = new ITCommunicationCallBack();
		commandtest = new BLEF2FCmdTest(this, listener, true);
		tvHintMessage = (TextView) findViewById(R.id.pbbt_tv_msg);
		btnSearch = (Button) findViewById(R.id.btn_connect_bluetooth);
		btnSearch.setOnClickListener(this);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.blue_tooth_item_adapter);
		// The order type titles the screen and later decides which command runs after a successful
		// connection.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		((TextView) findViewById(R.id.title)).setText(orderInfo.getOrderType());
		tvLockBluetooth = (TextView) findViewById(R.id.bluetooth_name);
		tvConnectBluetooth = (TextView) findViewById(R.id.bluetooth_name_now);
		SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		address = sp.getString("BluetoothAddress", "");
		bluetoothName = sp.getString("BluetoothName", "");
		tvLockBluetooth.setText(bluetoothName);
	}

	/**
	 * The adapter is shared with discoverOneDevice, so rows appear while the search runs; the
	 * dialog is not cancelable, so it closes only through a row tap or the cancel button.
	 */
	private void showDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.bbpos_blue_tooth_dialog);
		dialog.setTitle("蓝牙装置");
		ListView lv2 = (ListView) dialog.findViewById(R.id.bbtd_lv2);
		lv2.setAdapter(mNewDevicesArrayAdapter);
		lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both lists are appended together in discoverOneDevice, so position indexes the
				// same device in each.
				DeviceInfo bluetooth = listDeviceInfo.get(position);
				connectBluetooth(bluetooth.name, bluetooth.identifier);
				dialog.cancel();
			}
		});

		dialog.findViewById(R.id.bbtd_btn_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commandtest.stopSearchDevices();
				dialog.cancel();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Runs openDevice on a new thread to keep it off the UI thread; 0 means connected and posts
	 * code 4, and any other value posts code 5 with that value appended.
	 */
	private void connectBluetooth(String name, String address) {
		new Thread() {

			@Override
			public void run() {
				int i = commandtest.openDevice(address);
				if (updateUI != null) {
					if (i == 0) {
						// 连接成功
						SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						// Saving the reader lets the next button press connect directly without
						// showing the dialog.
						editor.putString("BluetoothAddress", address);
						editor.putString("BluetoothName", name);
						editor.commit();
						updateUI.sendMessage(updateUI.obtainMessage(4, "设备连接成功"));
						// Only two order types start a worker; the third type and any other value
						// leave the reader idle after connecting.
						if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
							boundMPos();
							Log.i("I21BluetoothActivity", "绑定刷卡器");
						} else if ("账户充值".equals(orderInfo.getOrderType())) {
							recharge();
							Log.i("I21BluetoothActivity", "账户充值");
						} else if ("账户余额查询".equals(orderInfo.getOrderType())) {

						}
					} else {
						updateUI.sendMessage(updateUI.obtainMessage(5, "设备连接失败" + i));
						// Only -1 forgets the saved reader, so the next press shows the dialog;
						// other failure codes keep it.
						if (i == -1) {// 清除已保存的蓝牙设备
							SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("BluetoothAddress", "");
							editor.putString("BluetoothName", "");
							editor.commit();
							// The qualified name is needed because the parameter shadows the
							// field.
							I21BluetoothActivity.this.address = "";
						}
					}

				}

			}
		}.start();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// The search starts in both branches, so with a saved address the connection runs while
		// discovery continues.
		case R.id.btn_connect_bluetooth:// 搜索设备并连接
			Toast.makeText(this, "正在搜索设备", Toast.LENGTH_SHORT).show();
			mNewDevicesArrayAdapter.clear();
			listDeviceInfo.clear();
			commandtest.searchDevices(this);
			// Stays disabled until discoverComplete re-enables it.
			btnSearch.setEnabled(false);
			btnSearch.setBackgroundResource(R.drawable.bg_rect_corner_gray);
			if (address == null || "".equals(address)) {
				showDialog();
			} else {
				connectBluetooth(bluetoothName, address);
			}

			break;
		}
	}

	/**
	 * Code 1 only sets the hint text; codes 2 and 3 come from onShowMessage and move on to another
	 * activity.
	 */
	class ITCommunicationCallBack implements CommunicationListener {

		@Override
		public void onTimeout() {
			updateUI.sendMessage(updateUI.obtainMessage(1, "onTimeout"));
		}

		@Override
		public void onError(int code, String msg) {
			updateUI.sendMessage(updateUI.obtainMessage(1, "onError code:" + code + "msg:" + msg));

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
			// No comma means plain hint text. Two parts take the second as the KSN and post code
			// 2. Three or more parts fill the card fields and post code 3: "A,B,C" gives ksn A,
			// randomNumber B, encTracks C, with empty ic55DataStr and ICNUMBER.
			if (msg.contains(",")) {
				String[] args = msg.split(",");
				if (args.length == 2) {
					map.put("ksn", args[1]);
					updateUI.sendMessage(updateUI.obtainMessage(2, ""));
				} else if (args.length > 2) {
					map.put("ksn", args[0]);
					map.put("randomNumber", args[1]);
					map.put("encTracks", args[2]);
					if (args.length > 3) {
						map.put("ic55DataStr", args[3]);
						map.put("ICNUMBER", args.length > 4 ? args[4] : "");
					} else {
						map.put("ic55DataStr", "");
						map.put("ICNUMBER", "");
					}
					updateUI.sendMessage(updateUI.obtainMessage(3, ""));
				}
			} else
				updateUI.sendMessage(updateUI.obtainMessage(1, msg));
		}

		@Override
		public void onICWaitingOper() {
			updateUI.sendMessage(updateUI.obtainMessage(1, "检测到IC卡,请勿拔卡"));
		}
	}

	/**
	 * Messages 1 and 5 show text; 4 also shows the connected reader's name; 2 and 3 start the next
	 * activity and finish this one.
	 */
	public Handler updateUI = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				tvHintMessage.setText(msg.obj + "");
			} else if (msg.what == 2) {
				Intent intent = new Intent(I21BluetoothActivity.this, BoundMobilePos.class);
				intent.putExtra("TRMMODNO", map.get("ksn"));
				intent.putExtra("POSTYPE", "X05");
				startActivity(intent);
				finish();
			} else if (msg.what == 3) {
				String trmmodno = map.get("ksn");
				String encTracks = map.get("encTracks");
				String random = map.get("randomNumber");
				String period = map.get("expiryDate");
				String ic55DataStr = map.get("ic55DataStr");
				String icNumber = map.get("ICNUMBER");
				// Left-pads to three digits, so "5" becomes "005" and "" becomes "000".
				while (icNumber.length() < 3) {
					icNumber = "0" + icNumber;
				}
				Bundle b = new Bundle();
				b.putString("tratyp", getIntent().getStringExtra("tratyp"));
				b.putString("TXAMT", getIntent().getStringExtra("TXAMT"));
				b.putString("trmmodno", trmmodno);// 刷卡器号
				b.putString("PERIOD", period);
				// With the "A,B,C" example above, ic55DataStr is empty, so PAY_TYPE is 01.
				if (ic55DataStr == null || "".equals(ic55DataStr)) {
					b.putString("PAY_TYPE", "01");// 01磁条，02IC
				} else {
					b.putString("PAY_TYPE", "02");
				}
				b.putString("ENCBATCH", ic55DataStr);
				b.putString("PAYPWD", "");
				b.putString("cardNo", "");
				b.putString("randomNum", random);
				b.putString("encTrackData", encTracks);
				b.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
				b.putString("DCdata", "");
				b.putString("ICnumber", icNumber);

				Intent intent3 = new Intent(I21BluetoothActivity.this, UploadSignActivity.class);
				intent3.putExtra("CardPayData", b);
				intent3.putExtra("value", getIntent().getStringExtra("value"));
				startActivity(intent3);
				finish();
			} else if (msg.what == 4) {
				tvHintMessage.setText(msg.obj + "");
				tvConnectBluetooth.setText(bluetoothName);
				tvHintMessage.setBackground(getResources().getDrawable(R.drawable.blue_tooth_conntected));
			} else if (msg.what == 5) {
				tvHintMessage.setText(msg.obj + "");
				tvHintMessage.setBackground(getResources().getDrawable(R.drawable.blue_tooth_connect_f));
			}
		}
	};

	/**
	 * A reader already listed under the same "name\nidentifier" label is ignored, which keeps both
	 * lists the same length.
	 */
	public void discoverOneDevice(DeviceInfo devInfo) {
		if (mNewDevicesArrayAdapter.getPosition(devInfo.name + "\n" + devInfo.identifier) == -1) {

			mNewDevicesArrayAdapter.add(devInfo.name + "\n" + devInfo.identifier);
			listDeviceInfo.add(devInfo);
		}
	}

	/**
	 * Undoes the disabling done when the search started.
	 */
	public void discoverComplete() {
		tvHintMessage.setText("搜索结束");
		btnSearch.setEnabled(true);
		btnSearch.setBackgroundResource(R.drawable.new_btn_next_bg);

	}

	public void disConnected() {
	}

	/**
	 * Starts one worker pass that waits 500 ms, clears the hint and sends the swipe command with
	 * argument "1"; results arrive through ITCommunicationCallBack.
	 */
	private void recharge() {// 充值
		if (!thrun) {
			thrun = true;
			testtime = 1;
			new Thread() {
				public void run() {
					time = 0;
					while (time < testtime) {
						// If the back key cleared thrun during the wait, the pass skips the reader
						// call but the loop still counts it.
						if (thrun) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							updateUI.sendMessage(updateUI.obtainMessage(1, ""));
							intest = true;
							BLEF2FCmdTest reader = commandtest;
							if (reader != null) {
								reader.statEmvSwiperI21("1");// 充值输入1
							}
							intest = false;
						}
						time++;
					}
					thrun = false;
				}

			}.start();
		} else
			updateUI.sendMessage(updateUI.obtainMessage(1, "线程已经启动"));
	}

	/**
	 * Same one-pass worker as recharge, but it asks the reader for its KSN instead of starting a
	 * swipe.
	 */
	private void boundMPos() {
		if (!thrun) {
			thrun = true;
			testtime = 1;
			new Thread() {
				public void run() {
					time = 0;
					while (time < testtime) {
						if (thrun) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							updateUI.sendMessage(updateUI.obtainMessage(1, ""));
							intest = true;
							BLEF2FCmdTest reader = commandtest;
							if (reader != null) {
								reader.getKsnI21();// 绑定刷卡器
							}
							intest = false;
						}
						time++;
					}
					thrun = false;
				}

			}.start();

		} else
			updateUI.sendMessage(updateUI.obtainMessage(1, "线程已经启动"));
	}

	@Override
	protected void onStop() {
		// Releases the reader whenever the activity leaves the screen, not only when it is
		// destroyed.
		if (commandtest != null) {
			commandtest.release();
		}
		Log.i("I21BluetoothActivity", "onstop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("I21Blue", "onDestroy");
		// Stops the swipe and the search and closes the device before nulling the field.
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
			// Clearing thrun and testtime lets a pending worker skip its reader call and exit;
			// returning super keeps the normal back behaviour.
			if (commandtest != null) {
				thrun = false;
			}
			intest = false;
			testtime = 0;
			break;
		default:
			break;
		}
		return super.onKeyDown(keycode, event);
	}
}
