/*
 * Adds two reader operations on top of ItronBlueToothUtil, each reporting its result as one
 * comma-separated line through the listener's onShowMessage. getKsnI21 sends "00," followed by the
 * KSN. statEmvSwiperI21 reads a card and sends the reader's KSN followed by the card data. Both
 * stay silent when their read returns null.
 */
package com.galriren.mz.pay.mobilepos;

import android.content.Context;

import com.galriren.mz.pay.posutils.ItronBlueToothUtil;
import com.itron.android.bluetooth.ItronBluetoothReader;
import com.itron.protol.android.CommunicationListener;

/**
 * 艾创 I21 蓝牙刷卡器（X05）：搜索、连接、取 KSN、刷卡。读到的数据以一行文字交给
 * CommunicationListener.onShowMessage：
 * <ul>
 * <li>KSN：“00,KSN”。</li>
 * <li>刷卡：“KSN,随机数,磁道”，芯片卡再加“,55域,卡序号”（共 5 段）。密码在手机上输入。</li>
 * </ul>
 */
public class BLEF2FCmdTest extends ItronBlueToothUtil {

	/** ble 为 true 时以低功耗蓝牙连接（I21 只用这种方式） */
	public BLEF2FCmdTest(Context context, CommunicationListener listener, boolean ble) {
		super(listener, true);
	}

	public void getKsnI21() {
		String ksn = ksn();
		if (ksn != null) {
			listener.onShowMessage("00," + ksn);
		}
	}

	/** mode 为刷卡方式，充值传 "1" */
	public void statEmvSwiperI21(String mode) {
		ItronBluetoothReader.Card card = reader.read(listener, false);
		if (card != null) {
			listener.onShowMessage(reader.getKsn() + "," + cardData(card));
		}
	}
}
