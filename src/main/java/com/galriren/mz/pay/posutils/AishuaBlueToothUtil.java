package com.galriren.mz.pay.posutils;

import android.content.Context;

import com.itron.android.bluetooth.DeviceSearchListener;
import com.itron.android.bluetooth.ItronBluetoothReader;
import com.itron.protol.android.CommunicationListener;

/**
 * 艾创蓝牙刷卡器（L01）：搜索、连接、取 KSN、刷卡。读到的数据以一行文字交给
 * CommunicationListener.onShowMessage：
 * <ul>
 * <li>KSN：刷卡器序列号与计数器，以逗号隔开，去掉逗号即 KSN。</li>
 * <li>刷卡：状态码一位，接着“终端号,密码,随机数,磁道”，芯片卡再加“,55域,卡序号”。
 * 密码为加密密码块加上 4 字节随机数；持卡人未输密码时为 24 个 F。</li>
 * </ul>
 * 各命令会阻塞，在工作线程里调用；搜索结果在主线程返回。
 */
public class AishuaBlueToothUtil {

	/** 持卡人没有输入密码时密码字段的内容 */
	public static final String NO_PIN = "FFFFFFFFFFFFFFFFFFFFFFFF";

	private final CommunicationListener listener;
	private final ItronBluetoothReader reader = new ItronBluetoothReader(false);

	public AishuaBlueToothUtil(Context context, CommunicationListener listener) {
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

	public void getKSN() {
		String ksn = reader.getKsn();
		if (ksn == null) {
			listener.onError(-1, "设备未连接");
			return;
		}
		listener.onShowMessage(ksn.substring(0, ksn.length() - 4) + "," + ksn.substring(ksn.length() - 4));
	}

	/** amount 为交易金额（元），显示在刷卡器上 */
	public void statEmvSwiper(String amount) {
		ItronBluetoothReader.Card card = reader.read(listener, true);
		if (card == null) {
			return;
		}
		String pin = card.encPin == null ? NO_PIN : card.encPin + card.random.substring(2, 10);
		StringBuilder sb = new StringBuilder("0");
		sb.append(reader.getKsn()).append(',').append(pin).append(',').append(card.random)
				.append(",0|24|0|").append(card.encTrack);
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
