/*
 * Runs a card-reader payment in three server steps after the cardholder signs. The sign button
 * encodes the PaintView bitmap and starts BuildOrderTask. Its success stores the order number and
 * updates the card number and PIN key on the card data, then starts UploadSignTask with the
 * signature and the app's location fields. That success swaps in the confirm layout, where pay
 * builds the PIN block and PayTask sends everything. PayTask's outcome, success or refusal, goes
 * to ShowMsgActivity. The credit flag, fixed in onCreate from the order type, picks the repayment
 * or transfer endpoint for the first and last steps.
 */
package com.galriren.mz.pay.bank;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowDialog;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.beans.BankInfoBean;
import com.galriren.mz.pay.beans.EmvCardInfo;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.BitmapUtil;
import com.galriren.mz.pay.utils.PinDes;
import com.galriren.mz.pay.utils.PinUtils;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs and pays a card-funded transfer (转账汇款) or credit-card repayment (信用卡还款) read by a
 * card reader (extra "orderInfo"): the cardholder signs, the order is built from the card read
 * (800722 transfer / 800712 repayment), the signature is filed with it (800241), then the
 * confirm view takes the card PIN and pays (800723 transfer / 800713 repayment); the result
 * shows in ShowMsgActivity.
 */
public class SignUploadActivity extends BaseActivity {

