/*
 * Stand-in for the icardpay ZXB Bluetooth reader SDK (com.icardpay.zxbbluetooth.api): a device,
 * not rebuilt. Only the members the app calls. Callbacks come on the main thread. A discovery
 * finds the one reader of readerstub.ReaderStub; connect reports state 1 (connecting), then 2
 * (connected) or 0; openCardReader reports "00" for a swiped card, "05" for a chip card, and
 * onError(ERROR_TIMEOUT) when no card is presented; readTrackData and getPbocTradeData give the
 * card's data.
 */
package com.icardpay.zxbbluetooth.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import readerstub.ReaderStub;

public class ZxbManager {

	public static final int ERROR_TIMEOUT = 3;
	public static final int ERROR_NOT_CONNECTED = 9;

	private static ZxbManager instance;

	private ZxbListener listener;
	private boolean connected;
	private String random;

	public static ZxbManager getInstance(Context context) {
		if (instance == null) {
			instance = new ZxbManager();
		}
		return instance;
	}

	public void setZxbListener(ZxbListener listener) {
		this.listener = listener;
	}

	public void setDebug(boolean debug) {
	}

	public boolean isEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public void openBluetooth() {
		BluetoothAdapter.getDefaultAdapter().enable();
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onStateChanged(BluetoothAdapter.STATE_ON);
			}
		});
	}

	public void startDiscovery() {
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onDiscoveryStarted();
				listener.onDeviceFound(ReaderStub.device(), (short) -50);
				listener.onDiscoveryFinished();
			}
		});
	}

	public void cancelDiscovery() {
	}

	public void connect(final BluetoothDevice device) {
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onConnectStateChanged(device, 1);
				connected = ReaderStub.readerAddress.equalsIgnoreCase(device.getAddress());
				listener.onConnectStateChanged(device, connected ? 2 : 0);
			}
		});
	}

	public void getDeviceInfo() {
		ReaderStub.post(new Runnable() {
			public void run() {
				if (connected) {
					listener.onGetDeviceInfo("ZXB-1", "1.0.0", ReaderStub.serial, 100);
				} else {
					listener.onError(ERROR_NOT_CONNECTED);
				}
			}
		});
	}

	public void openCardReader(int arg0, byte mode) {
		ReaderStub.post(new Runnable() {
			public void run() {
				if (!connected) {
					listener.onError(ERROR_NOT_CONNECTED);
				} else if (!ReaderStub.hasCard()) {
					listener.onError(ERROR_TIMEOUT);
				} else {
					random = ReaderStub.random();
					listener.onOpenCardReader(ReaderStub.chip ? "05" : "00");
				}
			}
		});
	}

	/** Card number, random, encrypted track 2, track 3 (none), expiry, card sequence number. */
	public void readTrackData() {
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onReadTrackData(ReaderStub.cardNo, random, ReaderStub.encTrack(random), "", ReaderStub.expiry,
						ReaderStub.cardSeq);
			}
		});
	}

	/** Card type, amount, random, card number, sequence number, expiry, encrypted track 2, IC data. */
	public void getPbocTradeData(final String arg0, String yyyyMMddHHmmss, int timeout) {
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onGetPbocTradeData("02", arg0, random, ReaderStub.cardNo, ReaderStub.cardSeq, ReaderStub.expiry,
						ReaderStub.encTrack(random), ReaderStub.icData(random));
			}
		});
	}

	public void destroy() {
		connected = false;
	}
}
