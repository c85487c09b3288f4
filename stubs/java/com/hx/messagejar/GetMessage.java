/*
 * Stand-in for the com.hx.messagejar library (not served by any registry): getTest hands the
 * listener a transaction id for this phone, synchronously, before it returns (the app reads the
 * string right after the call). The id is the phone's ANDROID_ID and the current time in ms.
 */
package com.hx.messagejar;

import android.content.Context;
import android.provider.Settings;

public class GetMessage {

	public void getTest(Context context, InfoListener listener) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		listener.returnStr((id == null ? "0" : id) + System.currentTimeMillis());
	}
}
