/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.mtype.module.common.emv): what the reader read from the chip of the card
 * readerstub.ReaderStub presents. Track 2 equivalent data: 24 bytes of encrypted track, then the
 * 8-byte random it was encrypted with.
 */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.tlv.TLVPackage;

import java.util.LinkedHashMap;
import java.util.List;

import readerstub.ReaderStub;

public class EmvTransInfo {

	private final String random = ReaderStub.random();

	/** The chip data of the given tags that the card holds, in their order. */
	public TLVPackage setExternalInfoPackage(List<Integer> tags) {
		LinkedHashMap<String, String> data = ReaderStub.parseTlv(ReaderStub.icData(random));
		StringBuilder sb = new StringBuilder();
		for (Integer tag : tags) {
			String t = Integer.toHexString(tag).toUpperCase();
			if (data.containsKey(t)) {
				sb.append(ReaderStub.tlv(t, data.get(t)));
			}
		}
		return new TLVPackage(sb.toString());
	}

	public String getCardSequenceNumber() {
		return ReaderStub.cardSeq;
	}

	public byte[] getTrack_2_eqv_data() {
		return ReaderStub.bytes(ReaderStub.encTrack(random) + random);
	}
}
