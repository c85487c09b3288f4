/*
 * Stand-in for the whty (天喻) Bluetooth reader SDK (com.whty.mpos.api): a device, not rebuilt. Only the members the app calls. It connects to
 * the one reader of readerstub.ReaderStub and reads the card presented there; the cardholder
 * types the card's PIN on the reader's keypad. Results reach the IDeviceDelegate on the main
 * thread.
 */
package com.whty.mpos.api;

import android.content.Context;

import java.util.HashMap;

import readerstub.ReaderStub;

public class DeviceApi implements IDeviceApi {

	private IDeviceDelegate delegate;
	private boolean initialised;
	private boolean connected;

	public DeviceApi(Context context) {
	}

	public void setDelegate(IDeviceDelegate delegate) {
		this.delegate = delegate;
	}

	public boolean initDevice(String deviceType) {
		initialised = "BlueToothDevice".equals(deviceType);
		return initialised;
	}

	public void connectDevice(final String address) {
		ReaderStub.post(new Runnable() {
			public void run() {
				connected = initialised && ReaderStub.readerAddress.equalsIgnoreCase(address);
				delegate.onConnectedDevice(connected);
			}
		});
	}

	public void disconnectDevice() {
		final boolean was = connected;
		connected = false;
		ReaderStub.post(new Runnable() {
			public void run() {
				delegate.onDisconnectedDevice(was);
			}
		});
	}

	public void cancel() {
	}

	public String getDeviceSN() {
		return connected ? ReaderStub.serial : "";
	}

	public void readCard(String amountFen, String terminalTime, byte type) {
		ReaderStub.post(new Runnable() {
			public void run() {
				if (!connected || !ReaderStub.hasCard()) {
					delegate.onTimeout();
					return;
				}
				String random = ReaderStub.random();
				HashMap<String, String> card = new HashMap<String, String>();
				card.put("cardNumber", ReaderStub.cardNo);
				card.put("pin", ReaderStub.encPin(random, ReaderStub.pin));
				card.put("randomNum", random);
				card.put("encTrack2Ex", ReaderStub.encTrack(random));
				card.put("cardSeqNum", ReaderStub.cardSeq);
				if (ReaderStub.chip) {
					card.put("icData", ReaderStub.icData(random));
				}
				delegate.onReadCard(card);
			}
		});
	}
}
