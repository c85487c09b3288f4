/*
 * A screen drives the reader in this order: init chooses the driver and the connection, connect
 * must follow before any reading call, and startTransfer then reports the card through a
 * TransferListener.
 */
package com.galriren.mz.pay.service;

import android.content.Context;

import com.galriren.mz.pay.posutils.TransferListener;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * 新大陆 ME3x 刷卡器的操作：初始化、连接、读设备信息、发起交易、密码输入。
 * 这些调用都会阻塞，界面在工作线程里调用。
 */
public interface DeviceController {

	/** driverName 为驱动类名，params 为连接方式，listener 收到连接断开事件 */
	void init(Context context, String driverName, DeviceConnParams params,
			DeviceEventListener<ConnectionCloseEvent> listener);

	/** 连接失败时抛出异常 */
	void connect();

	/**
	 * In DeviceControllerImpl this does nothing unless a device is connected; otherwise it
	 * disconnects and sends a ConnectionCloseEvent to the listener given to init.
	 */
	void disConnect();

	/**
	 * DeviceControllerImpl throws IllegalStateException here when no device is connected.
	 */
	DeviceInfo getDeviceInfo();

	/**
	 * Returns the params from the last init, or null before any init.
	 */
	DeviceConnParams getDeviceConnParams();

	/** 等待刷卡或插卡，结果通过 listener 返回 */
	void startTransfer(ModuleType[] modules, String msg, BigDecimal amt, long timeout, TimeUnit unit,
			TransferListener listener);

	/** 在刷卡器键盘上输入密码，等待输入完成；取消时返回 null */
	PinInputEvent startPininput(String acctHash, int maxLength, String msg);

	/** 同上，结果交给 listener */
	void startPininput(String acctHash, int maxLength, String msg, DeviceEventListener<PinInputEvent> listener);

	/** 当前卡片的磁道信息 */
	SwipResult getTrackText(int timeout);
}
