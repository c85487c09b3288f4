/*
 * Sends a fixed SMS and a fixed MMS through MessageSender when their buttons are tapped. The MMS
 * is sent on a worker thread and its result is logged. messageHandler takes a status string from a
 * message bundle under the key TAG and writes it into statusView. TickThread posts an empty status
 * each second.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galriren.mz.pay.R;
import com.landicorp.com.message.MessageSender;

public class MmsTestActivity extends Activity {

	private static final String TAG = "landi_tag_gpsTestActivity";
	TextView statusView;
	Button sendSmsButton;
	Button sendMmsButton;
	MessageSender mmsSender;
	
	/**
	 * Built as the activity is created, so it binds to the main thread's looper. Messages posted
	 * from TickThread are therefore handled on the UI thread.
	 */
	Handler messageHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			String status= msg.getData().getString(TAG)+"\r\n";
			// setText replaces the view's text, so each message overwrites the previous status.
			statusView.setText(status);
			statusView.invalidate();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_select_item);
		// Created before any button can be clicked, because both listeners use it.
		mmsSender = new MessageSender(this);
		initViews();
		setListeners();
	}
	
	private void initViews(){
		statusView = (TextView)findViewById(R.id.status);
		sendSmsButton = (Button)findViewById(R.id.btn_send_sms);
		sendMmsButton = (Button)findViewById(R.id.btn_send_mms);
	}
	
	private void setListeners(){
		
		sendSmsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Log.i(TAG, "sendSMS");
				mmsSender.sendSms("10086", "hello");
				
			}
		});
		sendMmsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				// The MMS call runs off the UI thread, while the SMS call runs directly in the
				// click handler.
				new Thread(){
					public void run(){
						super.run();
						boolean result = mmsSender.sendMms("15500000000","file://mnt/sdcard//readCharacteristicNotification.jpg", "彩信测试");
						Log.i(TAG, "sendMMS:"+result);
					};	
				}.start();
				
			}
		});
	}
	
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	class TickThread extends Thread{
		@Override
		public void run() {
			// There is no exit condition. An interrupt is only printed and the loop carries on.
			while(true){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String statusContent = "";
				Message msg = new Message();
				Bundle data = new Bundle();
				// The key must match the one handleMessage reads. Otherwise getString returns null
				// and the view shows "null".
				data.putString(TAG, statusContent);
				msg.setData(data);
				messageHandler.sendMessage(msg);
			}
		}
	}
	
	

}
