/*
 * Connects nine buttons to DeviceInfo, ApkInstaller and SystemManager calls. Results go through
 * logMessage, which writes to the system log and posts to logHandler. logHandler then appends the
 * text to logEdit on the UI thread. The sleep, alarm and screen-sleep buttons each open a dialog
 * whose text is turned into an Integer by number(). Sleep and alarm apply the value at once.
 * Screen sleep calls sleepScreen ten times on a worker thread.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galriren.mz.pay.R;
import com.landicorp.system.ApkInstaller;
import com.landicorp.system.DeviceInfo;
import com.landicorp.system.SystemManager;

public class SystemActivity extends Activity{
	private static final String TAG = "landi_tag_andcomlib_systemActivity";
	EditText logEdit;
	Button deviceInfoButton;
	Button driverButton;
	Button unlockButton;
	Button sleepDelayButton;
	Button sleepButton;
	Button alarmButton;
	Button cancelAlarmButton;
	Button screenSleepButton;
	Button releaseButton;

	DeviceInfo deviceInfo;
	SystemManager systemManager;

	/**
	 * Bound to the main looper because it is created with the activity. This lets logMessage be
	 * called from any thread.
	 */
	Handler logHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			String self = msg.getData().getString(TAG)+"\r\n";
			// Moves the cursor to the end before appending, so new lines are added after the
			// existing text.
			logEdit.setSelection(logEdit.length());
			logEdit.append(self);
			logEdit.invalidate();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_withdraw);
		Log.i(TAG, ApkInstaller.getVersion());
		deviceInfo = new  DeviceInfo();
		// The activity context is passed to getInstance.
		systemManager = SystemManager.getInstance(SystemActivity.this);
		initViews();
		setListeners();
	}

	private void initViews(){
		logEdit=(EditText)findViewById(R.id.msgdis);
		
		deviceInfoButton = (Button)findViewById(R.id.button1);
		driverButton = (Button)findViewById(R.id.button2);
		unlockButton = (Button)findViewById(R.id.button3);
		// Note the id pairing: button4 opens the sleep-time dialog and button5 reads the current
		// sleep time.
		sleepButton = (Button)findViewById(R.id.button4);
		sleepDelayButton = (Button)findViewById(R.id.button5);
		alarmButton = (Button)findViewById(R.id.button6);
		cancelAlarmButton = (Button)findViewById(R.id.button7);
		screenSleepButton = (Button)findViewById(R.id.button8);
		releaseButton = (Button)findViewById(R.id.button9);
	}
	private void setListeners(){
		//查询设备信息
		deviceInfoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Every line in this handler uses static DeviceInfo getters. The output is the
				// same regardless of the deviceInfo field.
				logMessage("设备："+DeviceInfo.getDevice());
				logMessage("设备品牌："+DeviceInfo.getBrand());
				logMessage("设备厂商："+DeviceInfo.getVendor());
				logMessage("设备制造商："+DeviceInfo.getManufacturer());
				logMessage("设备型号："+DeviceInfo.getModel());
				logMessage("系统版本："+DeviceInfo.getSystemVersion());
				logMessage("SDK 版本："+DeviceInfo.getSdkVersion());
				logMessage("CPU 硬件："+DeviceInfo.getCpuHardware());
				logMessage("CPU 主频："+DeviceInfo.getMinCpuFrequency()+"~"+DeviceInfo.getMaxCpuFrequency());
				logMessage("CPU 个数："+DeviceInfo.getCpuCount());
	            logMessage("分辨率  ："+DeviceInfo.getScreenWidth(SystemActivity.this)+"*"+DeviceInfo.getScreenHeight(SystemActivity.this));
	            logMessage("R A M   ："+DeviceInfo.getTotalMemory(SystemActivity.this));
	            logMessage("Kernel Version: "+DeviceInfo.getKernelVersion());
	            logMessage("BluetoothRelease Mac: "+DeviceInfo.getBluetoothMac());
	            logMessage("Mac: "+DeviceInfo.getMacAddress(SystemActivity.this));
	            DeviceInfo.loadDeviceInfo(SystemActivity.this);
			}
		});

		//安装驱动程序
		driverButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ApkInstaller inst = new ApkInstaller(SystemActivity.this);
				// Installs from a fixed storage path, so the file must already be there.
				inst.install("/mnt/sdcard/S050DriverCompatibilityDemo.apk");
			}
		});

		//取消锁屏
		unlockButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				systemManager.unlockScreen();
				logMessage("取消锁屏");
			}
		});


		//休眠
		sleepButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final EditText inputET = new EditText(SystemActivity.this);
				new AlertDialog.Builder(SystemActivity.this).setTitle("休眠").setMessage("设置进入休眠时间").setView(inputET).setNegativeButton("No", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) { 
					} 
				}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {
						String content=inputET.getText().toString();
						// Empty input is ignored. Non-numeric input is logged and otherwise
						// ignored.
						if(!content.equals("")){
							// The value is passed unchecked, so zero or negative numbers reach
							// SystemManager as they are.
							final Integer time = number(content);
							if (time == null) {
								return;
							}
							systemManager.setSleepTime(time);
							
						}
					}
				}).show();

			}
		});

		//N ms后休眠
		sleepDelayButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only reads the value and logs it; nothing is changed.
				int millisecond = systemManager.getSleepTime();
				logMessage(millisecond +" ms后进休眠");
			}
		});

		//闹钟(亮屏)
		alarmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final EditText inputET = new EditText(SystemActivity.this);
				new AlertDialog.Builder(SystemActivity.this).setTitle("闹钟").setMessage("设置闹钟点亮屏幕时间").setView(inputET).setNegativeButton("No", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
					}  
				}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {
						String content=inputET.getText().toString();
						// Same input rule as the sleep dialog: empty is skipped and non-numeric
						// input is logged and skipped.
						if(!content.equals("")){
							Integer time = number(content);
							if (time == null) {
								return;
							}
							systemManager.setAlarm(time);
						}
					}
				}).show();
			}
		});

		//取消闹钟
		cancelAlarmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				systemManager.cancelAlarm();
				logMessage("取消闹钟");
			}
		});

		//屏幕休眠
		screenSleepButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final EditText inputET = new EditText(SystemActivity.this);
				new AlertDialog.Builder(SystemActivity.this).setTitle("休眠").setMessage("设置屏幕休眠时间").setView(inputET).setNegativeButton("No", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
					}  
				}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {
						String content=inputET.getText().toString();
						if(!content.equals("")){
							final Integer time = number(content);
							if (time == null) {
								return;
							}
							// The ten calls run off the UI thread, so the dialog callback returns
							// straight away.
							new Thread(){
								public void run(){
									super.run();
									// There are no braces, so only sleepScreen repeats. The dashed
									// log line runs once, after all ten calls.
									for(int i=0; i<10; i++)
										systemManager.sleepScreen(time, 3);
									Log.i(TAG, "--------------------");
								}
							}.start();
						}
					}
				}).show();

			}
		});

		releaseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				systemManager.release();
			}
		});
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/** The number typed in a dialog, or null, logged, when the text is not one. */
	private Integer number(String content) {
		// parseInt accepts an optional sign: "30000" gives 30000 and "-5" gives -5. Inputs such as
		// "1.5", " 30" or "99999999999" (too large for an int) throw, and the result is null.
		try {
			return Integer.parseInt(content);
		} catch (NumberFormatException e) {
			logMessage("Invalid number: "+content);
			return null;
		}
	}

	/**
	 * Can be called from any thread. The text goes straight to the system log and reaches logEdit
	 * later, through the handler.
	 */
	public void logMessage(String msg){
		Log.i(TAG, msg);
		Message message = new Message();
		Bundle bundle = new Bundle();
		// The key must match the one logHandler reads back.
		bundle.putString(TAG, msg);
		message.setData(bundle);
		logHandler.sendMessage(message);
	}


}
