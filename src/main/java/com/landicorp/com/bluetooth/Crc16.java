package com.landicorp.com.bluetooth;

/**
 * CRC-16/CCITT-FALSE over a whole array: polynomial 0x1021, initial value 0xFFFF, no reflection,
 * no final xor (check value of "123456789" is 0x29B1). The callers fix only a 16-bit CRC; this
 * standard variant is our choice.
 */
public class Crc16 {

	public Crc16() {
	}

	public short calculate(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return (short) crc;
	}
}
