/*
 * Static helpers for the QPOS card screens: elapsed-time text, conversion between hex and bytes,
 * and folding data into 8 bytes for MAC input.
 */
package com.galriren.mz.pay.mobilepos;

import android.content.Context;

import java.util.Locale;

/**
 * QPOS 刷卡界面用的转换：用时文字、十六进制与字节互转、MAC 前的 ECB 异或。
 */
public class QPOSUtil {

	/** 毫秒数转为“1小时2分3.4秒”形式，前面为零的单位省略 */
	public static String formatLongToTimeStr(long millis, Context context) {
		long hours = millis / 3600000;
		long minutes = millis % 3600000 / 60000;
		// For example, 3723400 ms gives hours 1, minutes 2 and seconds 3.4, printed as
		// "1小时2分3.4秒"; 5000 ms gives only "5.0秒".
		double seconds = millis % 60000 / 1000.0;
		StringBuilder sb = new StringBuilder();
		if (hours > 0) {
			sb.append(hours).append("小时");
		}
		// Minutes are printed whenever hours are, so 3600000 ms gives "1小时0分0.0秒".
		if (hours > 0 || minutes > 0) {
			sb.append(minutes).append("分");
		}
		sb.append(String.format(Locale.US, "%.1f", seconds)).append("秒");
		return sb.toString();
	}

	/** 每字节两位大写十六进制 */
	public static String byteArray2Hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xff stops negative bytes from sign-extending, so (byte) 0xFF prints as
			// "FF".
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** 十六进制字符串转字节，奇数长度时末尾补 0 */
	public static byte[] HexStringToByteArray(String hex) {
		if (hex.length() % 2 != 0) {
			// For example, "ABC" becomes "ABC0" and yields 0xAB, 0xC0; a pair that is not hex
			// throws NumberFormatException.
			hex = hex + "0";
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/** 按 8 字节分组逐组异或（末组补 0），得到送刷卡器计算 MAC 的 8 字节 */
	public static byte[] ecb(byte[] data) {
		byte[] result = new byte[8];
		for (int i = 0; i < data.length; i++) {
			// Byte i lands in slot i mod 8. A 10-byte input gives slot 0 = d0^d8, slot 1 = d1^d9,
			// and slots 2 to 7 hold d2 to d7 unchanged. A short last group needs no real padding,
			// since XOR with 0 leaves a byte as it is.
			result[i % 8] ^= data[i];
		}
		return result;
	}
}
