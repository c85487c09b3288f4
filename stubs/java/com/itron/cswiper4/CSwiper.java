/*
 * Stand-in for the itron CSwiper audio-jack reader SDK (com.itron.cswiper4): a device, not
 * rebuilt. Only the members the app calls. A read runs on the caller's thread, like the SDK's
 * blocking calls, and reports through the listener: onWaitingForCardSwipe -> onCardSwipeDetected
 * (EmvOperationWaitiing for a chip card) -> onDecodingStart -> onDecodeCompleted with the card
 * that readerstub.ReaderStub presents; onTimeout when no card is presented. The reader's random is
 * 4 bytes; the track is encrypted with the session key of random + "FF313233", the form the app
 * sends on.
 */
package com.itron.cswiper4;

import android.content.Context;

import com.itron.protol.android.TransactionInfo;

import readerstub.ReaderStub;

public class CSwiper {

	private final CSwiperStateChangedListener listener;
	private volatile boolean running;

	private CSwiper(CSwiperStateChangedListener listener) {
		this.listener = listener;
	}

	public static CSwiper GetInstance(Context context, CSwiperStateChangedListener listener) {
		return new CSwiper(listener);
	}

	public void registerServiceReceiver() {
	}

	public void unregisterServiceReceiver() {
	}

	public void deleteCSwiper() {
		running = false;
	}

	public void stopCSwiper() {
		running = false;
	}

	public String getKSN() {
		return ReaderStub.ksn();
	}

	/** Swipe only. */
	public void startCSwiper(int mode, byte[] random, byte[] extra, int timeout) {
		read(false);
	}

	/** Swipe or chip. */
	public void statEmvSwiper(byte mode, byte[] flags, byte[] random, String amount, byte[] extra, int timeout, TransactionInfo info) {
		read(true);
	}

	private void read(boolean chipAllowed) {
		if (running) {
			throw new IllegalStateException("reader is not idle");
		}
		running = true;
		listener.onWaitingForCardSwipe();
		if (!ReaderStub.hasCard()) {
			running = false;
			listener.onTimeout();
			return;
		}
		boolean chip = ReaderStub.chip && chipAllowed;
		if (chip) {
			listener.EmvOperationWaitiing();
		} else {
			listener.onCardSwipeDetected();
		}
		listener.onDecodingStart();
		String random = ReaderStub.random().substring(0, 8);
		String key = random + "FF313233";
		String track2 = ReaderStub.track2;
		running = false;
		listener.onDecodeCompleted("0", ReaderStub.ksn(), ReaderStub.encTrack(key), 0, track2.length(), 0, random,
				ReaderStub.maskedPan(), ReaderStub.cardNo, ReaderStub.expiry, "", "", chip ? 1 : 0,
				chip ? ReaderStub.bytes(ReaderStub.cardSeq) : null, chip ? ReaderStub.bytes(ReaderStub.icData(key)) : null);
	}
}
