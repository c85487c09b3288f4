/*
 * Drives a BLE controller from a tappable menu for manual testing: each list position maps to one
 * controller call, and the enable, connect and disconnect calls run on new threads. Every result
 * goes through log, which writes the system log, optionally a log file, and posts a message to a
 * handler bound to the main looper, so the text view is only touched on the UI thread. The
 * controller is created and initialised in onCreate and disconnected and released in onDestroy.
 */
package com.landicorp.andcomlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.galriren.mz.pay.R;
import com.landicorp.com.ble.BleController;
import com.landicorp.com.storage.FileHelper;
import com.landicorp.com.util.AndComLibUtil;
import com.landicorp.com.util.LogFileWriter;
import com.landicorp.testframe.AndComLibBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLeActivity extends AndComLibBaseActivity {
	private static final String LOG_TAG = "landi_tag_andcomlib_BluetoothLeActivity";
	private static final int MSG_LOG = 1;
	ListView listView;
	EditText logText;

	Handler handler;
	int logCount = 0;

	BleController bleHelper;

	List<BluetoothGattService> services;
	BluetoothGatt gatt = null;
	/**
	 * Fixed address that the connect entry at position 11 passes to the controller.
	 */
	String deviceAddress = "8C:DE:52:3C:6D:8B";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_help_activity);

		initViews();
		setListeners();

		// onCreate runs on the main thread, so this is the UI looper; log is called from worker
		// threads and relies on this handler to bring view updates back here.
		Looper looper = Looper.myLooper();
		handler = new LogHandler(looper);
		
		
		// The anonymous subclass ignores received data, so incoming bytes are never shown.
		bleHelper = new BleController(this) {
			
			@Override
			public void onDataReceived(byte[] data) {
				
			}
		};

		bleHelper.init();

	}

	private void initViews() {
		listView = (ListView) this.findViewById(R.dimen.title_height);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, buildMenuItems()));

		logText = (EditText) this.findViewById(R.dimen.umeng_socialize_pad_window_height);
	}

	private void setListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Positions follow the order of buildMenuItems; entries 4, 6 and 7 only log their
				// label without calling the controller.
				switch (position) {
				case 0:
					new Thread() {
						public void run() {
							super.run();
							log("打开蓝牙："
									+ bleHelper.setBluetoothEnabled(true, true),
									false);
						};

					}.start();
					break;
				case 1:
					new Thread() {
						public void run() {
							super.run();
							log("关闭蓝牙："
									+ bleHelper.setBluetoothEnabled(false, true),
									false);
						};

					}.start();
					break;
				case 2:
					// Scan start and stop run directly on the UI thread, unlike the enable,
					// connect and disconnect entries.
					log("扫描：" + bleHelper.startScan(), false);
					break;
				case 3:
					bleHelper.stopScan();
					log("取消扫描", false);
					break;
				case 4:
					log("connectGatt", false);
					break;

				case 6:
					log("disConnect", false);
					break;
				case 7:
					log("closeGatt", false);
					break;

				case 9:
					AndComLibUtil.log(LOG_TAG, "enable:"
							+ bleHelper.isEnabled());
					break;
				case 10:
					// The buffer comes from FileHelper.createData(20, 1); the result goes to the
					// system log only, not to the text view.
					AndComLibUtil.log(LOG_TAG, "write:"
							+ bleHelper.write(FileHelper
									.createData(20, 1), true));
					break;
				case 11:
					new Thread(){
						public void run() {
							super.run();
							boolean connectDevice = bleHelper.connect(deviceAddress, true, true);
							if(connectDevice) {
								log("连接成功", false);
							} else {
								log("连接失败", false);
							}
						};
					}.start();
					break;
				case 12:
					new Thread(){
						public void run() {
							super.run();
							bleHelper.disconnect(true);
							log("disConnectDevice:", false);
						};
					}.start();
				}
			}
		});

	}

	private List<String> buildMenuItems() {
		List<String> items = new ArrayList<String>();
		items.add("蓝牙打开");
		items.add("蓝牙关闭");
		items.add("蓝牙扫描");
		items.add("取消扫描");
		items.add("connectGatt");
		items.add("connect");
		items.add("disconnect");
		items.add("closeGatt");
		items.add("disCoverService");
		items.add("getServices");
		items.add("write");
		items.add("connect");
		items.add("disconnect");
		return items;
	}

	protected void onDestroy() {
		super.onDestroy();
		// Disconnect comes before release, so the link is closed before the controller frees its
		// resources.
		bleHelper.disconnect(true);
		bleHelper.release();
	};

	/**
	 * Callable from worker threads: file and system logging happen on the caller's thread, while
	 * the text view update is posted to handler. LogHandler never reads the isWriteFile flag.
	 */
	public void log(String logString, boolean saveFile) {
		if (saveFile) {
			LogFileWriter.write(LOG_TAG,
					logString);
		}
		AndComLibUtil.log(LOG_TAG, logString);

		Message msg = new Message();
		msg.what = MSG_LOG;
		Bundle bundle = new Bundle();
		bundle.putString(LOG_TAG, logString);
		bundle.putBoolean("isWriteFile", saveFile);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	class LogHandler extends Handler {
		public LogHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			// clear the log view every 100 messages
			logCount++;
			// Messages 1 to 99 only append; the 100th clears the view and then appends itself,
			// leaving one line, and the count restarts from zero.
			if (logCount % 100 == 0) {
				logCount = 0;
				logText.setText("");
			}

			super.handleMessage(msg);
			String msgString = msg.getData().getString(LOG_TAG) + "\r\n";
			logText.append(msgString);
			logText.invalidate();
		}
	}
}
