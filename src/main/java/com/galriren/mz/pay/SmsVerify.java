/*
 * Runs the two SMS code requests for a phone-verification screen. send checks the number, makes a
 * six-digit random and posts 800000; on success VerifyTask records the phone, calls onSent and
 * starts the 60-second button countdown. Before calling check, the caller should call ready, which
 * passes only once a code was sent to that same phone. check posts 800001 with the same random and
 * calls onChecked on success, and cancel stops the countdown when the screen goes.
 */
package com.galriren.mz.pay;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.Toast;

import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Random;

/**
 * 短信验证码的两步，供验证手机号的界面共用（MobileVerifyActivity、PwdVerifyActivity）：
 * 800000 发送验证码（按钮随后倒计时 60 秒），800001 校验后交给 onChecked。
 */
abstract class SmsVerify {

	private final Activity activity;
	private final Button btnGetVerify;
	private CountDownTimer timer;
	/** 获取验证码时生成，校验时一并送上 */
	private String random = "";
	/** 收到验证码的手机号 */
	private String verifiedPhone = "";

	SmsVerify(Activity activity, Button btnGetVerify) {
		this.activity = activity;
		this.btnGetVerify = btnGetVerify;
	}

	/** 800000 成功，验证码已发往手机 */
	protected void onSent() {
	}

	/** 800000 被拒（例如手机号已注册） */
	protected void onSendRefused(String msg) {
		toast(msg);
	}

	/** 800001 成功：phone 的验证码正确 */
	protected abstract void onChecked(String phone);

	/** 获取验证码 */
	void send(String phone) {
		if (!phone.matches("^1\\d{10}$")) {
			toast("请输入正确的手机号码");
			return;
		}
		// nextInt(900000) yields 0 to 899999, so the value is always six digits, 100000 to 999999.
		// It is kept here for the later 800001 request.
		random = String.valueOf(100000 + new Random().nextInt(900000));
		new VerifyTask("800000").execute(phone, random);
	}

	/** 可否校验 phone 的验证码 code；不可时已提示 */
	boolean ready(String phone, String code) {
		// If the field was edited after sending, the phone no longer matches, so a new code must
		// be fetched for the new number.
		if ("".equals(verifiedPhone) || !verifiedPhone.equals(phone)) {
			toast("请先获取验证码");
		} else if ("".equals(code)) {
			toast("请输入验证码");
		} else {
			return true;
		}
		return false;
	}

	/** 校验验证码（先经 ready） */
	void check(String phone, String code) {
		new VerifyTask("800001").execute(phone, random, code);
	}

	/** 界面销毁时停止倒计时 */
	void cancel() {
		if (timer != null) {
			timer.cancel();
		}
	}

	private void toast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	private void startCountDown() {
		btnGetVerify.setEnabled(false);
		timer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 59400 ms left shows 59. The button stays disabled
				// until onFinish.
				btnGetVerify.setText(millisUntilFinished / 1000 + "秒后重发");
			}

			@Override
			public void onFinish() {
				btnGetVerify.setEnabled(true);
				btnGetVerify.setText("获取验证码");
			}
		}.start();
	}

	/** 800000（参数：手机号、随机数）或 800001（再加验证码） */
	class VerifyTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
		private final String code;
		private ShowDialog dialog;
		private String phone;

		VerifyTask(String code) {
			this.code = code;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(activity);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			// The phone is kept for onPostExecute, which records the number that was actually sent
			// even if the field changed meanwhile.
			phone = params[0];
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("RANDOM", params[1]);
			// Only check passes a third value, so VERIFYNUM is absent from 800000.
			if (params.length > 2) {
				map.put("VERIFYNUM", params[2]);
			}
			return NetCommunicate.getMap(URLUtil.getURL(activity, code), map, null);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			dialog.cancel();
			boolean sending = "800000".equals(code);
			if (result == null) {
				toast("网络异常");
			} else if (!"000000".equals(result.get("RSPCOD"))) {
				if (sending) {
					onSendRefused(result.get("RSPMSG").toString());
				} else {
					toast(result.get("RSPMSG").toString());
				}
			} else if (sending) {
				verifiedPhone = phone;
				onSent();
				startCountDown();
				toast("验证码已发送");
			} else {
				onChecked(phone);
			}
			super.onPostExecute(result);
		}
	}
}
