/*
 * Uploads one risk-control photo for an order, and for NUMBER "2" also a signature image. The
 * upload button opens the camera with request code 1. onActivityResult decodes the downscaled
 * photo, shows it on the button and keeps its string form in resultStr. The next button requires
 * resultStr and sends the user number, order number, signature string and photo string through
 * UploadTask.
 */
package com.galriren.mz.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.loader.Files;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.BitmapUtil;
import com.galriren.mz.pay.utils.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadRiskPhoto extends BaseActivity {

	private String message;
	private String orderNo;
	private Button btnNext;
	private Button btnUpload;
	private String localTempImgFileName = "pic.jpg";
	private TextView tvMessage;
	/**
	 * Holds "" until a photo has been decoded; the next button checks this empty value.
	 */
	private String resultStr = "";
	/**
	 * The next button reads the signature file only when this equals "2".
	 */
	private String number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_risk_photo);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		initData();
	}

	private void initData() {
		message = getIntent().getStringExtra("MESSAGE");
		orderNo = getIntent().getStringExtra("PRDORDNO");
		number = getIntent().getStringExtra("NUMBER");

		initView();
	}

	private void initView() {
		btnUpload = (Button) findViewById(R.id.upload_photo);
		btnNext = (Button) findViewById(R.id.next);
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String username = ((AppContext)getApplicationContext()).getUserMobileNumber();
				String str = "";
				if ("2".equals(number)) {
					// Runs before the photo check, so a failed signature read can show its toast
					// even when the upload is then refused.
					str = getSignStr();
				}
				if("".equals(resultStr)){
					Toast.makeText(UploadRiskPhoto.this, "请拍照", Toast.LENGTH_SHORT).show();
				}else{
					Log.i("UploadRiskPhoto....", resultStr);
					UploadTask task = new UploadTask();
					// The order here matches the indexes read in doInBackground: 0 user, 1 order,
					// 2 signature, 3 photo.
					task.execute(username, orderNo, str, resultStr);
				}
			}
		});
		tvMessage = (TextView) findViewById(R.id.message);
		tvMessage.setText(message);
		btnUpload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				takePicture(1);

			}
		});

	}

	private void takePicture(int requestCode) {
		File dir = Files.mkdir(this);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File f = new File(dir, localTempImgFileName);
		Uri u = Uri.fromFile(f);
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
		startActivityForResult(intent, requestCode);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Only request code 1, the one takePicture uses, updates the button.
			if (resultCode == RESULT_OK && requestCode == 1) {
				btnUpload.setCompoundDrawablesWithIntrinsicBounds(null,
						getBitmap(1), null, null);
			}
		}

	}

	private Drawable getBitmap(int code) {
		File dir = Files.mkdir(this);
		File f = new File(dir.getAbsoluteFile(), localTempImgFileName);
		Options opts = new BitmapFactory.Options();
		// Rounded down to a power of two, this shrinks the image by 8 per side.
		opts.inSampleSize = 10;
		Bitmap cbitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		BitmapDrawable drawable = new BitmapDrawable(cbitmap);
		if (code == 1) {
			// Replaces any earlier photo string, so only the last capture is sent.
			resultStr = BitmapUtil.Bitmap2String(cbitmap);
		}
		return drawable;
	}

	/**
	 * 获取签名文件
	 */
	private String getSignStr() {
		String signStr = "";
		try {

			// The signature is read from the signature folder under the external storage root,
			// named after the order; for order "A1" that is signature/A1.JPEG.
			File sdFile = new File(Environment.getExternalStorageDirectory(),
					"signature");
			File file = new File(sdFile, orderNo + ".JPEG");

			Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 10;
			Bitmap cbitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
					opts);
			// decodeFile returns null when the file is missing or cannot be decoded, so an empty
			// string is sent as SIGN_PIC.
			if (cbitmap == null) {
				Toast.makeText(this, "获取签名照片失败", Toast.LENGTH_SHORT).show();
				signStr = "";
			} else {
				signStr = BitmapUtil.Bitmap2String(cbitmap);
			}
		} catch (Exception e) {
			// signStr keeps its empty value here as well.
			Toast.makeText(this, "获取签名照片失败", Toast.LENGTH_SHORT).show();
		}
		return signStr;
	}

	class UploadTask extends
			AsyncTask<String, Integer, Map<String, Object>> {

		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(UploadRiskPhoto.this);
			pd.setMessage("请稍后...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("PRDORDNO", params[1]);
			map.put("SIGN_PIC", params[2]);
			map.put("PIC_STR", params[3]);
			return NetCommunicate.getData(
					URLUtil.getURL(UploadRiskPhoto.this, "800666"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// Unlike the error branches, this opens ShowMsgActivity but leaves this
					// activity open.
					showMsg(result.get("RSPCOD").toString(), result.get("RSPMSG").toString());
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(UploadRiskPhoto.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(UploadRiskPhoto.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	private void showMsg(String code,String string) {
		Intent it = new Intent(this,ShowMsgActivity.class);
		it.putExtra("code", code);
		it.putExtra("msg",string);
		startActivity(it);
		
	}
}
