/* Stand-in for the Newland ME3x reader SDK (com.newland.mtypex.bluetooth): a Bluetooth connection to the reader at an address. */
package com.newland.mtypex.bluetooth;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;

public class BlueToothV100ConnParams implements DeviceConnParams {

	private final String address;

	public BlueToothV100ConnParams(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public DeviceConnType getConnectType() {
		return DeviceConnType.BLUETOOTH_V100;
	}
}
