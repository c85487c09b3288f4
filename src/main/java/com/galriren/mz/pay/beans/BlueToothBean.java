package com.galriren.mz.pay.beans;

/**
 * A Bluetooth device found by a search: name and address.
 */
public class BlueToothBean {
	private final String name;
	private final String address;

	public BlueToothBean(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
