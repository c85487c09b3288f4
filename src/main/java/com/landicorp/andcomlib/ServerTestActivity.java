/*
 * Drives the MyTestServer service from a list of four actions: start, stop, bind and unbind. The
 * tapped position picks the action. One BindingConnection instance is used for both bind and
 * unbind, so unbinding matches the earlier binding, and it logs connect and disconnect events. The
 * layout's log view is wrapped in a LogHelper.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galriren.mz.pay.R;
import com.landicorp.com.common.LogUtil;
import com.landicorp.server.test.MyTestServer;
import com.landicorp.testframe.LogHelper;
import com.landicorp.testframe.LogView;

import java.util.ArrayList;
import java.util.List;

public class ServerTestActivity extends Activity{
	

	private static final String TAG = "landi_tag_andcomlib_ServerTestActivity";
	ListView listView;
	LogView logView;
	
	BindingConnection connection;
	LogHelper logger;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_transfer_two_step);
		connection = new BindingConnection();
		initViews();
		// Must come after initViews, because logView is only assigned there.
		logger = new LogHelper(logView);
		setListeners();
	}
	
	private void initViews(){
		logView = (LogView)findViewById(R.id.textView1);
		listView = (ListView)findViewById(2131165240);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ServerTestActivity.this, android.R.layout.simple_expandable_list_item_1, getMenuItems());
		listView.setAdapter(adapter);
	}
	
	private void setListeners(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Positions follow the order in getMenuItems, so the two must be changed together.
				switch(position){
				case 0:
					startService(new Intent(ServerTestActivity.this,MyTestServer.class));
					break;
				case 1:
					stopService(new Intent(ServerTestActivity.this, MyTestServer.class));
					break;
				case 2:
					// BIND_AUTO_CREATE creates the service if it is not running.
					bindService(new Intent(ServerTestActivity.this, MyTestServer.class), connection, Context.BIND_AUTO_CREATE);
					break;
				case 3:

					// unbindService throws when this connection is not bound, for example on a
					// second unbind tap. The exception is dropped, so that tap does nothing.
					try{
						unbindService(connection);	
					}catch(Exception e){

					}
					break;
				}
			}

		});
		
	}
	
	private List<String> getMenuItems(){
		List<String> result = new ArrayList<String>();
		result.add("startService");
		result.add("stopService");
		result.add("bindService");
		result.add("unBindService");
		return result;
	}
	
	
	
	/**
	 * onServiceConnected runs once a bind completes. By platform rules, onServiceDisconnected runs
	 * only when the service is lost unexpectedly, not after unbindService.
	 */
	class BindingConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.log(TAG, "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.log(TAG, "onServiceDisconnected");
		}
		
		
	}
	

}
