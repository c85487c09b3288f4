/*
 * Stand-in for the Newland ME3x reader driver (com.newland.me.ME3xDriver, the driver name the
 * app's screens pass to service.DeviceController.init): a device, not rebuilt. It is the reader
 * that service.DeviceControllerImpl talks to. It answers at readerstub.ReaderStub's address (a
 * Bluetooth connection) or at the audio jack (any other connection), and reads the card that
 * ReaderStub presents: waitCard tells a swipe from a chip card, the other methods give what the
 * reader read, through the Newland SDK stand-in types.
 */
package com.newland.me;

import com.newland.mtype.DeviceInfo;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import readerstub.ReaderStub;

public class ME3xDriver {

	public static final int NO_CARD = 0, SWIPED = 1, CHIP = 2;

	private boolean connected;

	public boolean connect(DeviceConnParams params) {
		if (params instanceof BlueToothV100ConnParams) {
			connected = ReaderStub.readerAddress.equalsIgnoreCase(((BlueToothV100ConnParams) params).getAddress());
		} else {
			connected = params != null;
		}
		return connected;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public DeviceInfo getDeviceInfo() {
		return connected ? new DeviceInfo() : null;
	}

	/** What the reader finds in its slot or swipe head; NO_CARD when the wait times out. */
	public int waitCard(long timeoutMillis) {
		if (!connected || !ReaderStub.hasCard()) {
			return NO_CARD;
		}
		return ReaderStub.chip ? CHIP : SWIPED;
	}

	public SwipResult readTrack() {
		return ReaderStub.hasCard() ? new SwipResult() : null;
	}

	public EmvTransInfo readChip() {
		return new EmvTransInfo();
	}

	/** The PIN the cardholder types on the keypad; null when none is typed. */
	public PinInputEvent inputPin() {
		return ReaderStub.pin == null ? null : new PinInputEvent();
	}
}
