/*
 * Stand-in for the BBPOS EmvSwipe audio-jack reader SDK (com.bbpos.emvswipe): a device, not
 * rebuilt. Only the members the app calls. It reads the card that readerstub.ReaderStub presents
 * and calls the listener on the main thread in the order of a real reader: checkCard ->
 * onWaitingForCard -> onReturnCheckCardResult (MCR for a swiped card, ICC for a chip card,
 * NONE when no card is presented, i.e. the check timed out); for a chip card startEmv ->
 * onRequestSetAmount -> onRequestTerminalTime -> onRequestPinEntry -> onRequestFinalConfirm ->
 * onRequestOnlineProcess(tlv) -> onReturnBatchData.
 */
package com.bbpos.emvswipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import readerstub.ReaderStub;

public class EmvSwipeController {

	public enum TransactionType { GOODS }

	public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, TRACK2_ONLY, NFC_TRACK2, USE_ICC_CARD }

	public enum Error {
		TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
		INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR
	}

	public enum DisplayText {
		AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_AMOUNT,
		ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD,
		USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED,
		TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED,
		LAST_PIN_TRY
	}

	public enum AutoConfigError { }

	public enum BatteryStatus { }

	public enum NfcDataExchangeStatus { }

	public enum StartEmvResult { }

	public enum TerminalSettingStatus { }

	public enum TransactionResult { TERMINATED }

	/** Proprietary tags of the online TLV and the names decodeTlv gives them. */
	private static final String[][] NAMES = { { "C0", "onlineMessageKsn" }, { "C2", "encOnlineMessage" },
			{ "C4", "encTrack2Eq" }, { "C6", "encTrack2EqRandomNumber" }, { "5A", "maskedPAN" } };

	private final EmvSwipeControllerListener listener;
	private String random;
	private String pin;

	public EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
		this.listener = listener;
	}

	public void checkCard() {
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onWaitingForCard();
				Hashtable<String, String> data = new Hashtable<String, String>();
				if (!ReaderStub.hasCard()) {
					listener.onReturnCheckCardResult(CheckCardResult.NONE, data);
				} else if (ReaderStub.chip) {
					listener.onReturnCheckCardResult(CheckCardResult.ICC, data);
				} else {
					random = ReaderStub.random();
					listener.onReturnCheckCardResult(CheckCardResult.MCR, ReaderStub.swipeData(random));
				}
			}
		});
	}

	/**
	 * Does nothing in this stub, whereas the real SDK stops the audio link to the reader.
	 */
	public void stopAudio() {
	}

	public void resetEmvSwipeController() {
		random = null;
		pin = null;
	}

	public void startEmv(Hashtable<String, String> data) {
		random = ReaderStub.random();
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onRequestSetAmount();
			}
		});
	}

	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onRequestTerminalTime();
			}
		});
	}

	public void sendTerminalTime(String terminalTime) {
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onRequestPinEntry();
			}
		});
	}

	public void sendPinEntryResult(String pin) {
		this.pin = pin;
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onRequestFinalConfirm();
			}
		});
	}

	public void cancelPinEntry() {
		end(TransactionResult.TERMINATED);
	}

	public void sendFinalConfirmResult(boolean confirmed) {
		if (!confirmed || !ReaderStub.hasCard()) {
			end(TransactionResult.TERMINATED);
			return;
		}
		final String tlv = ReaderStub.tlv("C0", ReaderStub.ksn(), "C2", ReaderStub.encData(random, ReaderStub.icData(random)),
				"C4", ReaderStub.encTrack(random), "C6", random, "5A", padF(ReaderStub.cardNo), "5F24", ReaderStub.expiry,
				"5F34", ReaderStub.cardSeq, "C8", pin == null ? "" : ReaderStub.encPin(random, pin))
				+ ReaderStub.icData(random);
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onRequestOnlineProcess(tlv);
			}
		});
	}

	public void sendOnlineProcessResult(String tlv) {
		final String batch = ReaderStub.icData(random) + ReaderStub.tlv("8A", tlv.length() >= 8 ? tlv.substring(4, 8) : "");
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onReturnBatchData(batch);
			}
		});
	}

	private void end(final TransactionResult result) {
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onReturnTransactionResult(result);
			}
		});
	}

	private static String padF(String digits) {
		return digits.length() % 2 == 0 ? digits : digits + "F";
	}

	/**
	 * Decodes the reader's TLV: each tag under its upper- and lower-case hex, the proprietary tags
	 * also under their names. The card number (5A, maskedPAN) comes unmasked, without its F pad.
	 */
	public static Hashtable<String, String> decodeTlv(String tlv) {
		Hashtable<String, String> h = new Hashtable<String, String>();
		for (Map.Entry<String, String> e : ReaderStub.parseTlv(tlv).entrySet()) {
			String v = "5A".equals(e.getKey()) ? e.getValue().replace("F", "") : e.getValue();
			h.put(e.getKey(), v);
			h.put(e.getKey().toLowerCase(), v);
			for (String[] n : NAMES) {
				if (n[0].equals(e.getKey())) {
					h.put(n[1], v);
				}
			}
		}
		return h;
	}

	/** The chip (field 55) data in a TLV: its 9Fxx elements. */
	public static String viposGetIccData(String tlv) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : ReaderStub.parseTlv(tlv).entrySet()) {
			if (e.getKey().startsWith("9F")) {
				sb.append(ReaderStub.tlv(e.getKey(), e.getValue()));
			}
		}
		return sb.toString();
	}

	public interface EmvSwipeControllerListener {
		void onAutoConfigCompleted(boolean isDefaultSettings, String message);
		void onAutoConfigError(AutoConfigError autoConfigError);
		void onAutoConfigProgressUpdate(double percentage);
		void onBatteryLow(BatteryStatus batteryStatus);
		void onDeviceHere(boolean isHere);
		void onDevicePlugged();
		void onDeviceUnplugged();
		void onError(Error errorState);
		void onNoDeviceDetected();
		void onPowerDown();
		void onRequestAdviceProcess(String arg0);
		void onRequestCheckServerConnectivity();
		void onRequestClearDisplay();
		void onRequestDisplayText(DisplayText displayText);
		void onRequestFinalConfirm();
		void onRequestOnlineProcess(String tlv);
		void onRequestPinEntry();
		void onRequestReferProcess(String referData);
		void onRequestSelectApplication(ArrayList<String> aidList);
		void onRequestSetAmount();
		void onRequestTerminalTime();
		void onRequestVerifyID(String arg0);
		void onReturnApduResult(boolean arg0, String arg1, int arg2);
		void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1);
		void onReturnBatchData(String tlv);
		void onReturnCancelCheckCardResult(boolean arg0);
		void onReturnCheckCardResult(CheckCardResult cardResult, Hashtable<String, String> decodeData);
		void onReturnDeviceInfo(Hashtable<String, String> arg0);
		void onReturnEmvCardDataResult(boolean arg0, String arg1);
		void onReturnEmvCardNumber(String arg0);
		void onReturnEncryptDataResult(String arg0, String arg1);
		void onReturnEncryptPinResult(String arg0, String arg1);
		void onReturnKsn(Hashtable<String, String> arg0);
		void onReturnNfcDataResult(NfcDataExchangeStatus arg0, String arg1, int arg2);
		void onReturnPowerOffIccResult(boolean arg0);
		void onReturnPowerOffNfcResult(boolean arg0);
		void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3);
		void onReturnPowerOnNfcResult(boolean arg0, String arg1, int arg2);
		void onReturnReadTerminalSettingResult(TerminalSettingStatus arg0, String arg1);
		void onReturnReversalData(String arg0);
		void onReturnStartEmvResult(StartEmvResult arg0, String arg1);
		void onReturnTransactionLog(String arg0);
		void onReturnTransactionResult(TransactionResult transactionResult);
		void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> decodeData);
		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus arg0);
		void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> arg0);
		void onReturnViposExchangeApduResult(String arg0);
		void onWaitingForCard();
	}
}
