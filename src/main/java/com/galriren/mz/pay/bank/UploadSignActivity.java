/*
 * Collects a handwritten cardholder signature on a touch drawing view, uploads it with the
 * card-payment data and the device location, then routes the user onward based on the server
 * reply. onCreate reads the payment fields from the "CardPayData" bundle and builds the view. The
 * OK button encodes the cached signature bitmap to a string and starts UploadSignTask, which shows
 * a loading dialog, posts the parameters to the "800301" URL in the background and, on success,
 * calls goPay. goPay repacks every payment field into a new bundle and opens either the
 * photo-upload screen or the card-pay confirmation screen. The painted flag, set by PaintView's
 * touch handler and cleared by the clear button, decides whether upload may start.
 */
package com.galriren.mz.pay.bank;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowDialog;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.activitys.UploadPhotoActivity;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.service.PayByCardConfirmActivity;
import com.galriren.mz.pay.utils.BitmapUtil;
import com.galriren.mz.pay.utils.PinUtils;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 处理平板上传签名
 */
public class UploadSignActivity extends BaseActivity {

	public static final int BRUSH_COLOR = Color.BLACK;
	public static final int BACKGROUND_COLOR = Color.WHITE;
	private Button btnUpload;
	private Bitmap bitmap;
	private String signStr;
	private int width;
	private int height;
	private String orderNo; // 订单号
	private String cardNo; // 卡号
	private String money; // 金额
	private String payPwd; // 密码控件加密密码
	private String ZmkDeKey; // 银联加密密码密钥
	private String value;
	private String rateType; // 费率类型
	private String period; // 账单周期
	private String payType;
	private String encbatch; // 交易批次号
	private String trmmodno; // 设备号
	private String randomNum; // 随机数
	private String encTrackData; // 磁道信息
	private String tratyp; // 设备类型
	private String DCdata;// 密码控件加密的信息
	private String ICnumber;
	private ShowDialog dialog;// 加载动画
	private Handler handler;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_sign);
		// Only a message with what equal to 1 has an effect: it cancels the loading dialog and
		// shows a network-timeout toast; every other value is ignored.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					dialog.cancel();
					Toast.makeText(getApplicationContext(), "网络环境较差，传输超时！",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		// PaintView.init reads width and height, so they must be set before initView runs; a
		// 1080x1920 screen gives a 1080x1870 drawing cache.
		height = dm.heightPixels - 50;
		// The "CardPayData" bundle is a precondition; if the extra is absent, b is null and the
		// first getString throws.
		Bundle b = getIntent().getBundleExtra("CardPayData");
		tratyp = b.getString("tratyp");
		money = b.getString("TXAMT");
		trmmodno = b.getString("trmmodno");
		randomNum = b.getString("randomNum");// 随机数
		encTrackData = b.getString("encTrackData");// 磁道信息加密数据

		rateType = b.getString("RATE_TYPE");
		period = b.getString("PERIOD");
		payType = b.getString("PAY_TYPE");
		encbatch = b.getString("ENCBATCH");
		payPwd = b.getString("PAYPWD");
		DCdata = b.getString("DCdata");
		ICnumber = b.getString("ICnumber");

		// value is sent as TXNTYPE in the upload and forwarded unchanged to the next screen by
		// goPay.
		value = getIntent().getStringExtra("value");
		initView();
	}

	PaintView mView;

	private void initView() {
		mView = new PaintView(this);
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.tablet_view);
		frameLayout.addView(mView);
		// TXT 显示金额文字
		LinearLayout linearlayout = new LinearLayout(this);
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		TextView showMoney = new TextView(this);
		TextView show = new TextView(this);
		showMoney.setText("支付金额：" + money + " 元");

		show.setText("刷卡交易时必须有持卡人的真实有效签名，否则您将可能无\n法收到清算资金，本公司不承担因此所产生的交易风险。 ");
		showMoney.setTextSize(16);
		show.setTextSize(16);
		showMoney.setGravity(Gravity.RIGHT);
		show.setGravity(Gravity.RIGHT);
		linearlayout.addView(show);
		linearlayout.addView(showMoney);
		linearlayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The text layout is added after mView, so FrameLayout draws it over the top of the
		// signing area.
		frameLayout.addView(linearlayout);
		mView.requestFocus();
		Button btnClear = (Button) findViewById(R.id.btn_upload_sign_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mView.clear();
				// Resetting painted makes the next OK press show "未签名" until the pad is touched
				// again.
				painted = false;
			}
		});

		btnUpload = (Button) findViewById(R.id.btn_upload_sign_ok);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only strokes finished with ACTION_UP are in the cache bitmap; a stroke still in
				// progress is not encoded.
				bitmap = mView.getCachebBitmap();
				signStr = BitmapUtil.Bitmap2String(bitmap);
				if (painted) {
					uploadSign();
					// Disabling the button blocks duplicate uploads; onPostExecute enables it
					// again whatever the result.
					btnUpload.setEnabled(false);
				} else {
					Toast.makeText(UploadSignActivity.this, "未签名", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void uploadSign() {
		// Nothing is uploaded when the bitmap could not be encoded to a string.
		if (signStr != null) {
			String version = getVersion() + "";
			AppContext sa = (AppContext) getApplication();
			String latitude = sa.getLatitude();
			String longitude = sa.getLongitude();
			String province = sa.getProvince();
			String city = sa.getCity();
			String district = sa.getDistrict();
			String address = sa.getAddress();
			// A missing stored username is sent as an empty string.
			SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
			String userMp = preferences.getString("username", "");
			UploadSignTask signTask = new UploadSignTask();
			// The fifteen arguments are positional and must keep the same order as the arg0
			// indexes in doInBackground; for example, the ninth, payType, becomes MEDIATYPE.
			signTask.execute(userMp, money, signStr, encTrackData, randomNum,
					trmmodno, version, value, payType, latitude, longitude,
					province, city, district, address);
		}
	}

	class UploadSignTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected void onPreExecute() {
			// The dialog is kept in the activity field so the timeout handler and onDestroy can
			// close it too.
			dialog = new ShowDialog(UploadSignActivity.this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... arg0) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("USRMP", arg0[0]);
			params.put("TXAMT", arg0[1]);
			params.put("SIGN_PIC", arg0[2]);
			params.put("TracKInf", arg0[3]);
			params.put("RANDOM", arg0[4]);
			params.put("TERMID", arg0[5]);
			params.put("VERSION", arg0[6]);
			params.put("TXNTYPE", arg0[7]);
			params.put("MEDIATYPE", arg0[8]);
			params.put("LATITUDE", arg0[9]);
			params.put("LONGITUDE", arg0[10]);
			params.put("PROVINCE", arg0[11]);
			params.put("CITY", arg0[12]);
			params.put("DISTRICT", arg0[13]);
			params.put("FULLADDRESS", arg0[14]);
			Map<String, Object> response = null;
			// This runs on a worker thread; a null response reaches onPostExecute, which then
			// shows no message at all.
			response = NetCommunicate.getData(
					URLUtil.getURL(UploadSignActivity.this, "800301"), params);

			return response;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// The dialog is dismissed here only while the activity is alive; otherwise onDestroy
			// has already dismissed it.
			if (!isFinishing()) {
				dialog.dismiss();
			}
			btnUpload.setEnabled(true);
			if (result != null) {
				// "000000" goes on to payment, "099990" hands off to checkLogin, and any other
				// code shows RSPMSG as a toast.
				if ("000000".equals(result.get("RSPCOD"))) {
					// ORD_ID is converted with toString directly, so a success reply must include
					// it; the other fields go through object2String.
					orderNo = result.get("ORD_ID").toString();
					cardNo = StringUtils.object2String(result.get("ACCOUNT"));
					ZmkDeKey = StringUtils.object2String(result.get("PINKEY"));

					String photos = StringUtils.object2String(result
							.get("PHOTO_NUM"));
					String photoName = StringUtils.object2String(result
							.get("PHOTO_NAME"));
					goPay(photos, photoName);
				}else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				}else {
					Toast.makeText(UploadSignActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 获取订单资源信息 是否需要拍照
	 * 
	 * @param photos
	 * @param photoName
	 */
	private void goPay(String photos, String photoName) {
		Intent it = new Intent();
		Bundle b = new Bundle();
		// A non-empty key is decrypted with PinUtils.UnionDecryptData and upper-cased; a null or
		// empty key is forwarded as "".
		if (ZmkDeKey != null && !"".equals(ZmkDeKey)) {
			ZmkDeKey = PinUtils.UnionDecryptData(
					"0123456789ABCDEF1111111111111111", ZmkDeKey).toUpperCase();
		} else {
			ZmkDeKey = "";
		}
		b.putString("ZMKDEKEY", ZmkDeKey);
		b.putString("tratyp", tratyp);
		b.putString("orderNo", orderNo);
		b.putString("orderMoney", money);
		b.putString("trmmodno", trmmodno);
		b.putString("cardNo", cardNo);
		b.putString("randomNum", randomNum);
		b.putString("encTrackData", encTrackData);

		b.putString("RATE_TYPE", rateType);
		b.putString("PERIOD", period);
		b.putString("PAY_TYPE", payType);
		b.putString("ENCBATCH", encbatch);
		b.putString("PAYPWD", payPwd);
		b.putString("DCdata", DCdata);
		b.putString("ICnumber", ICnumber);
		it.putExtra("CardPayData", b);
		it.putExtra("value", value);

		// Only photos equal to "1" opens UploadPhotoActivity with the photo name; any other value,
		// including empty, goes straight to PayByCardConfirmActivity.
		if ("1".equals(photos)) {
			it.putExtra("photoName", photoName);
			it.putExtra("photos", photos);
			it.setClass(UploadSignActivity.this, UploadPhotoActivity.class);
		} else {
			it.setClass(UploadSignActivity.this, PayByCardConfirmActivity.class);
		}
		startActivity(it);
		// Finishing removes the signing screen, so pressing back from the next screen does not
		// return here.
		finish();
	}

	/**
	 * 显示结果
	 * 
	 * @param code
	 * @param msg
	 */
	private void showMsg(String code, String msg) {

		// Opens ShowMsgActivity, passing the result code and message as extras.
		Intent it = new Intent(UploadSignActivity.this, ShowMsgActivity.class);
		it.putExtra("code", code);
		it.putExtra("msg", msg);
		startActivity(it);

	}

	/**
	 * Touch input builds a live Path; when the finger lifts, the path is drawn into an off-screen
	 * bitmap that holds the signature, and onDraw shows that bitmap plus the live path.
	 */
	class PaintView extends View {

		private Paint p;
		private Paint paint;
		private Path path;
		private float cur_x, cur_y;
		private Canvas cacheCanvas;
		private Bitmap cachebBitmap;

		public Bitmap getCachebBitmap() {
			return cachebBitmap;
		}

		public PaintView(Context context) {
			super(context);
			init();
		}

		private void init() {

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(BRUSH_COLOR);

			p = new Paint();
			p.setAntiAlias(true);
			p.setStrokeWidth(2);
			p.setStyle(Paint.Style.FILL);
			p.setColor(BRUSH_COLOR);
			p.setTextSize(SPACE);

			path = new Path();

			// The cache is filled with the background colour at once, so the encoded signature is
			// black strokes on white.
			cachebBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			cacheCanvas = new Canvas(cachebBitmap);
			cacheCanvas.drawColor(BACKGROUND_COLOR);
		}

		private static final int SPACE = 25;

		public void clear() {
			if (cacheCanvas != null) {
				// The whole cache is painted over with the background, and the stroke colour is
				// set back to black for later strokes.
				paint.setColor(BACKGROUND_COLOR);
				cacheCanvas.drawPaint(paint);
				paint.setColor(Color.BLACK);
				cacheCanvas.drawColor(BACKGROUND_COLOR);
				invalidate();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(cachebBitmap, 0, 0, null);
			canvas.drawPath(path, paint);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {

			// The cache only ever grows: a 1080x1870 cache in a 1080x1900 view is replaced by a
			// 1080x1900 bitmap with the old content copied to the origin, while a cache that
			// already covers the view is kept as is.
			int curW = cachebBitmap != null ? cachebBitmap.getWidth() : 0;
			int curH = cachebBitmap != null ? cachebBitmap.getHeight() : 0;
			if (curW >= w && curH >= h) {
				return;
			}
			if (curW < w) {
				curW = w;
			}
			if (curH < h) {
				curH = h;
			}

			Bitmap newBitmap = Bitmap.createBitmap(curW, curH,
					Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
			if (cachebBitmap != null) {
				newCanvas.drawBitmap(cachebBitmap, 0, 0, null);
			}
			cachebBitmap = newBitmap;
			cacheCanvas = newCanvas;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Any touch counts as signing, even a tap without movement.
			painted = true;
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				cur_x = x;
				cur_y = y;
				path.moveTo(cur_x, cur_y);
				break;
			case MotionEvent.ACTION_MOVE:
				// The previous point is used as the control point and the new point as the end,
				// which smooths the stroke between touch samples.
				path.quadTo(cur_x, cur_y, x, y);
				cur_x = x;
				cur_y = y;
				break;
			case MotionEvent.ACTION_UP:
				// Committing and then resetting the path keeps finished strokes only in the cache,
				// so onDraw does not draw them twice.
				cacheCanvas.drawPath(path, paint);
				path.reset();
				break;
			}
			invalidate();
			// Returning true consumes ACTION_DOWN, which is needed for the later MOVE and UP
			// events of the same gesture to arrive here.
			return true;
		}
	}

	private boolean painted = false;

	/**
	 * When external storage is mounted, writes the bitmap as a JPEG at quality 90 into the
	 * "beikePaySign" folder; the stream is opened in append mode and I/O errors are only printed.
	 */
	private static void savePic(Bitmap b, String strFileName) {
		boolean sdExist = android.os.Environment
				.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdExist) {
			File sdFile = new File(Environment.getExternalStorageDirectory(),
					"beikePaySign");
			if (!sdFile.exists()) {
				sdFile.mkdir();
			}
			File file = new File(sdFile, strFileName);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file, true);
				if (fos != null) {
					b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.flush();
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
