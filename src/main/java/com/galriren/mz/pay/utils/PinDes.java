package com.galriren.mz.pay.utils;

import javax.crypto.Cipher;

/**
 * Encrypted PIN block (PINBLK) for the server: the login PINKEY is the PIN working key encrypted
 * under the ZMK; the PIN block is ANSI X9.8 (ISO 9564 format 0) and is sent 3DES-encrypted under
 * the working key, in hex.
 */
public class PinDes {

	/** Zone master key under which the server sends the PIN working key (PINKEY) and the reader key. */
	public static final String ZMK = "0123456789ABCDEF1111111111111111";

	/** Re-encrypts a clear PIN block recovered from a reader (16 hex) under the working key. */
	public static String pinResultMak(String zmk, String pinKey, String pin) {
		String workKey = PinUtils.UnionDecryptData(zmk, pinKey);
		return PinUtils.des3(Cipher.ENCRYPT_MODE, workKey, pin);
	}

	/** Forms the ANSI X9.8 PIN block of a PIN typed on the phone with the card's PAN and encrypts it. */
	public static String pinResultMak(String zmk, String pinKey, String pan, String pin) {
		return pinResultMak(zmk, pinKey, pinBlock(pan, pin));
	}

	/** Upper-case hex, two characters per byte. */
	public static String bytesToHexString(byte[] src) {
		return PinUtils.bytesToHex(src);
	}

	/** "0" + PIN length + PIN padded with F to 16, xor "0000" + 12 rightmost PAN digits without the check digit. */
	static String pinBlock(String pan, String pin) {
		String pinField = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFFFF").substring(0, 16);
		String digits = ("000000000000" + pan.substring(0, pan.length() - 1));
		String panField = "0000" + digits.substring(digits.length() - 12);
		byte[] a = PinUtils.hexToBytes(pinField);
		byte[] b = PinUtils.hexToBytes(panField);
		for (int i = 0; i < 8; i++) {
			a[i] ^= b[i];
		}
		return PinUtils.bytesToHex(a);
	}
}
