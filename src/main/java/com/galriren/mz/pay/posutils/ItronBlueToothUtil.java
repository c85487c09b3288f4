/*
 * Wraps one ItronBluetoothReader per instance and forwards search, open, close, cancel and release
 * to it. Subclasses build their messages with ksn() and cardData(). Errors go to the shared
 * listener.
 */
package com.galriren.mz.pay.posutils;

import com.itron.android.bluetooth.DeviceSearchListener;
import com.itron.android.bluetooth.ItronBluetoothReader;
import com.itron.protol.android.CommunicationListener;

/**
 * 艾创蓝牙刷卡器（L01 的 AishuaBlueToothUtil、I21 的 BLEF2FCmdTest）共有的部分：搜索、连接、
 * 断开、取消刷卡、释放，取 KSN，以及刷卡数据里“随机数,磁道[,55域,卡序号]”这一段。
 * 各命令会阻塞，在工作线程里调用；搜索结果在主线程返回。
 */
public abstract class ItronBlueToothUtil {

	protected final CommunicationListener listener;
	protected final ItronBluetoothReader reader;

	/** i21 为 true 时是 I21 刷卡器（8 字节随机数） */
	protected ItronBlueToothUtil(CommunicationListener listener, boolean i21) {
		this.listener = listener;
		// The flag fixes the reader model for this instance's whole life.
		this.reader = new ItronBluetoothReader(i21);
	}

	public void searchDevices(DeviceSearchListener searchListener) {
		reader.search(searchListener);
	}

	public void stopSearchDevices() {
		reader.stopSearch();
	}

	/** 0 连接成功，-1 该地址没有刷卡器 */
	public int openDevice(String address) {
		return reader.open(address);
	}

	public void closeDevice() {
		reader.close();
	}

	public void stopCSwiper() {
		reader.cancel();
	}

	/** 释放刷卡器：停止搜索并断开连接 */
	public void release() {
		// Searching is stopped before the connection is closed.
		reader.stopSearch();
		reader.close();
	}

	/** 刷卡器的 KSN；没有连接时先报 onError，返回 null */
	protected String ksn() {
		String ksn = reader.getKsn();
		// Callers must check for null; the error has already been reported here.
		if (ksn == null) {
			listener.onError(-1, "设备未连接");
		}
		return ksn;
	}

	/** 一次读卡的“随机数,0|24|0|磁道”，芯片卡再加“,55域,卡序号” */
	protected static String cardData(ItronBluetoothReader.Card card) {
		// For example, random "R1" and track "T1" give "R1,0|24|0|T1"; with chip data "D" and
		// sequence "01" the result is "R1,0|24|0|T1,D,01".
		String data = card.random + ",0|24|0|" + card.encTrack;
		return card.icData == null ? data : data + "," + card.icData + "," + card.cardSeq;
	}
}
