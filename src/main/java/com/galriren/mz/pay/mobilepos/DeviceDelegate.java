/*
 * Turns reader SDK callbacks into messages on one Handler, so UI code can handle them on that
 * handler's thread. Results, meaning a successful connection or the toString text of the card data
 * map, use MSG_RESULT. A failed connection, a disconnect or a timeout uses MSG_PROGRESS, carrying
 * status text.
 */
package com.galriren.mz.pay.mobilepos;

import android.os.Handler;

import com.whty.mpos.api.IDeviceDelegate;

import java.util.HashMap;

/**
 * 天喻刷卡器事件转给界面的 Handler：31 为结果（连接成功的提示，或读卡数据
 * “{cardNumber=…, pin=…, …}”），32 为过程提示。
 */
public class DeviceDelegate implements IDeviceDelegate {

	public static final int MSG_RESULT = 31;
	public static final int MSG_PROGRESS = 32;

	private final Handler handler;

	public DeviceDelegate(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onConnectedDevice(boolean isSuccess) {
		if (isSuccess) {
			handler.obtainMessage(MSG_RESULT, "设备连接成功").sendToTarget();
		} else {
			// A failed connection is sent as progress text rather than as a result, so result
			// handling sees only a connected reader or card data.
			handler.obtainMessage(MSG_PROGRESS, "设备连接失败").sendToTarget();
		}
	}

	@Override
	public void onDisconnectedDevice(boolean isSuccess) {
		handler.obtainMessage(MSG_PROGRESS, "设备断开连接").sendToTarget();
	}

	@Override
	public void onReadCard(HashMap<String, String> cardData) {
		handler.obtainMessage(MSG_RESULT, cardData.toString()).sendToTarget();
	}

	@Override
	public void onTimeout() {
		handler.obtainMessage(MSG_PROGRESS, "刷卡超时，请重新刷卡").sendToTarget();
	}
}
