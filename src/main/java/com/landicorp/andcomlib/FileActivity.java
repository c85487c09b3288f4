/*
 * Runs FileHelper.runTest a user-chosen number of times on a background thread and shows each
 * result in an output box. TestThread reads the shared executeCount field set by the click
 * handler. Each result travels through appendOutput to handler, which appends it on the UI thread.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.mz.pay.R;
import com.landicorp.com.storage.FileHelper;
import com.landicorp.com.util.AndComLibUtil;

public class FileActivity extends Activity {

	private static final String LOG_TAG = "landi_tag_andcomlib_FileActivity";
	FileHelper runner;
	Button startButton;
	EditText outputView, countInput;

	/**
	 * Created without a looper while the activity is constructed, so it binds to the main thread's
	 * looper and may update outputView.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String outputString = msg.getData().getString(LOG_TAG)
					+ "\r\n";
			outputView.setSelection(outputView.length());
			AndComLibUtil.log(LOG_TAG, outputString);
			outputView.append(outputString);
			outputView.invalidate();
		};
	};

	int executeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landi_file);
		runner = new FileHelper();
		bindViews();
		setListeners();
	}

	private void bindViews() {
		startButton = (Button) findViewById(2131165201);
		outputView = (EditText) findViewById(2131165202);
		countInput = (EditText) findViewById(2131165200);
	}

	private void setListeners() {
		startButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Only empty input is rejected; non-numeric text makes parseInt throw
				// NumberFormatException, and a zero or negative count runs no tests.
				if (countInput.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入正确的执行次数",
							Toast.LENGTH_LONG).show();
				} else {
					executeCount = Integer.parseInt(countInput.getText()
							.toString());
					new TestThread().start();
				}
			}
		});
	}

	public void appendOutput(String outputString) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString(LOG_TAG, outputString);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	class TestThread extends Thread {
		@Override
		public void run() {
			super.run();
			for (int i = 0; i < executeCount; i++) {
				appendOutput(runner.runTest());
			}

		}
	}

}
