/*
 * Stand-in for the Newland ME3x reader SDK (com.newland.mtype.module.common.pin): the PIN the cardholder typed on the reader's
 * keypad (the PIN of the card readerstub.ReaderStub presents), encrypted with the session key of
 * a new 8-byte random that getKsn gives.
 */
package com.newland.mtype.module.common.pin;

import readerstub.ReaderStub;

public class PinInputEvent {

	private final String random = ReaderStub.random();

	public byte[] getEncrypPin() {
		return ReaderStub.bytes(ReaderStub.encPin(random, ReaderStub.pin));
	}

	public byte[] getKsn() {
		return ReaderStub.bytes(random);
	}
}
