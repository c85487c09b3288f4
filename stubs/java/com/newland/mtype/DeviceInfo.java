/* Stand-in for the Newland ME3x reader SDK (com.newland.mtype): the connected reader's identity, that of readerstub.ReaderStub. */
package com.newland.mtype;

import readerstub.ReaderStub;

public class DeviceInfo {

	private final String csn = ReaderStub.serial;

	public String getCSN() {
		return csn;
	}
}
