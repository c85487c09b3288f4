/*
 * Takes four photos with the camera and uploads them to 800225 together with any bank details
 * passed in. BUTTONS, KEYS and pics are parallel arrays: slot i is the i-th button, the request
 * code of its camera call, the request key and the encoded photo. onActivityResult fills a slot,
 * upload is refused until all four slots are filled, and UploadTask sends them.
 */
package com.galriren.mz.pay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.loader.Files;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.BitmapUtil;
import com.galriren.mz.pay.utils.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 实名认证照片：身份证正反面、银行卡正反面，拍好后提交 800225。
 * 从 BankInforActivity 来时（message=uploadAll）带着 extra bankInfo，与照片一起提交。
 */
public class RealNameAuthenticationActivity extends BaseActivity implements View.OnClickListener {

	private static final int[] BUTTONS = { R.id.btn_real_name_authentication_add_id_card_front,
			R.id.btn_real_name_authentication_add_id_card_side, R.id.btn_bank_front, R.id.btn_bank_side };
	private static final String[] KEYS = { "IDPIC_FRONT", "IDPIC_BACK", "BANKPIC_FRONT", "BANKPIC_BACK" };
	private static final String TEMP_FILE = "pic.jpg";
	/**
	 * A null entry means that photo has not been taken yet.
	 */
	private final String[] pics = new String[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.real_name_authentication);
		((TextView) findViewById(R.id.title)).setText("实名认证");
		findViewById(R.id.back).setOnClickListener(this);
		for (int id : BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.btn_real_name_authentication_upload).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
			return;
		}
		for (int i = 0; i < BUTTONS.length; i++) {
			if (id == BUTTONS[i]) {
				takePicture(i);
				return;
			}
		}
		if (id == R.id.btn_real_name_authentication_upload) {
			for (String pic : pics) {
				if (pic == null) {
					Toast.makeText(this, "请拍齐四张照片", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			new UploadTask().execute();
		}
	}

	private void takePicture(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its image to this fixed file in the directory from Files.mkdir, and
		// onActivityResult reads it back from there.
		Uri u = Uri.fromFile(new File(Files.mkdir(this), TEMP_FILE));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
		// The slot index is the request code, so the result can be mapped back to its button and
		// key.
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture leaves the slot as it was, keeping any earlier photo; request codes
		// outside 0 to 3 are ignored.
		if (resultCode != RESULT_OK || requestCode < 0 || requestCode >= BUTTONS.length) {
			return;
		}
		// 每次拍照都写同一个文件，所以拍完马上转成字符串
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes at one eighth of the width and height, so a 4000 by 3000 photo becomes 500 by
		// 375 and far fewer pixels are encoded and shown.
		opts.inSampleSize = 8;
		Bitmap bitmap = BitmapFactory.decodeFile(new File(Files.mkdir(this), TEMP_FILE).getAbsolutePath(), opts);
		if (bitmap == null) {
			Toast.makeText(this, "获取照片失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// The same reduced bitmap is encoded for upload and set on the button as its preview.
		pics[requestCode] = BitmapUtil.Bitmap2String(bitmap);
		((Button) findViewById(BUTTONS[requestCode])).setCompoundDrawablesWithIntrinsicBounds(null,
				new BitmapDrawable(getResources(), bitmap), null, null);
	}

	class UploadTask extends ReplyTask<Void> {
		UploadTask() {
			super(RealNameAuthenticationActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Applied after super.onPreExecute(), so the user cannot dismiss the inherited dialog
			// during the upload.
			dialog.setCancelable(false);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, Object> doInBackground(Void... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			Object bankInfo = getIntent().getSerializableExtra("bankInfo");
			// Bank details are merged first and USRMP and the four photos are put afterwards, so
			// those keys win over any of the same name. Without the extra, only the photos and
			// mobile number are sent.
			if (bankInfo instanceof Map) {
				map.putAll((Map<String, Object>) bankInfo);
			}
			map.put("USRMP", ((AppContext) getApplicationContext()).getUserMobileNumber());
			for (int i = 0; i < KEYS.length; i++) {
				map.put(KEYS[i], pics[i]);
			}
			return NetCommunicate.getData(URLUtil.getURL(RealNameAuthenticationActivity.this, "800225"), map);
		}

		@Override
		protected void onOk(Map<String, Object> result) {
			showMsg(result);
		}
	}
}
