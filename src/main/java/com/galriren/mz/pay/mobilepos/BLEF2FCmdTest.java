package com.galriren.mz.pay.mobilepos;

import android.content.Context;

import com.itron.android.bluetooth.DeviceSearchListener;
import com.itron.android.bluetooth.ItronBluetoothReader;
import com.itron.protol.android.CommunicationListener;

/**
 * 艾创 I21 蓝牙刷卡器（X05）：搜索、连接、取 KSN、刷卡。读到的数据以一行文字交给
 * CommunicationListener.onShowMessage：
 * <ul>
 * <li>KSN：“00,KSN”。</li>
 * <li>刷卡：“KSN,随机数,磁道”，芯片卡再加“,55域,卡序号”（共 5 段）。密码在手机上输入。</li>
 * </ul>
 * 各命令会阻塞，在工作线程里调用；搜索结果在主线程返回。
 */
public class BLEF2FCmdTest {

	private final CommunicationListener listener;
	private final ItronBluetoothReader reader = new ItronBluetoothReader(true);

	/** ble 为 true 时以低功耗蓝牙连接（I21 只用这种方式） */
	public BLEF2FCmdTest(Context context, CommunicationListener listener, boolean ble) {
		this.listener = listener;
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

	public void getKsnI21() {
		String ksn = reader.getKsn();
		if (ksn == null) {
			listener.onError(-1, "设备未连接");
			return;
		}
		listener.onShowMessage("00," + ksn);
	}

	/** mode 为刷卡方式，充值传 "1" */
	public void statEmvSwiperI21(String mode) {
		ItronBluetoothReader.Card card = reader.read(listener, false);
		if (card == null) {
			return;
		}
		StringBuilder sb = new StringBuilder(reader.getKsn());
		sb.append(',').append(card.random).append(",0|24|0|").append(card.encTrack);
		if (card.icData != null) {
			sb.append(',').append(card.icData).append(',').append(card.cardSeq);
		}
		listener.onShowMessage(sb.toString());
	}

	public void stopCSwiper() {
		reader.cancel();
	}

	/** 释放刷卡器：停止搜索并断开连接 */
	public void release() {
		reader.stopSearch();
		reader.close();
	}
}
