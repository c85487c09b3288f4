package com.landicorp.com.bluetooth;

/** A malformed frame; the code tells which part was wrong (-1 STX, -2 length, -3 type, -4 LRC, -5 ETX, -12 number). */
public class FrameException extends Exception {
	private int errorCode;

	public FrameException(String message) {
		super(message);
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return super.toString() + " (code " + errorCode + ")";
	}
}
