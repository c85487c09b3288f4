/* Stand-in for the icardpay ZXB Bluetooth reader SDK (com.icardpay.zxbbluetooth.api): the reader's callbacks. */
package com.icardpay.zxbbluetooth.api;

import android.bluetooth.BluetoothDevice;

public interface ZxbListener {
	void onBondStateChanged(BluetoothDevice dev, int state);
	void onCalculateMac(String data0, String data1);
	void onChangeToUpgradeMode();
	void onCloseCardReader();
	void onConnectStateChanged(BluetoothDevice dev, int state);
	void onDeviceFound(BluetoothDevice dev, short rssi);
	void onDiscoveryFinished();
	void onDiscoveryStarted();
	void onEncryptPin(String data0, String data1);
	void onError(int code);
	void onExecutePbocSecondAuth(String data0, String data1, String data2, String data3, String data4);
	void onGetCheckcode(String data);
	void onGetDeviceInfo(String deviceVersion, String firmwareVersion, String sn, int adc);
	void onGetPbocTradeData(String data0, String data1, String data2, String data3, String data4, String data5, String data6,
			String data7);
	void onOpenCardReader(String state);
	void onReadCardNumber(String data0, String data1);
	void onReadTrackData(String data0, String data1, String data2, String data3, String data4, String data5);
	void onSetFactor();
	void onStateChanged(int state);
	void onTestCommunicate();
	void onUpdateKey();
	void onUpgradeFirmware(boolean success, String firmVersion);
	void onUpgradeProgress(int percentage);
	void onWriteDeviceId();
	void onWriteMainKey();
}
