/*
 * Builds the L01 reader's text messages on top of the shared Itron reader wrapper and sends each
 * one through the listener's onShowMessage.
 */
package com.galriren.mz.pay.posutils;

import android.content.Context;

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
 */
public class AishuaBlueToothUtil extends ItronBlueToothUtil {

	/** 持卡人没有输入密码时密码字段的内容 */
	public static final String NO_PIN = "FFFFFFFFFFFFFFFFFFFFFFFF";

	public AishuaBlueToothUtil(Context context, CommunicationListener listener) {
		// false selects the reader that is not the I21 model.
		super(listener, false);
	}

	public void getKSN() {
		String ksn = ksn();
		if (ksn != null) {
			// The last four characters are split off as the counter, so the KSN needs at least
			// four characters; for example, "123456780001" is shown as "12345678,0001".
			listener.onShowMessage(ksn.substring(0, ksn.length() - 4) + "," + ksn.substring(ksn.length() - 4));
		}
	}

	/** amount 为交易金额（元），显示在刷卡器上 */
	public void statEmvSwiper(String amount) {
		ItronBluetoothReader.Card card = reader.read(listener, true);
		if (card == null) {
			return;
		}
		// Characters 2 to 9 of the random value are eight hex digits, which are the four random
		// bytes appended to the encrypted PIN block.
		String pin = card.encPin == null ? NO_PIN : card.encPin + card.random.substring(2, 10);
		// Status "0", then the unsplit KSN, the PIN and the card data, joined by commas.
		listener.onShowMessage("0" + reader.getKsn() + "," + pin + "," + cardData(card));
	}
}