	private OrderBean orderInfo;
	/**
	 * Read once in onCreate. BuildOrderTask then overwrites its card number and PIN key with the
	 * server's reply, and pay and the confirm view use those values.
	 */
	private EmvCardInfo emvCard;
	private boolean credit; // 信用卡还款, else 转账汇款
	private String userMp;
	/**
	 * Holds the encoded signature from the sign click until UploadSignTask sends it.
	 */
	private String signStr;
	/**
	 * Empty until BuildOrderTask succeeds. After that the upload, the confirm view and PayTask all
	 * use it.
	 */
	private String orderNo;
	private PaintView mView;
	private View btnUpload;
	private EditText etPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_sign);
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		emvCard = orderInfo.getEmvCardInfo();
		// Any order type other than 信用卡还款 is handled as a transfer.
		credit = "信用卡还款".equals(orderInfo.getOrderType());
		userMp = ((AppContext) getApplicationContext()).getUserMobileNumber();

		mView = new PaintView(this);
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.tablet_view);
		frameLayout.addView(mView);
		TextView show = new TextView(this);
		show.setText(orderInfo.getOrderType() + "金额：" + orderInfo.getAmountSum() + " 元\n请持卡人签名确认");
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
				// isPainted turns true on the first touch, so a single tap counts as a signature.
				if (mView.isPainted()) {
					signStr = BitmapUtil.Bitmap2String(mView.getCachebBitmap());
					// Disabling the button blocks a second order while this one is built. StepTask
					// enables it again after each reply.
					btnUpload.setEnabled(false);
					BankInfoBean bank = orderInfo.getReceiptBankInfo();
					// BuildOrderTask reads these nine arguments by index, so their order must
					// match the keys set there.
					new BuildOrderTask().execute(userMp, orderInfo.getAmountSum(),
							bank.getBankNum(), bank.getHolderName(), emvCard.getTrack(),
							emvCard.getEncTrackRandom(), emvCard.getTrmmodno(),
							emvCard.getMediaType(), "" + getVersion());
				} else {
					Toast.makeText(SignUploadActivity.this, "未签名", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** The order, the payee and the card that pays, with the PIN field when the reader took none. */
	private void initConfirmView() {
		// Replacing the content view removes the signing pad. This runs only after the signature
		// has been filed and orderNo is set.
		setContentView(R.layout.account_transfer_confirm_activity);
		BankInfoBean bank = orderInfo.getReceiptBankInfo();
		((TextView) findViewById(R.id.atca_tv_order_id)).setText(orderNo);
		((TextView) findViewById(R.id.atca_tv_order_type)).setText(orderInfo.getOrderType());
		((TextView) findViewById(R.id.atca_tv_order_amount)).setText(orderInfo.getAmountSum() + "元");
		((TextView) findViewById(R.id.atca_tv_receipt_bank_no)).setText(StringUtils.hideString(bank.getBankNum(), 4, 4));
		((TextView) findViewById(R.id.atca_tv_receipt_holder_name)).setText(bank.getHolderName());
		((TextView) findViewById(R.id.atca_tv_repay_bank_no)).setText(StringUtils.hideString(emvCard.getCardNo(), 4, 4));
		etPwd = (EditText) findViewById(R.id.atca_et_repay_pwd);
		// If the reader already captured the PIN, the PIN field is hidden and pay uses the
		// reader's value.
		if (!"".equals(StringUtils.object2String(emvCard.getPayPwd()))) {
			findViewById(R.id.atca_ll_pwd).setVisibility(View.GONE);
		}
		findViewById(R.id.atca_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.account_transfer_confirm_pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
	}

	/** The PIN block as BalanceQueryActivity makes it: a reader's own PIN is first decrypted. */
	private void pay() {
		String payWd = StringUtils.object2String(emvCard.getPayPwd());
		if ("".equals(payWd)) {
			payWd = etPwd.getText().toString().trim();
			// For a typed PIN, only a minimum length of 6 is checked.
			if (payWd.length() < 6) {
				Toast.makeText(this, "请输入6位银行卡密码", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// A cardholder mobile number is required for every payment and is sent as MOBILE.
		String mobile = ((EditText) findViewById(R.id.atca_et_phone)).getText().toString().trim();
		if ("".equals(mobile)) {
			Toast.makeText(this, "请输入持卡人手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		String pinKey = "" + ((AppContext) getApplicationContext()).getPinKey();
		String tratyp = emvCard.getTratyp();
		// Records whether the reader supplied the PIN. It decides the X08 and 08 case below.
		boolean readerPin = !"".equals(StringUtils.object2String(emvCard.getPayPwd()));
		// For L01, the reader value carries its own random part in its last 8 characters. Those
		// characters go between fixed hex pieces to form the random key, and the rest is the
		// encrypted PIN; a 24-character value splits into 16 and 8. The key sent back as PINKEY is
		// decrypted, the PIN is decrypted with a key derived from it and that random, and
		// pinResultMak encrypts it again under the app's pin key.
		if ("L01".equals(tratyp)) {
			String randomKey = "FF" + payWd.substring(payWd.length() - 8) + "313233";
			String encPwd = payWd.substring(0, payWd.length() - 8);
			String zmkKey = PinUtils.UnionDecryptData("0123456789ABCDEF1111111111111111", emvCard.getPinkey()).toUpperCase();
			payWd = PinUtils.UnionDecryptData(PinUtils.GenRandomKey(zmkKey, randomKey), encPwd);
			payWd = PinDes.pinResultMak(PinDes.ZMK, pinKey, payWd);
		} else if ("L04".equals(tratyp) || "L08".equals(tratyp)
				|| (("X08".equals(tratyp) || "08".equals(tratyp)) && readerPin)) {
			// These types use the same steps as L01, but the random comes from getPinRandom and
			// the whole value is the encrypted PIN.
			String zmkKey = PinUtils.UnionDecryptData("0123456789ABCDEF1111111111111111", emvCard.getPinkey()).toUpperCase();
			payWd = PinUtils.UnionDecryptData(PinUtils.GenRandomKey(zmkKey, emvCard.getPinRandom()), payWd);
			payWd = PinDes.pinResultMak(PinDes.ZMK, pinKey, payWd);
		} else {
			// Every other case, including a typed PIN for X08 or 08, goes straight to pinResultMak
			// with the card number as an extra input.
			payWd = PinDes.pinResultMak(PinDes.ZMK, pinKey, emvCard.getCardNo(), payWd);
		}
		// PayTask reads these fifteen arguments by index, so their order must match the keys set
		// there.
		new PayTask().execute(userMp, orderNo, emvCard.getTrmmodno(), tratyp, emvCard.getCardNo(),
				payWd, emvCard.getTrack(), emvCard.getEncTrackRandom(), emvCard.getMediaType(),
				emvCard.getPeriod(), emvCard.getEncBatch(), emvCard.getDCdata(),
				emvCard.getICnumber(), mobile, "" + getVersion());
	}

	/**
	 * Used only for the final result. PayTask finishes this activity right after calling it.
	 */
	private void showMsg(String code, String msg) {
		Intent it = new Intent(this, ShowMsgActivity.class);
		it.putExtra("code", code);
		it.putExtra("msg", msg);
		startActivity(it);
	}

	/** Shared by the three steps: the dialog, and the null / 099990 / error replies. */
	abstract class StepTask extends AsyncTask<String, Integer, Map<String, Object>> {
		/**
		 * Each task has its own dialog, created in onPreExecute. It is not cancelable, so back
		 * does not dismiss it while the request runs.
		 */
		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(SignUploadActivity.this);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// dismiss is skipped once the activity is finishing.
			if (!isFinishing()) {
				dialog.dismiss();
			}
			// Enabled again after every reply, success or not, so after a failed build or upload
			// the sign button works again.
			btnUpload.setEnabled(true);
			if (result == null) {
				Toast.makeText(SignUploadActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			} else if ("000000".equals(result.get("RSPCOD"))) {
				onSuccess(result);
			} else if ("099990".equals(result.get("RSPCOD"))) {
				checkLogin();
			} else {
				// The default onFailure shows RSPMSG in a toast. PayTask overrides it.
				onFailure(result);
			}
		}

		/**
		 * Called only for RSPCOD 000000; the reply map is never null here.
		 */
		abstract void onSuccess(Map<String, Object> result);

		void onFailure(Map<String, Object> result) {
			Toast.makeText(SignUploadActivity.this, StringUtils.object2String(result.get("RSPMSG")),
					Toast.LENGTH_SHORT).show();
		}
	}

	class BuildOrderTask extends StepTask {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("TXAMT", params[1]);
			map.put("TGETACCNO", params[2]); // 收款卡号
			map.put("TGETACCNM", params[3]); // 收款人
			map.put("TracKInf", params[4]);
			map.put("RANDOM", params[5]);
			map.put("TERMID", params[6]);
			map.put("MEDIATYPE", params[7]);
			map.put("VERSION", params[8]);
			// credit chooses 800712 for a repayment and 800722 for a transfer. PayTask makes the
			// matching choice.
			return NetCommunicate.getData(URLUtil.getURL(SignUploadActivity.this,
					credit ? "800712" : "800722"), map);
		}

		@Override
		void onSuccess(Map<String, Object> result) {
			// ACCOUNT becomes the card number shown on the confirm view and sent as CRDNO. PINKEY
			// is the key pay decrypts on the reader-PIN paths.
			orderNo = StringUtils.object2String(result.get("ORD_ID"));
			emvCard.setCardNo(StringUtils.object2String(result.get("ACCOUNT")));
			emvCard.setPinkey(StringUtils.object2String(result.get("PINKEY")));
			AppContext sa = (AppContext) getApplication();
			// The location values are sent as AppContext holds them. Their order matches the keys
			// in UploadSignTask.
			new UploadSignTask().execute(userMp, orderNo, signStr, sa.getLatitude(),
					sa.getLongitude(), sa.getProvince(), sa.getCity(), sa.getDistrict(),
					sa.getAddress());
		}
	}

	class UploadSignTask extends StepTask {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("ORD_ID", params[1]);
			map.put("SIGN_PIC", params[2]);
			map.put("LATITUDE", params[3]);
			map.put("LONGITUDE", params[4]);
			map.put("PROVINCE", params[5]);
			map.put("CITY", params[6]);
			map.put("DISTRICT", params[7]);
			map.put("FULLADDRESS", params[8]);
			return NetCommunicate.getData(URLUtil.getURL(SignUploadActivity.this, "800241"), map);
		}

		@Override
		void onSuccess(Map<String, Object> result) {
			// The confirm view appears only after the signature has been accepted.
			initConfirmView();
		}
	}

	class PayTask extends StepTask {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("ORD_ID", params[1]);
			map.put("TRMMODNO", params[2]);
			map.put("TRATYP", params[3]);
			map.put("CRDNO", params[4]);
			map.put("PINBLK", params[5]);
			map.put("TRACK", params[6]);
			map.put("CARD_RANDOM", params[7]);
			map.put("MEDIATYPE", params[8]);
			map.put("PERIOD", params[9]);
			map.put("ENCBATCH", params[10]);
			map.put("DCData", params[11]);
			map.put("ICNumber", params[12]);
			map.put("MOBILE", params[13]);
			map.put("VERSION", params[14]);
			return NetCommunicate.getData(URLUtil.getURL(SignUploadActivity.this,
					credit ? "800713" : "800723"), map);
		}

		@Override
		void onSuccess(Map<String, Object> result) {
			done(result);
		}

		@Override
		void onFailure(Map<String, Object> result) {
			// Instead of a toast, a refusal reaches ShowMsgActivity together with its RSPCOD.
			done(result);
		}

		/** Paid or refused, the outcome is final for this order: show it and close. */
		private void done(Map<String, Object> result) {
			showMsg(StringUtils.object2String(result.get("RSPCOD")),
					StringUtils.object2String(result.get("RSPMSG")));
			finish();
		}
	}

	/** The signature pad: strokes are drawn onto a white bitmap the size of the view. */
	public static class PaintView extends View {

		private Paint paint;
		/**
		 * Holds only the stroke being drawn; finished strokes live in cachebBitmap.
		 */
		private Path path = new Path();
		/**
		 * The previous touch point, used as the control point of the next quadTo.
		 */
		private float curX, curY;
		private Bitmap cachebBitmap;
		private Canvas cacheCanvas;
		/**
		 * Turns true on any touch and becomes false again only in clear.
		 */
		private boolean painted;

		public PaintView(Context context) {
			super(context);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
		}

		public Bitmap getCachebBitmap() {
			return cachebBitmap;
		}

		public boolean isPainted() {
			return painted;
		}

		/**
		 * path is left untouched. It is empty between strokes because ACTION_UP resets it.
		 */
		public void clear() {
			if (cacheCanvas != null) {
				cacheCanvas.drawColor(Color.WHITE);
			}
			painted = false;
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Math.max guards against a zero size, which createBitmap rejects. On a resize, the
			// old bitmap is drawn at the top left of a new white one, so strokes survive; any part
			// beyond the new size is cut off.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			if (cachebBitmap != null) {
				canvas.drawBitmap(cachebBitmap, 0, 0, null);
			}
			cachebBitmap = bitmap;
			cacheCanvas = canvas;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (cachebBitmap != null) {
				canvas.drawBitmap(cachebBitmap, 0, 0, null);
			}
			// The live path is drawn over the cached bitmap so a stroke shows while the finger is
			// still moving.
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			painted = true;
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				// The curve ends at the new point, with the previous point as its control point.
				path.quadTo(curX, curY, x, y);
				break;
			case MotionEvent.ACTION_UP:
				if (cacheCanvas != null) {
					// On lift the stroke is drawn into the bitmap and then cleared.
					// getCachebBitmap therefore holds every finished stroke, which is what gets
					// encoded and uploaded.
					cacheCanvas.drawPath(path, paint);
				}
				path.reset();
				break;
			}
			curX = x;
			curY = y;
			invalidate();
			// Returning true keeps the move and up events coming after a down event.
			return true;
		}
	}
}
