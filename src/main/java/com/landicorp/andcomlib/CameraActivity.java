/*
 * Builds a camera test screen in code: a preview view above two buttons. One button opens the
 * camera and starts previewing; the other stops previewing and takes a picture on a worker thread.
 * Pictures are saved under the SD card path plus LandiTest/, and onDestroy stops the preview and
 * releases the camera.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galriren.mz.pay.R;
import com.landicorp.com.camera.CameraPreview;
import com.landicorp.com.sdcard.SdCardUtil;
import com.landicorp.com.util.AndComLibUtil;

public class CameraActivity extends Activity {

	CameraPreview preview;
	Button previewButton, picButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preview = new CameraPreview(this, false, 300, 300);

		AndComLibUtil
				.log("landi_tag", "SDPATH：" + new SdCardUtil().getPath());

		preview.setSavePath(new SdCardUtil()
				.getPath() + "LandiTest/");

		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		preview.setLayoutParams(new ViewGroup.LayoutParams(150, 150));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(preview);

		previewButton = new Button(this);
		previewButton.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		picButton = new Button(this);

		previewButton.setText("PREVIEW");
		picButton.setText("PIC");
		picButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// setListeners dereferences both buttons, so it must run after they are constructed above.
		setListeners();
		layout.addView(previewButton);
		layout.addView(picButton);
		setContentView(layout);

	}

	private void bindViews() {
		picButton = (Button) findViewById(R.id.picButton);
		previewButton = (Button) findViewById(R.dimen.umeng_socialize_pad_window_width);
	}

	private void setListeners() {

		previewButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The result of openCamera is only logged; previewing is flagged and started in
				// the same click.
				AndComLibUtil.log("landi_tag", "openCamera:"
						+ preview.openCamera());
				preview.setPreviewing(true);
				preview.startPreview();
			}
		});

		picButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The capture runs off the UI thread, and previewing is marked off before
				// takePicture is called.
				new Thread() {
					public void run() {
						super.run();
						preview.setPreviewing(false);
						preview.takePicture();
					};
				}.start();
			}
		});

	}

	protected void onDestroy() {
		super.onDestroy();
		// Preview stops before the camera is released, so previewing ends before its camera goes
		// away.
		preview.stopPreview();
		preview.releaseCamera();
	};
}
