/* Stand-in for the whty (天喻) Bluetooth reader SDK (com.whty.mpos.api): the reader's commands. */
package com.whty.mpos.api;

public interface IDeviceApi {
	void setDelegate(IDeviceDelegate delegate);
	boolean initDevice(String deviceType);
	void connectDevice(String address);
	void disconnectDevice();
	void cancel();
	String getDeviceSN();
	void readCard(String amountFen, String terminalTime, byte type);
}
