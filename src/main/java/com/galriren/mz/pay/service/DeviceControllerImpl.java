/*
 * Keeps one ME3x driver, its connection parameters and the close listener, shared by every caller
 * through getInstance. init disconnects the old driver and replaces it, and connect opens the new
 * one. The reading methods go through connected(), which throws unless a driver is connected.
 * startTransfer waits for a card, then reports a swipe directly or wraps a chip read in an
 * EmvController, which ends that transaction with onEmvFinished or onError at most once. init,
 * connect and disConnect share the object's lock; the reading methods do not take it.
 */
package com.galriren.mz.pay.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galriren.mz.pay.posutils.TransferListener;
import com.newland.me.ME3xDriver;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * 新大陆 ME3x 刷卡器的唯一实例，所有新大陆刷卡界面共用。
 */
public class DeviceControllerImpl implements DeviceController {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static DeviceControllerImpl instance;

	/**
	 * Null until init, and replaced on every init.
	 */
	private ME3xDriver driver;
	private DeviceConnParams params;
	private DeviceEventListener<ConnectionCloseEvent> closeListener;

	private DeviceControllerImpl() {
	}

	/**
	 * Synchronized on the class so that two threads cannot each create an instance.
	 */
	public static synchronized DeviceControllerImpl getInstance() {
		if (instance == null) {
			instance = new DeviceControllerImpl();
		}
		return instance;
	}

	@Override
	public synchronized void init(Context context, String driverName, DeviceConnParams params,
			DeviceEventListener<ConnectionCloseEvent> listener) {
		// Only ME3xDriver is accepted, matched by its fully qualified class name.
		if (!ME3xDriver.class.getName().equals(driverName)) {
			throw new IllegalArgumentException("不支持的驱动:" + driverName);
		}
		// 换一台刷卡器前先断开上一台
		disConnect();
		this.driver = new ME3xDriver();
		this.params = params;
		this.closeListener = listener;
	}

	@Override
	public synchronized void connect() {
		if (driver == null) {
			throw new IllegalStateException("设备未初始化");
		}
		// driver.connect reports failure as false; the exception turns that into an error, so
		// callers cannot go on unconnected.
		if (!driver.connect(params)) {
			throw new IllegalStateException("设备连接失败");
		}
	}

	@Override
	public synchronized void disConnect() {
		if (driver != null && driver.isConnected()) {
			driver.disconnect();
			if (closeListener != null) {
				// The event goes to the listener's UI handler, or to a main-thread handler when
				// the listener has none.
				Handler handler = closeListener.getUIHandler();
				closeListener.onEvent(new ConnectionCloseEvent(true),
						handler != null ? handler : new Handler(Looper.getMainLooper()));
			}
		}
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return connected().getDeviceInfo();
	}

	@Override
	public DeviceConnParams getDeviceConnParams() {
		return params;
	}

	@Override
	public void startTransfer(ModuleType[] modules, String msg, BigDecimal amt, long timeout, TimeUnit unit,
			TransferListener listener) {
		// Blocks for up to the timeout converted to milliseconds; for example, 30 with
		// TimeUnit.SECONDS waits 30000 ms.
		int card = connected().waitCard(unit.toMillis(timeout));
		boolean swipe = Arrays.asList(modules).contains(ModuleType.COMMON_SWIPER);
		boolean ic = Arrays.asList(modules).contains(ModuleType.COMMON_ICCARD);
		// A card kind counts only if its module was requested, so a swipe when only COMMON_ICCARD
		// was asked for ends in onOpenCardreaderCanceled.
		if (card == ME3xDriver.SWIPED && swipe) {
			listener.onSwipMagneticCard(driver.readTrack(), amt, 0);
		} else if (card == ME3xDriver.CHIP && ic) {
			EmvTransInfo info = driver.readChip();
			// Each chip card gets its own controller, so its finished flag covers only this one
			// transaction.
			EmvController emv = new EmvController(listener, info);
			try {
				listener.onRequestOnline(emv, info);
			} catch (Exception e) {
				// An exception from the screen's online handling ends the transaction as an error
				// instead of reaching the caller of startTransfer.
				listener.onError(emv, e);
			}
		} else {
			// Covers a timeout, a module that was not requested, or any other wait result.
			listener.onOpenCardreaderCanceled();
		}
	}

	@Override
	public PinInputEvent startPininput(String acctHash, int maxLength, String msg) {
		return connected().inputPin();
	}

	@Override
	public void startPininput(String acctHash, int maxLength, String msg, DeviceEventListener<PinInputEvent> listener) {
		// Blocks until PIN entry ends, then passes the event to the listener on the listener's own
		// UI handler; the event may be null if entry was cancelled.
		listener.onEvent(startPininput(acctHash, maxLength, msg), listener.getUIHandler());
	}

	@Override
	public SwipResult getTrackText(int timeout) {
		return connected().readTrack();
	}

	private ME3xDriver connected() {
		// The field is read once, so the check and the return use the same driver even if init
		// replaces it meanwhile.
		ME3xDriver d = driver;
		if (d == null || !d.isConnected()) {
			throw new IllegalStateException("设备未连接");
		}
		return d;
	}

	/**
	 * 一笔芯片卡交易：界面送回发卡行应答后交易完成，取消则以错误结束。
	 */
	private static class EmvController implements EmvTransController {

		private final TransferListener listener;
		private final EmvTransInfo info;
		/**
		 * Set by whichever of cancelEmv or secondIssuance comes first, so the listener hears only
		 * one outcome.
		 */
		private boolean finished;

		EmvController(TransferListener listener, EmvTransInfo info) {
			this.listener = listener;
			this.info = info;
		}

		@Override
		public void cancelEmv() {
			if (!finished) {
				finished = true;
				listener.onError(this, new IllegalStateException("交易已取消"));
			}
		}

		@Override
		public void secondIssuance(SecondIssuanceRequest request) {
			if (finished) {
				return;
			}
			// Set before the callback, so a secondIssuance or cancelEmv called from inside
			// onEmvFinished is ignored.
			finished = true;
			try {
				// Any other code, or no code, counts as a decline, since "00".equals(null) is
				// false.
				listener.onEmvFinished("00".equals(request.getAuthorisationResponseCode()), info);
			} catch (Exception e) {
				listener.onError(this, e);
			}
		}
	}
}
