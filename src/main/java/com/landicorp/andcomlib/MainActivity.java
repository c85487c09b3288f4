/*
 * Shows a list of test labels and, when one is tapped, either acts directly or opens another test
 * activity. The GPS and Dial items start and stop the DeviceController singleton, and the MMS item
 * deletes a file through DataUtil and shows the result in a toast. Most other labels pick an
 * activity class to launch. The click handler matches on the label text, so the strings in
 * getMenuItems and the equals checks must stay identical. The class also has helpers that run a
 * shell command, read a spreadsheet, or run memory and stress loops on background threads.
 */
package com.landicorp.andcomlib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.R;
import com.landicorp.bluetooth.test.BluetoothTransTest;
import com.landicorp.com.common.LogUtil;
import com.landicorp.com.common.PathUtil;
import com.landicorp.com.data.DataUtil;
import com.landicorp.com.device.DeviceController;
import com.landicorp.com.stress.StressTester;
import com.landicorp.test.Beam;
import com.landicorp.test.ExcelReader;
import com.landicorp.testframe.AndComLibBaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jxl.read.biff.BiffException;

public class MainActivity extends AndComLibBaseActivity {

	private static final String TAG = "landi_tag_andcomlib_MainActivity";
	ListView listView;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.log(TAG, "onCreate");
		setContentView(R.layout.landi_main);
		// The layout must be set before initListView so that findViewById can find the list, and
		// initListView must run before initListeners because it assigns listView.
		initListView();
		initListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log(TAG, "onDestory");
		// Stops the controller singleton that the GPS item starts. It is called on every destroy,
		// even if the controller was never started.
		DeviceController.getInstance().stop();
	}


	private void installApk(){
		// Runs on its own thread because runShellCommand blocks while it reads the command's
		// output.
		new Thread(){
			public void run() {
				super.run();
				// With -r, the package manager replaces an already installed package instead of
				// failing.
				runShellCommand("pm install -r /mnt/sdcard/debug.apk");
				LogUtil.log(TAG, "---------------------");


			}
		}.start();

	}
	private void runShellCommand(String cmd){
		LogUtil.log(TAG, "###cmd:"+cmd);
		Process ps = null; 
		try {  
			Runtime.getRuntime().exec("su");
			ps = Runtime.getRuntime().exec(cmd);
		} catch (IOException e1) {
			e1.printStackTrace();
		}  

		assert(ps!=null?ps.getInputStream():null)!=null;  
		// exec failed (e.g. no su on the device): nothing to read
		if(ps==null)return;
		// Only standard output is read, line by line until the process closes it. Each line goes
		// to the log and standard error is not read.
		BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream()));  
		String result;
		try {
			while((result = br.readLine())!=null){  
				LogUtil.log(TAG, "#####Msg:"+result);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}  
	}

	private void importExcel(){
		// Reads a spreadsheet at a fixed path on a worker thread. Every exception is only printed,
		// so a missing file ends the thread quietly.
		new Thread(){
			public void run() {
				super.run();
				ExcelReader er = new ExcelReader();
				try {
					er.read("/mnt/sdcard/test.xlsx");
				} catch (BiffException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}  
			}
		}.start();
	}

	private void initListView(){
		listView = (ListView)findViewById(R.id.listView1);
		// Each row uses this platform layout, whose root is a TextView. onItemClick relies on that
		// when it casts the clicked view.
		ArrayAdapter<String>adapter = new ArrayAdapter<String>(MainActivity.this,android.R.layout.simple_expandable_list_item_1,getMenuItems());
		listView.setAdapter(adapter);
	}

	private void initListeners(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The branch is chosen by the visible text rather than by position, so reordering
				// getMenuItems does not change what a label does.
				String itemString = (String)((TextView)view).getText();
				Intent i = new Intent();
				// This stays null for action items and for any label without a matching branch, so
				// those taps launch nothing.
				Class targetClass = null;

				if(itemString.equals("GPS测试")){
					DeviceController.getInstance().start();
				}
				if(itemString.equals("Dial测试")){
					DeviceController.getInstance().stop();
				}
				if(itemString.equals("MMS测试")){
					DataUtil helper = new DataUtil();
					// Shows the boolean that DataUtil.delete returns for the path PathUtil
					// supplies, so a failed delete is visible as "false".
					boolean result = helper.delete(PathUtil.getFilePath());
					Toast.makeText(MainActivity.this, "delete result :"+result , Toast.LENGTH_LONG).show();
				}

				if(itemString.equals("SD卡测试")){
					targetClass = SDCardActivity.class;
				}
				if(itemString.equals("U盘测试")){
					targetClass = UDiskActivity.class;
				}
				if(itemString.equals("蓝牙测试")){
					targetClass = BluetoothActivity.class;
				}
				if(itemString.equals("照相测试")){
					targetClass = CameraActivity.class;
				}
				if(itemString.equals("文件测试")){
					targetClass = FileActivity.class;
				}
				if(itemString.equals("多媒体测试")){
					targetClass = MediaActivity.class;
				}
				if(itemString.equals("传感器测试")){
					targetClass = SensorActivity.class;
				}
				if(itemString.equals("系统测试")){
					targetClass = SystemActivity.class;
				}
				if(itemString.equals("FTP测试")){
					targetClass = FtpTestActivity.class;
				}
				if(itemString.equals("BLE")){
					targetClass = BluetoothLeActivity.class;
				}
				if(itemString.equals("蓝牙连接测试")){
					targetClass = BluetoothTransTest.class;
				}
				if(itemString.equals("NFC")){
					targetClass = Beam.class;
				}

				if(itemString.equals("ServerTest")){
					targetClass = ServerTestActivity.class;
				}

				if(itemString.equals("Local Adb")){
					targetClass = LocalAdbTest.class;
				}

				// A launch happens only when a branch above set a class.
				if(targetClass!=null){
					// Starts the target in a new task instead of adding it to this activity's
					// task.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setClass(MainActivity.this, targetClass);
					startActivity(i);
				}
			}

		});
	}

	/**
	 * Each pass allocates a list sized at half the gap between maxMemory and totalMemory and keeps
	 * it in list. Because the list stays reachable, the heap keeps growing. For example, with max
	 * 67108864 and total 16777216 the gap is 50331648, so createList gets 25165824.
	 */
	private void startMemoryTest(){
		new Thread(){
			public void run(){
				super.run();
				List<ArrayList<Double>> list = new ArrayList<ArrayList<Double>>();

				int excuseTime = 0;

				do{
					excuseTime ++;
					LogUtil.log(TAG, "excuseTime:"+excuseTime);

					long maxMemory=Runtime.getRuntime().maxMemory();
					long totalMemory=Runtime.getRuntime().totalMemory();
					long freeMemory=Runtime.getRuntime().freeMemory();
					LogUtil.log(TAG,"#### maxMemory :"+maxMemory + " #####");
					LogUtil.log(TAG,"####totalMemory:"+totalMemory + " #####");
					LogUtil.log(TAG,"####free:"+freeMemory + " #####");
					LogUtil.log(TAG,"####debug:"+(maxMemory-totalMemory) + " #####");

					// Integer division makes this true once the gap is 0 or 1 byte. At that point
					// the thread returns and the held lists become unreachable.
					if((maxMemory-totalMemory)/2<1)return;

					ArrayList<Double> alist = DataUtil.createList((int)((maxMemory-totalMemory)/2), 1);

					list.add(alist);
				}while(true);

			}
		}.start();
	}

	/**
	 * Calls StressTester.execute(10) forever and logs a running pass count. Nothing stops the loop
	 * once it has started.
	 */
	private void startLoopTest(){
		new Thread(){
			public void run(){
				super.run();
				int index = 0;
				while(true){
					index++;
					LogUtil.log(TAG, "######index:"+index+"#######################");
					StressTester.execute(10);
				}
			}
		}.start();
	}

	/**
	 * The order here is the order shown on screen. Each string must match the equals check in
	 * onItemClick exactly.
	 */
	private List<String> getMenuItems(){
		List<String> list = new ArrayList<String>();

		list.add("Local Adb");
		list.add("GPS测试");
		list.add("MMS测试");
		list.add("Dial测试");


		list.add("SD卡测试");
		list.add("U盘测试");
		list.add("蓝牙测试");
		list.add("照相测试");
		list.add("文件测试");

		list.add("多媒体测试");
		list.add("传感器测试");
		list.add("系统测试");
		list.add("FTP测试");
		
		list.add("Test");
		list.add("BLE");
		list.add("蓝牙连接测试");
		list.add("NFC");
		list.add("FTP");
		list.add("ServerTest");
		list.add("外场测试");
		list.add("THandlerThread");

		return list;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Logs the key code and then leaves handling to the default behaviour, so keys such as
		// Back still work.
		LogUtil.log(TAG, "keyDown:"+keyCode);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		LogUtil.log(TAG, "keyUp:"+keyCode);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Passes every message straight to the base Handler.
	 */
	class MessageHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

	}


}
