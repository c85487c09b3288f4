/*
 * Takes one photo for an order, uploads it, then continues to the card payment confirm screen. The
 * photo button sends a camera intent that writes a fixed file in the Files.mkdir directory.
 * onActivityResult decodes that file at reduced size, keeps its string form in resultStr and shows
 * the image on the button. The next button uploads resultStr to 800666 with the order number from
 * the CardPayData bundle. UploadTask.onOk then passes the bundle and value on unchanged to
 * PayByCardConfirmActivity and closes this screen.
 */
package com.galriren.mz.pay.activitys;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.loader.Files;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.service.PayByCardConfirmActivity;
import com.galriren.mz.pay.utils.BitmapUtil;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The photo an order asks for after the signature (800301 PHOTO_NUM "1"): the user takes the photo
 * named by photoName, it is uploaded for the order with the general picture upload 800666 (USRMP,
 * PRDORDNO, SIGN_PIC "", PIC_STR), and the payment goes on in PayByCardConfirmActivity with the
 * same CardPayData and value.
 */
public class UploadPhotoActivity extends BaseActivity implements OnClickListener {

	/**
	 * Ties the camera result received in onActivityResult to the intent sent from the photo
	 * button.
	 */
	private static final int REQUEST_PHOTO = 1;
	/**
	 * The same name is used to write and to read the photo, so taking a second photo overwrites
	 * the first.
	 */
	private String localTempImgFileName = "pic.jpg";
	/**
	 * Must contain "orderNo", which is read when the next button is pressed. The bundle is
	 * forwarded as it is.
	 */
	private Bundle cardPayData;
	private String value;
	private Button btnPhoto;
	/** Stays "" until a photo has been taken and encoded. */
	private String resultStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_photo);
		cardPayData = getIntent().getBundleExtra("CardPayData");
		value = getIntent().getStringExtra("value");
		((TextView) findViewById(R.id.up__tv_photo_name)).setText("请拍摄" + StringUtils.object2String(getIntent().getStringExtra("photoName")));
		btnPhoto = (Button) findViewById(R.id.up_btn);
		btnPhoto.setOnClickListener(this);
		findViewById(R.id.up_btn_next).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.up_btn:
			File f = new File(Files.mkdir(this), localTempImgFileName);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("orientation", 0);
			// EXTRA_OUTPUT makes the camera save the full image to f. onActivityResult therefore
			// reads the file and ignores the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			startActivityForResult(intent, REQUEST_PHOTO);
			break;
		case R.id.up_btn_next:
			// Nothing is sent until a photo has been decoded, so pressing next first only shows a
			// toast.
			if ("".equals(resultStr)) {
				Toast.makeText(this, "请拍照", Toast.LENGTH_SHORT).show();
			} else {
				String usermp = ((AppContext) getApplicationContext()).getUserMobileNumber();
				new UploadTask().execute(usermp, cardPayData.getString("orderNo"), resultStr);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the camera is cancelled, resultStr and the button image stay as they were.
		if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
			File f = new File(Files.mkdir(this), localTempImgFileName);
			Options opts = new BitmapFactory.Options();
			// Subsampling decodes only a fraction of the pixels in each direction. This keeps both
			// the bitmap and its encoded string small.
			opts.inSampleSize = 10;
			Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
			// If the file is missing or cannot be read, resultStr keeps its previous value, which
			// is "" if no photo has succeeded yet.
			if (bitmap == null) {
				Toast.makeText(this, "获取照片失败", Toast.LENGTH_SHORT).show();
				return;
			}
			resultStr = BitmapUtil.Bitmap2String(bitmap);
			btnPhoto.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), bitmap), null,
					null);
		}
	}

	class UploadTask extends ProgressTask<String> {
		UploadTask() {
			super(UploadPhotoActivity.this);
		}

		@Override
		protected Dialog newDialog() {
			Dialog pd = super.newDialog();
			// Keeps the progress dialog up for the whole upload, even when the user taps outside
			// it.
			pd.setCanceledOnTouchOutside(false);
			return pd;
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("PRDORDNO", params[1]);
			// SIGN_PIC is sent empty because this upload carries only the photo.
			map.put("SIGN_PIC", "");
			map.put("PIC_STR", params[2]);
			return NetCommunicate.getData(URLUtil.getURL(UploadPhotoActivity.this, "800666"), map);
		}

		@Override
		protected void onOk(Map<String, Object> result) {
			Intent it = new Intent(UploadPhotoActivity.this, PayByCardConfirmActivity.class);
			it.putExtra("CardPayData", cardPayData);
			it.putExtra("value", value);
			startActivity(it);
			// Finishing here means pressing back on the confirm screen does not return to the
			// photo step.
			finish();
		}
	}
}
