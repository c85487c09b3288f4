/*
 * Stand-in for the itron (艾创) Bluetooth card reader that the app's own wrappers
 * posutils.AishuaBlueToothUtil (L01) and mobilepos.BLEF2FCmdTest (I21, X05) drive: a device, not
 * rebuilt; the vendor's controller class is not visible from the app. A search finds the one
 * reader of readerstub.ReaderStub; open answers only at its address; a read takes the card that
 * ReaderStub presents and gives what the reader computes inside (its random, the encrypted track
 * and PIN, the chip data), reporting the waiting states to the CommunicationListener on the
 * calling thread, as a blocking vendor call would. The L01 reader makes a 4-byte random r and
 * works with the session random "FF" + r + "313233"; the I21 reader makes an 8-byte random.
 */
package com.itron.android.bluetooth;

import com.itron.protol.android.CommunicationListener;

import readerstub.ReaderStub;

public class ItronBluetoothReader {

	/** One read: random (16 hex, the session random), track and PIN encrypted for it. */
	public static class Card {
		public String random;
		public String encTrack;
		/** null when the cardholder typed no PIN or the reader does not ask for one */
		public String encPin;
		/** field-55 data; null for a swiped card */
		public String icData;
		public String cardSeq;
	}

	private final boolean i21;
	private volatile boolean searching;
	private volatile boolean open;
	private volatile boolean cancelled;

	public ItronBluetoothReader(boolean i21) {
		this.i21 = i21;
	}

	/** Reports the reader in range, then the end of the search, on the main thread. */
	public void search(final DeviceSearchListener listener) {
		searching = true;
		ReaderStub.post(new Runnable() {
			public void run() {
				if (searching) {
					listener.discoverOneDevice(new DeviceInfo(ReaderStub.readerName, ReaderStub.readerAddress));
					searching = false;
					listener.discoverComplete();
				}
			}
		});
	}

	public void stopSearch() {
		searching = false;
	}

	/** 0: connected; -1: no reader answers at this address. */
	public int open(String address) {
		open = address != null && ReaderStub.readerAddress.equalsIgnoreCase(address);
		return open ? 0 : -1;
	}

	public void close() {
		open = false;
	}

	public String getKsn() {
		return open ? ReaderStub.ksn() : null;
	}

	public void cancel() {
		cancelled = true;
	}

	/** Waits for a card; null (after onTimeout) when none comes or the read is cancelled. */
	public Card read(CommunicationListener listener, boolean askPin) {
		cancelled = false;
		if (!open) {
			listener.onError(-1, "device not open");
			return null;
		}
		listener.onWaitingcard();
		if (!ReaderStub.hasCard() || cancelled) {
			listener.onTimeout();
			return null;
		}
		Card card = new Card();
		if (ReaderStub.chip) {
			listener.onICWaitingOper();
		} else {
			listener.onWaitingOper();
		}
		card.random = i21 ? ReaderStub.random() : "FF" + ReaderStub.random().substring(0, 8) + "313233";
		card.encTrack = ReaderStub.encTrack(card.random);
		card.cardSeq = ReaderStub.cardSeq;
		if (ReaderStub.chip) {
			card.icData = ReaderStub.icData(card.random);
		}
		if (askPin) {
			listener.onWaitingPin();
			if (ReaderStub.pin != null) {
				card.encPin = ReaderStub.encPin(card.random, ReaderStub.pin);
			}
		}
		return card;
	}
}
