/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.mtype.module.common.swiper): a swipe of the card readerstub.ReaderStub
 * presents. The second track is encrypted (24 bytes) with the session key of an 8-byte random,
 * which getKsn and getExtInfo both give.
 */
package com.newland.mtype.module.common.swiper;

import readerstub.ReaderStub;

public class SwipResult {

	private final String random = ReaderStub.random();

	public Account getAccount() {
		return new Account(ReaderStub.maskedPan());
	}

	public byte[] getSecondTrackData() {
		return ReaderStub.bytes(ReaderStub.encTrack(random));
	}

	public byte[] getKsn() {
		return ReaderStub.bytes(random);
	}

	public byte[] getExtInfo() {
		return ReaderStub.bytes(random);
	}

	/** The card's account as the reader names it. */
	public static class Account {

		private final String acctHashId;

		public Account(String acctHashId) {
			this.acctHashId = acctHashId;
		}

		public String getAcctHashId() {
			return acctHashId;
		}
	}
}
