/* Stand-in for the itron Bluetooth reader SDK (com.itron.android.bluetooth): callbacks of a reader search. */
package com.itron.android.bluetooth;

public interface DeviceSearchListener {
	void discoverOneDevice(DeviceInfo devInfo);
	void discoverComplete();
	void disConnected();
}
