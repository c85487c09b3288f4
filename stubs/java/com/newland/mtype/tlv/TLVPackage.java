/* Stand-in for the Newland ME3x reader SDK (com.newland.mtype.tlv): a packed TLV list. */
package com.newland.mtype.tlv;

import readerstub.ReaderStub;

public class TLVPackage {

	private final String hex;

	public TLVPackage(String hex) {
		this.hex = hex;
	}

	public byte[] pack() {
		return ReaderStub.bytes(hex);
	}
}
