/* Stand-in for the itron Bluetooth reader SDK (com.itron.android.bluetooth): a reader a search found. */
package com.itron.android.bluetooth;

public class DeviceInfo {

	public String name;
	/** The reader's Bluetooth MAC address. */
	public String identifier;

	public DeviceInfo() {
	}

	public DeviceInfo(String name, String identifier) {
		this.name = name;
		this.identifier = identifier;
	}
}
