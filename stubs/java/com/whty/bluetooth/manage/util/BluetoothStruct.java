/* Stand-in for the whty (天喻) Bluetooth reader SDK's Bluetooth helpers (com.whty.bluetooth.manage.util): one device of a device list. */
package com.whty.bluetooth.manage.util;

public class BluetoothStruct {

	public String name;
	public String address;

	public BluetoothStruct(String name, String address) {
		this.name = name;
		this.address = address;
	}

	@Override
	public String toString() {
		return name + "\n" + address;
	}
}
