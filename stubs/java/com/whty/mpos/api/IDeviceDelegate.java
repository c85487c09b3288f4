/*
 * Stand-in for the whty (天喻) Bluetooth reader SDK (com.whty.mpos.api): the app's receiver of reader events. The app's calls do not show its
 * methods, so the stand-in names them; each has an empty default, so an implementer overrides
 * only what it uses. Called on the main thread.
 */
package com.whty.mpos.api;

import java.util.HashMap;

public interface IDeviceDelegate {

	/** connectDevice ended: true when the reader at the address answered. */
	default void onConnectedDevice(boolean isSuccess) {
	}

	default void onDisconnectedDevice(boolean isSuccess) {
	}

	/**
	 * readCard read a card: cardNumber, pin (the encrypted PIN block), randomNum, encTrack2Ex,
	 * cardSeqNum, and icData for a chip card only.
	 */
	default void onReadCard(HashMap<String, String> cardData) {
	}

	/** readCard ended with no card. */
	default void onTimeout() {
	}
}
