package com.landicorp.com.message;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.landicorp.com.common.LogUtil;

/**
 * Sends test messages: an SMS through SmsManager, an MMS by handing the picture, number and text
 * to the system's messaging app (the public way for an app to send one).
 */
public class MessageSender {

	private static final String TAG = "landi_tag_MessageSender";
	private Context context;

	public MessageSender(Context context) {
		this.context = context;
	}

	public void sendSms(String to, String text) {
		SmsManager.getDefault().sendTextMessage(to, null, text, null, null);
		LogUtil.log(TAG, "SMS to " + to);
	}

	/** True when a messaging app took the MMS. */
	public boolean sendMms(String to, String attachmentUri, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachmentUri));
		intent.putExtra("address", to);
		intent.putExtra("sms_body", text);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			LogUtil.log(TAG, "MMS: no messaging app");
			return false;
		}
	}
}
