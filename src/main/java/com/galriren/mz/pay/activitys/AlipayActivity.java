/*
 * Shows a payment QR code for the logged-in user and lets them set an amount. onCreate draws the
 * code from the ATSRT extra. The amount button starts SetFuKuanTxamtActivity for a result,
 * onActivityResult posts 900222 through QTTask with the returned txamt, and a successful reply
 * redraws the code from BUSCONTENT. payType and the protected setView and bindViews let the same
 * flow run with another layout and pay type.
 */
package com.galriren.mz.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝收款: shows the payment payload ATSRT (BUSCONTENT of 900222) as a QR code with the user's
 * name and mobile. "设置金额" asks SetFuKuanTxamtActivity for an amount ("txamt") and fetches a new
 * payload for it with 900222.
 */
public class AlipayActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * This request code is matched in onActivityResult, so only the amount screen's result
	 * triggers a new code.
	 */
	private static final int REQUEST_TXAMT = 1;
	/** 900222 PAY_TYPE: "0502" Alipay, "0402" WeChat. */
	protected String payType = "0502";
	protected TextView tvPic;
	private String usermp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setView runs before showQRCode because tvPic is bound only there.
		setView();
		usermp = ((AppContext) getApplicationContext()).getUserMobileNumber();
		showQRCode(getIntent().getStringExtra("ATSRT"));
	}

	/**
	 * Sets the layout and binds its views: back, set amount, name, mobile and the QR picture.
	 */
	protected void setView() {
		setContentView(R.layout.activity_alipay);
		bindViews(R.id.alipay_tv_back, R.id.alipay_tv_set_txamt, R.id.tv_alipay_user, R.id.tv_alipay_id,
				R.id.alipay_tv_pic);
	}

	/**
	 * Taking the ids as arguments lets another layout bind the same five roles. Name and mobile
	 * are read from AppContext at bind time.
	 */
	protected void bindViews(int back, int setTxamt, int user, int id, int pic) {
		findViewById(back).setOnClickListener(this);
		findViewById(setTxamt).setOnClickListener(this);
		AppContext app = (AppContext) getApplicationContext();
		((TextView) findViewById(user)).setText(StringUtils.object2String(app.getCustName()));
		((TextView) findViewById(id)).setText(StringUtils.object2String(app.getUserMobileNumber()));
		tvPic = (TextView) findViewById(pic);
	}

	@Override
	public void onClick(View v) {
		// Both back ids finish; any other click, here the amount button, opens the amount screen.
		if (v.getId() == R.id.alipay_tv_back || v.getId() == R.id.wechat_tv_back) {
			finish();
		} else {
			startActivityForResult(new Intent(this, SetFuKuanTxamtActivity.class), REQUEST_TXAMT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled amount screen or a missing intent brings nothing here, so the current code
		// stays on screen.
		if (requestCode == REQUEST_TXAMT && resultCode == RESULT_OK && data != null) {
			// Arguments go to QTTask in the order USRMP, AMOUNT, RATE_TYPE, PAY_TYPE, and
			// RATE_TYPE is always CHNEL05 here.
			new QTTask().execute(usermp, data.getStringExtra("txamt"), "CHNEL05", payType);
		}
	}

	private void showQRCode(String content) {
		Bitmap bitmap = createQRCode(content, 600);
		// On failure the old drawable stays, so a bad payload never blanks a code already shown.
		if (bitmap == null) {
			Toast.makeText(this, "二维码生成失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// The bitmap is set as the top compound drawable at its intrinsic size, above the view's
		// text.
		tvPic.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), bitmap), null, null);
	}

	/**
	 * Encodes content as a size x size black-on-white QR code; null if it cannot be encoded (e.g.
	 * empty).
	 */
	private static Bitmap createQRCode(String content, int size) {
		if (content == null || "".equals(content)) {
			return null;
		}
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// MARGIN 1 gives a one-module quiet zone, and the UTF-8 hint lets non-ASCII payloads
			// encode.
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
			// There is one ARGB int per pixel in row-major order. With size 600 that is 360000
			// entries, and pixel (x, y) sits at y*600+x.
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
			return bitmap;
		} catch (WriterException e) {
			return null;
		}
	}

	/**
	 * 900222 for the new amount, as QuickPaymentActivity.QTTask: ONLINEPAYLST.BUSCONTENT is the new
	 * payload.
	 */
	class QTTask extends AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(AlipayActivity.this);
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("AMOUNT", params[1]);
			map.put("RATE_TYPE", params[2]);
			map.put("PAY_TYPE", params[3]);
			return NetCommunicate.getData(URLUtil.getURL(AlipayActivity.this, "900222"), map);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// The dialog is closed before any toast or redraw.
			pd.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// The success reply nests the payload one level down, in the ONLINEPAYLST map.
					Map<String, Object> map = (Map<String, Object>) result.get("ONLINEPAYLST");
					showQRCode(StringUtils.object2String(map.get("BUSCONTENT")));
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(AlipayActivity.this, StringUtils.object2String(result.get("RSPMSG")),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(AlipayActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
