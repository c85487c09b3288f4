package com.landicorp.com.bluetooth;

/** An error of the device link: a category and message, with an error and a detail code. */
public class DeviceError {
	private final int category;
	private final String message;
	private int errorCode;
	private int detailCode;

	public DeviceError(int category, String message) {
		this.category = category;
		this.message = message;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setDetailCode(int detailCode) {
		this.detailCode = detailCode;
	}
}
