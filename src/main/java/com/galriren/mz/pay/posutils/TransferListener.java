/*
 * Callbacks that DeviceControllerImpl.startTransfer invokes on its own calling thread: a swipe, a
 * chip read handed over for online processing with its outcome, an error, or no card at all.
 */
package com.galriren.mz.pay.posutils;

import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;

/**
 * 新大陆刷卡器交易回调：DeviceController.startTransfer 读到磁条卡或芯片卡后按此通知界面。
 * 磁条卡走 onSwipMagneticCard；芯片卡走 onRequestOnline，界面在其中调用
 * EmvTransController.secondIssuance 后收到 onEmvFinished。
 */
public interface TransferListener {

	/** 等卡超时或刷卡器被关闭，没有读到卡 */
	void onOpenCardreaderCanceled();

	/**
	 * DeviceControllerImpl.startTransfer calls only the three-argument form below, not this one.
	 */
	void onSwipMagneticCard(SwipResult swipRslt);

	/** swipFlag 0 为普通刷卡 */
	void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt, int swipFlag);

	void onFallback(EmvTransInfo transInfo) throws Exception;

	/**
	 * In DeviceControllerImpl, isSuccess is true only when the issuer's authorisation response
	 * code is "00".
	 */
	void onEmvFinished(boolean isSuccess, EmvTransInfo transInfo) throws Exception;

	/**
	 * Reached when onRequestOnline or onEmvFinished throws, or when the transaction is cancelled
	 * through cancelEmv.
	 */
	void onError(EmvTransController transController, Exception e);

	void onRequestOnline(EmvTransController transController, EmvTransInfo transInfo) throws Exception;

	/**
	 * DeviceControllerImpl calls neither this method nor the two after it.
	 */
	void onRequestPinEntry(EmvTransController transController, EmvTransInfo transInfo) throws Exception;

	void onRequestSelectApplication(EmvTransController transController, EmvTransInfo transInfo) throws Exception;

	void onRequestTransferConfirm(EmvTransController transController, EmvTransInfo transInfo) throws Exception;
}
