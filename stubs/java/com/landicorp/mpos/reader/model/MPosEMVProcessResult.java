/* Stand-in for the Landi mPOS reader SDK (com.landicorp.mpos.reader.model): what a chip read gives. */
package com.landicorp.mpos.reader.model;

public class MPosEMVProcessResult {

	private final String track2, random, panSerial, expireData;

	public MPosEMVProcessResult(String track2, String random, String panSerial, String expireData) {
		this.track2 = track2;
		this.random = random;
		this.panSerial = panSerial;
		this.expireData = expireData;
	}

	/** Track 2 equivalent data, encrypted. */
	public String getTrack2() {
		return track2;
	}

	public String getRandom() {
		return random;
	}

	public String getPanSerial() {
		return panSerial;
	}

	public String getExpireData() {
		return expireData;
	}
}
