/* Stand-in for the Landi mPOS reader SDK (com.landicorp.android.mpos.reader.model): the chip data of a PBOC transaction. */
package com.landicorp.android.mpos.reader.model;

public class StartPBOCResult {

	private final byte[] icCardData;

	public StartPBOCResult(byte[] icCardData) {
		this.icCardData = icCardData;
	}

	public byte[] getICCardData() {
		return icCardData;
	}
}
