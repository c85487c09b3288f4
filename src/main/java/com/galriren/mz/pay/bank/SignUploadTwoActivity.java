/*
 * Takes a handwritten signature for an order that already exists and saves it to a JPEG file
 * before anything else happens. The OK handler runs three checks in order: the pad has been drawn
 * on, the file was written, and then which path to take. If NUMBER is "2", the extras are handed
 * to UploadRiskPhoto and this screen closes. Otherwise UploadTask sends the encoded signature as
 * request 800666. The upload button stays disabled while that request runs, and onPostExecute
 * turns it back on.
 */
package com.galriren.mz.pay.bank;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.activitys.UploadRiskPhoto;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.BitmapUtil;
import com.galriren.mz.pay.utils.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs an existing order again (extras PRDORDNO, NUMBER, MESSAGE from OrderDetail). The signature
 * is kept as signature/<PRDORDNO>.JPEG on external storage, where UploadRiskPhoto reads it. NUMBER
 * "1" uploads it (800666); NUMBER "2" goes on to UploadRiskPhoto, which sends it with the photo.
 */
public class SignUploadTwoActivity extends BaseActivity {

	/**
	 * Names the saved file and is sent as PRDORDNO in both paths.
	 */
	private String orderNo;
	/**
	 * Only "2" takes the forwarding path. Any other value, null included, uploads here, because
	 * "2".equals(null) is false.
	 */
	private String number;
	/**
	 * Drawn over the pad and passed on unchanged to UploadRiskPhoto.
	 */
	private String message;
	/**
	 * Its cached bitmap is used twice on the upload path, once for the saved file and once for the
	 * request string.
	 */
	private SignUploadActivity.PaintView mView;
	/**
	 * Kept as a field so that UploadTask can enable it again when the request ends.
	 */
	private View btnUpload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_sign);
		orderNo = getIntent().getStringExtra("PRDORDNO");
		number = getIntent().getStringExtra("NUMBER");
		message = getIntent().getStringExtra("MESSAGE");
		mView = new SignUploadActivity.PaintView(this);
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.tablet_view);
		// The pad is added first and the text after it, so the FrameLayout draws the message on
		// top of the drawing surface.
		frameLayout.addView(mView);
		TextView show = new TextView(this);
		show.setText(message);
		show.setTextSize(16);
		frameLayout.addView(show);
		findViewById(R.id.btn_upload_sign_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mView.clear();
			}
		});
		btnUpload = findViewById(R.id.btn_upload_sign_ok);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file is saved before the branch, so UploadRiskPhoto finds
				// signature/<PRDORDNO>.JPEG already in place.
				if (!mView.isPainted()) {
					Toast.makeText(SignUploadTwoActivity.this, "未签名", Toast.LENGTH_SHORT).show();
				} else if (!savePic(mView.getCachebBitmap())) {
					Toast.makeText(SignUploadTwoActivity.this, "保存签名失败", Toast.LENGTH_SHORT).show();
				} else if ("2".equals(number)) {
					Intent intent = new Intent(SignUploadTwoActivity.this, UploadRiskPhoto.class);
					intent.putExtra("PRDORDNO", orderNo);
					intent.putExtra("NUMBER", number);
					intent.putExtra("MESSAGE", message);
					startActivity(intent);
					finish();
				} else {
					// Disabled so that a second tap cannot start a second upload while this one is
					// still running.
					btnUpload.setEnabled(false);
					String userMp = ((AppContext) getApplicationContext()).getUserMobileNumber();
					// The order of the parameters is mobile number, order number, then signature
					// string, which matches params[0..2] in doInBackground.
					new UploadTask().execute(userMp, orderNo,
							BitmapUtil.Bitmap2String(mView.getCachebBitmap()));
				}
			}
		});
	}

	/** Writes signature/<orderNo>.JPEG, replacing an earlier one. */
	private boolean savePic(Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory(), "signature");
		// The result of mkdirs is not checked. If the directory is missing, opening the stream
		// throws FileNotFoundException, which is an IOException, so the method returns false.
		dir.mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(new File(dir, orderNo + ".JPEG"));
			// Quality 90 of 100. Writing to the same name replaces any earlier signature for this
			// order.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	class UploadTask extends AsyncTask<String, Integer, Map<String, Object>> {

		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			// A new dialog is made for each run, so each task owns the dialog it shows.
			pd = new ProgressDialog(SignUploadTwoActivity.this);
			pd.setMessage("请稍后...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("PRDORDNO", params[1]);
			map.put("SIGN_PIC", params[2]);
			// Sent empty: this request carries only the signature.
			map.put("PIC_STR", "");
			return NetCommunicate.getData(URLUtil.getURL(SignUploadTwoActivity.this, "800666"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// Runs before the branch, so every outcome, a null result included, closes the dialog
			// and lets the user tap again.
			pd.cancel();
			btnUpload.setEnabled(true);
			if (result != null) {
				// "000000" means success: the code and message go to ShowMsgActivity and this
				// screen closes. "099990" is passed to BaseActivity's checkLogin. Any other code
				// shows RSPMSG as a toast.
				if ("000000".equals(result.get("RSPCOD"))) {
					Intent it = new Intent(SignUploadTwoActivity.this, ShowMsgActivity.class);
					it.putExtra("code", result.get("RSPCOD").toString());
					it.putExtra("msg", result.get("RSPMSG").toString());
					startActivity(it);
					finish();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(SignUploadTwoActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(SignUploadTwoActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
