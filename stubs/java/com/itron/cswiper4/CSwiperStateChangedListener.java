/* Stand-in for the itron CSwiper audio reader SDK (com.itron.cswiper4): the reader's callbacks. */
package com.itron.cswiper4;

public interface CSwiperStateChangedListener {
	void EmvOperationWaitiing();
	void onCardSwipeDetected();
	void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length, int track3Length,
			String randomNumber, String maskedPAN, String pan, String expiryDate, String cardHolderName, String mac, int cardType,
			byte[] cardSeriNo, byte[] ic55Data);
	void onDecodeError(DecodeResult decodeResult);
	void onDecodingStart();
	void onDevicePlugged();
	void onDeviceUnplugged();
	void onError(int errcode, String message);
	void onICResponse(int result, byte[] resuiltScript, byte[] data);
	void onInterrupted();
	void onNoDeviceDetected();
	void onTimeout();
	void onWaitingForCardSwipe();
	void onWaitingForDevice();
}
