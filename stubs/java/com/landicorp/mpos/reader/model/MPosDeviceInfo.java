/* Stand-in for the Landi mPOS reader SDK (com.landicorp.mpos.reader.model): the reader's identity. */
package com.landicorp.mpos.reader.model;

public class MPosDeviceInfo {

	/** The reader's serial number. */
	public String clientSN;
}
