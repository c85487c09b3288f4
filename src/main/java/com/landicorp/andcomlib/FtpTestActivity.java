/*
 * Tests FTP upload and Wi-Fi connection by hand on a device. At start it creates a log file and a
 * result file on the SD card when one is mounted, then fills the host and path inputs from the
 * settings store. The upload button saves the inputs back to settings and uploads on a new thread.
 * The Wi-Fi button turns Wi-Fi on and tries to join a fixed network on another thread. Messages go
 * through log, which appends to the SD-card log file when asked and posts to MessageHandler for
 * display; the process is killed when the activity is destroyed.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galriren.mz.pay.R;
import com.landicorp.com.sdcard.SdCardUtil;
import com.landicorp.com.storage.FileHelper;
import com.landicorp.com.storage.SettingsStore;
import com.landicorp.com.util.PathUtil;
import com.landicorp.com.wifi.WifiHelper;
import com.landicorp.fileload.FileLoader;
import com.landicorp.fileload.FtpClient;
import com.landicorp.fileload.FtpConfig;
import com.landicorp.system.SystemInfo;
import com.landicorp.system.TimeUtil;

public class FtpTestActivity extends Activity {

	public static final String SEPARATOR = " ^!^ ";
	private static final String LOG_TAG = "landi_tag_andcomlib_ftpTestActivity";
	private static final int MENU_WIRELESS = 0;
	EditText logView;
	Button ftpTestButton, wifiButton;
	EditText ipInput, portInput, userInput, passwordInput, pathInput;

	String host, remotePath;
	int port;
	String user;
	String password;
	FtpClient ftpClient;
	FileLoader fileLoader;
	Thread worker;
	SettingsStore settings;
	FileHelper fileWriter;
	SdCardUtil sdCard;
	/**
	 * Set once in onCreate; log writes to the SD card only while this is true.
	 */
	boolean sdCardReady;
	Handler handler;

	long avgUploadTime, totalUploadTime, totalOperateTime = 0;
	int errorCount, testCount = 0;
	int logCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landi_ftp);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		fileLoader = new FileLoader(true);

		settings = new SettingsStore(this);

		Looper looper = Looper.myLooper();
		// The handler must exist before the log calls below, because log dereferences it; their
		// messages are handled after onCreate returns, by which time bindViews has bound logView.
		handler = new MessageHandler(looper);

		fileWriter = new FileHelper();

		sdCard = new SdCardUtil();
		sdCardReady = sdCard.isMounted();
		if (sdCardReady) {

			// Names combine the SD path, case_, the device serial number and a suffix; log later
			// appends to the _ftp_test_log.txt file.
			log("创建日志文件:"
					+ fileWriter.createFile(sdCard.getPath()
							+ "case_"
							+ SystemInfo.getSerialNumber()
							+ "_ftp_test_log.txt"),
					true);
			log("创建结果文件:"
					+ fileWriter.createFile(sdCard.getPath()
							+ "case_"
							+ SystemInfo.getSerialNumber()
							+ "_ftp_test_result_log.txt"),
					true);
		} else {
			log("SD卡求挂载，请放入SD卡", true);
		}

		// bindViews reads settings and sdCard, so it must come after both are created above.
		bindViews();

		setListeners();
	}

	private void bindViews() {
		logView = (EditText) findViewById(2131165210);
		ftpTestButton = (Button) findViewById(2131165208);
		wifiButton = (Button) findViewById(2131165209);
		ipInput = (EditText) findViewById(2131165203);
		portInput = (EditText) findViewById(2131165204);
		userInput = (EditText) findViewById(2131165205);
		passwordInput = (EditText) findViewById(2131165206);
		pathInput = (EditText) findViewById(2131165207);

		// An empty stored host leaves the input unchanged; the stored path defaults to the SD path
		// plus FTP_TEST, unlike the serial-number default in saveConfig.
		host = settings.getString("FTP_IP", "");
		remotePath = settings.getString("FTP_FILE", sdCard.getPath() + "FTP_TEST");

		if (!host.equals("")) {
			ipInput.setText(host);
		}

		if (!remotePath.equals("")) {
			pathInput.setText(remotePath);
		}

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			// 横屏
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
		}
		if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			// 无键盘
		} else if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {

			// 有键盘
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_WIRELESS, 0, "通讯配制").setIcon(
				android.R.drawable.ic_menu_edit);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_WIRELESS) {
			startActivity(new Intent(
					android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void resetStats() {
		avgUploadTime = 0;
		errorCount = 0;
		totalUploadTime = 0;
		totalOperateTime = 0;
		testCount = 0;
	}

	private void saveConfig() {
		// Each empty input falls back to a fixed default, such as port 21 and the SD path plus
		// serial number for the path. A non-numeric port makes parseInt throw
		// NumberFormatException on the UI thread. Only host and path are persisted; port, user and
		// password are not.
		host = TextUtils.isEmpty(ipInput.getText()) ? "203.0.113.10" : ipInput
				.getText().toString();
		port = TextUtils.isEmpty(portInput.getText()) ? 21 : Integer
				.parseInt(portInput.getText().toString());
		user = TextUtils.isEmpty(userInput.getText()) ? "readCharacteristicNotification"
				: userInput.getText().toString();
		password = TextUtils.isEmpty(passwordInput.getText()) ? "readCharacteristicNotification"
				: passwordInput.getText().toString();
		remotePath = TextUtils.isEmpty(pathInput.getText()) ? sdCard.getPath()
				+ SystemInfo.getSerialNumber() : pathInput
				.getText().toString();

		settings.putString("FTP_IP", host);
		settings.putString("FTP_FILE", remotePath);
	}

	private void setListeners() {

		ftpTestButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// saveConfig runs on the UI thread before the worker starts, so the fields the
				// worker reads are already set.
				saveConfig();
				new Thread() {
					public void run() {
						super.run();
						// This upload uses the server from saveConfig and PathUtil.getUploadFile().
						// The result code goes only to the system log.
						ftpClient = new FtpClient(
								new FtpConfig(host,
										port, user, password));
						int iRet = ftpClient.upload(PathUtil.getUploadFile(),
								"/task/0000000/" + SystemInfo.getSerialNumber(), 5000);

						Log.i(LOG_TAG,
								"########iRet = " + iRet
										+ "###########################");
					};
				}.start();

			}
		});

		wifiButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				new Thread() {
					public void run() {
						super.run();
						WifiHelper netHelper = new WifiHelper(
								FtpTestActivity.this);

						// If Wi-Fi is already on, opened stays true and the connect step still
						// runs.
						boolean opened = true;
						if (!netHelper.isWifiEnabled()) {
							opened = netHelper.setWifiEnabled(true);
							log("打开WIFI：" + opened, false);
						}
						if (opened) {
							log("玩命连接WIFI中...", false);
							// A connect is tried only when Wi-Fi is available and the current SSID
							// differs from the target, so an already joined network is not
							// rejoined.
							if (netHelper.isWifiAvailable(FtpTestActivity.this)
									&& !netHelper.getSsid().equals("TCS11")
									&& netHelper.connect("TCS11",
											"", 0)) {
								boolean isConnected = netHelper
										.waitForState(NetworkInfo.State.CONNECTED);
								log("连接WIFI：" + isConnected, false);
							}
						}

					};
				}.start();

			}
		});

	}

	protected void onDestroy() {
		super.onDestroy();
		// Killing the process also ends any upload or Wi-Fi thread still running.
		Process.killProcess(Process.myPid());
	};

	private void runUploadTest() {
		long start, end, responseTime;
		int ret;

		log("开始时间：" + TimeUtil.getCurrentTime(),
				true);
		start = System.currentTimeMillis();
		ret = ftpClient.upload(remotePath,
				"/readCharacteristicNotification/" + SystemInfo.getSerialNumber(),
				10000);
		end = System.currentTimeMillis();
		log("结束时间：" + TimeUtil.getCurrentTime(),
				true);

		// A failure only raises errorCount; upload and operation times accumulate for successes
		// alone, so the averages cover successful runs.
		if (ret != 0) {
			errorCount++;
		} else {
			responseTime = ftpClient.getUploadTime();
			totalUploadTime = totalUploadTime + responseTime;
			totalOperateTime += (end - start);
		}

		log("上传结果：" + ret
				+ " ; 上传时间："
				+ ftpClient.getUploadTime()
				+ " ;操作时间："
				+ (end - start), true);
		// Example: testCount 5, errorCount 1 and totalUploadTime 8000 give 8000 / 4 = 2000; the
		// zero check avoids dividing by zero when no run succeeded.
		avgUploadTime = (testCount - errorCount == 0) ? 0
				: totalUploadTime / (testCount - errorCount);
		long avgOperateTime = (testCount - errorCount == 0) ? 0 : totalOperateTime
				/ (testCount - errorCount);
		// Divides the constant by the average time in seconds: with avgUploadTime 2000, rate =
		// 192057 / 2.0 = 96028.5.
		float rate = (avgUploadTime == 0) ? 0f : (float) 192057
				/ ((float) avgUploadTime / 1000);

		log("上传错误总次数：" + errorCount + " ; 平均上传时间："
				+ avgUploadTime + " ;平均操作时间：" + avgOperateTime + ";速率："
				+ rate + " kb/s", true);
	}

	public void log(String log, boolean isWriteFile) {
		Message msg = new Message();
		msg.what = 1;
		Bundle bundle = new Bundle();
		bundle.putString(LOG_TAG, log);
		bundle.putBoolean("isWriteFile", isWriteFile);
		// The file write happens on the caller's thread and is skipped without a mounted SD card;
		// display always goes through handler.
		if (isWriteFile) {
			if (sdCardReady) {
				fileWriter.writeFile(sdCard.getPath()
						+ "case_" + SystemInfo.getSerialNumber()
						+ "_ftp_test_log.txt",
						log + "\r\n", true);
			}
		}
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			// Only messages with what equal to 1 are displayed; any other value is ignored.
			switch (msg.what) {
			case 1:
				// clear the log view every 100 messages
				logCount++;
				// The 100th message clears the view and then appends itself, and the count
				// restarts from zero.
				if (logCount % 100 == 0) {
					logCount = 0;
					logView.setText("");
				}
				super.handleMessage(msg);
				String string = msg.getData().getString(LOG_TAG) + "\r\n";
				Log.i(LOG_TAG, string);
				logView.append(string);
				logView.invalidate();
			default:
				break;
			}
		}
	}
}
