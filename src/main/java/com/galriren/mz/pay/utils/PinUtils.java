package com.galriren.mz.pay.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES helpers for PINs that a card reader encrypted with a session key: the reader's key comes
 * from the server encrypted under the ZMK, the session key is derived from it and the reader's
 * random (see readerstub.ReaderStub for how a stand-in reader forms its values).
 */
public class PinUtils {

	/** 3DES-ECB decryption of hex data (a multiple of 8 bytes) with a hex key of 8, 16 or 24 bytes; upper-case hex. */
	public static String UnionDecryptData(String keyHex, String dataHex) {
		return des3(Cipher.DECRYPT_MODE, keyHex, dataHex);
	}

	/**
	 * Session key of a reader random: E(key, R) || E(key, R xor FF..FF), where R is the random's first
	 * 8 bytes (padded with F when shorter) and E is 3DES-ECB encryption. 32 hex characters.
	 */
	public static String GenRandomKey(String keyHex, String randomHex) {
		String r = (randomHex + "FFFFFFFFFFFFFFFF").substring(0, 16);
		byte[] left = hexToBytes(r);
		byte[] right = new byte[8];
		for (int i = 0; i < 8; i++) {
			right[i] = (byte) ~left[i];
		}
		return des3(Cipher.ENCRYPT_MODE, keyHex, r) + des3(Cipher.ENCRYPT_MODE, keyHex, bytesToHex(right));
	}

	static String des3(int mode, String keyHex, String dataHex) {
		try {
			byte[] k = hexToBytes(keyHex);
			byte[] key = new byte[24];
			for (int i = 0; i < 24; i++) {
				// 8 bytes: K1K1K1; 16 bytes: K1K2K1; 24 bytes: K1K2K3
				key[i] = k[i % (k.length == 16 && i >= 16 ? 8 : k.length)];
			}
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "DESede"));
			return bytesToHex(cipher.doFinal(hexToBytes(dataHex)));
		} catch (Exception e) {
			throw new IllegalArgumentException("3DES failed for key/data " + keyHex.length() + "/" + dataHex.length(), e);
		}
	}

	static byte[] hexToBytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}
}
