/*
 * Stand-in for the BBPOS WisePad Bluetooth reader SDK (com.bbpos.wisepad): a device, not rebuilt.
 * Only the members the app calls. It finds the one reader of readerstub.ReaderStub, reads the card
 * presented there and calls the listener on the main thread in a real reader's order:
 * checkCard -> onWaitingForCard -> onReturnCheckCardResult (MCR swiped, ICC chip, NONE = timed out
 * with no card); startPinEntry -> onReturnPinEntryResult (the PIN typed on the reader's keypad);
 * startEmv -> onRequestSetAmount -> onRequestTerminalTime -> onRequestSelectApplication ->
 * onRequestPinEntry -> onRequestFinalConfirm -> onRequestCheckServerConnectivity ->
 * onRequestOnlineProcess(tlv) -> onReturnBatchData. At onRequestPinEntry the app may send a PIN
 * typed on the phone (sendPinEntryResult); if it sends none within KEYPAD_MS, the cardholder has
 * typed the card's PIN on the reader's keypad.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import readerstub.ReaderStub;

public class WisePadController {

	public enum BatteryStatus { }

	public enum DisplayText { }

	public enum PhoneEntryResult { }

	public enum PinEntrySource { KEYPAD }

	public enum PrintResult { }

	public enum StartEmvResult { }

	public enum TerminalSettingStatus { }

	public enum TransactionResult { TERMINATED, CANCEL }

	public enum CheckCardMode { SWIPE_OR_INSERT }

	public enum CurrencyCharacter { DOLLAR }

	public enum EmvOption { START }

	public enum Error { FAIL_TO_START_BTV2 }

	public enum TransactionType { GOODS, INQUIRY }

	public enum PinEntryResult { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, NO_PIN }

	public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, TRACK2_ONLY, USE_ICC_CARD, TAP_CARD_DETECTED }

	/** How long the cardholder takes to type the PIN on the reader's keypad. */
	public static final long KEYPAD_MS = 3000;

	private static WisePadController instance;

	private WisePadControllerListener listener;
	private String random;
	private String pin;
	private int emvRun;

	private WisePadController() {
	}

	public static WisePadController getInstance(Context context, WisePadControllerListener listener) {
		if (instance == null) {
			instance = new WisePadController();
		}
		instance.listener = listener;
		return instance;
	}

	public void startScan(final String[] deviceNames, int timeout) {
		ReaderStub.post(new Runnable() {
			public void run() {
				List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
				for (String name : deviceNames) {
					if (ReaderStub.readerName.startsWith(name)) {
						found.add(ReaderStub.device());
						break;
					}
				}
				listener.onReturnScanResults(found);
			}
		});
	}

	public void stopScan() {
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onScanStopped();
			}
		});
	}

	public void connect(final BluetoothDevice device) {
		ReaderStub.post(new Runnable() {
			public void run() {
				if (ReaderStub.readerAddress.equalsIgnoreCase(device.getAddress())) {
					listener.onConnected(device);
				} else {
					listener.onError(Error.FAIL_TO_START_BTV2, "no reader at " + device.getAddress());
				}
			}
		});
	}

	public void disconnect() {
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onDisconnected();
			}
		});
	}

	public void getDeviceInfo() {
		final Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("csn", ReaderStub.serial);
		info.put("ksn", ReaderStub.ksn());
		// The firmware version and battery level are fixed values in this stub, whereas a real
		// reader reports its own.
		info.put("firmwareVersion", "1.0.0");
		info.put("batteryLevel", "4.0");
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onReturnDeviceInfo(info);
			}
		});
	}

	public void checkCard(final Hashtable<String, Object> data) {
		ReaderStub.post(new Runnable() {
			public void run() {
				Object mode = data.get("checkCardMode");
				listener.onWaitingForCard(mode instanceof CheckCardMode ? (CheckCardMode) mode : CheckCardMode.SWIPE_OR_INSERT);
				Hashtable<String, String> result = new Hashtable<String, String>();
				if (!ReaderStub.hasCard()) {
					listener.onReturnCheckCardResult(CheckCardResult.NONE, result);
				} else if (ReaderStub.chip) {
					listener.onReturnCheckCardResult(CheckCardResult.ICC, result);
				} else {
					random = ReaderStub.random();
					listener.onReturnCheckCardResult(CheckCardResult.MCR, ReaderStub.swipeData(random));
				}
			}
		});
	}

	/** PIN entry on the reader's keypad after a swipe: the cardholder types the card's PIN. */
	public void startPinEntry(Hashtable<String, Object> data) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				Hashtable<String, String> result = new Hashtable<String, String>();
				if (!ReaderStub.hasCard() || random == null) {
					listener.onReturnPinEntryResult(PinEntryResult.TIMEOUT, result);
					return;
				}
				result.put("epb", ReaderStub.encPin(random, ReaderStub.pin));
				result.put("randomNumber", random);
				result.put("ksn", ReaderStub.ksn());
				listener.onReturnPinEntryResult(PinEntryResult.ENTERED, result);
			}
		}, KEYPAD_MS);
	}

	public void startEmv(Hashtable<String, Object> data) {
		random = ReaderStub.random();
		pin = null;
		emvRun++;
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onRequestSetAmount();
			}
		});
	}

	public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType,
			CurrencyCharacter[] currencyCharacters) {
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onRequestTerminalTime();
			}
		});
		return true;
	}

	public void sendTerminalTime(String terminalTime) {
		ReaderStub.post(new Runnable() {
			public void run() {
				ArrayList<String> apps = new ArrayList<String>();
				apps.add("A000000333010101");
				listener.onRequestSelectApplication(apps);
			}
		});
	}

	public void selectApplication(int index) {
		final int run = emvRun;
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onRequestPinEntry(PinEntrySource.KEYPAD);
			}
		});
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (run == emvRun && pin == null && ReaderStub.hasCard()) {
					sendPinEntryResult(ReaderStub.pin);
				}
			}
		}, KEYPAD_MS);
	}

	public void sendPinEntryResult(String pin) {
		if (this.pin != null) {
			return;
		}
		this.pin = pin;
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onRequestFinalConfirm();
			}
		});
	}

	public void cancelPinEntry() {
		emvRun++;
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onReturnTransactionResult(TransactionResult.CANCEL);
			}
		});
	}

	public void sendFinalConfirmResult(boolean confirmed) {
		if (!confirmed || !ReaderStub.hasCard()) {
			emvRun++;
			ReaderStub.post(new Runnable() {
				public void run() {
					listener.onReturnTransactionResult(TransactionResult.TERMINATED);
				}
			});
			return;
		}
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onRequestCheckServerConnectivity();
			}
		});
	}

	public void sendVerifyIDResult(boolean verified) {
	}

	public void sendServerConnectivity(boolean connected) {
		final String tlv = ReaderStub.tlv("C0", ReaderStub.ksn(), "C2", ReaderStub.encData(random, ReaderStub.icData(random)),
				"C8", ReaderStub.encTrack(random), "CA", random, "99", ReaderStub.encPin(random, pin), "5F24", ReaderStub.expiry,
				"5F34", ReaderStub.cardSeq) + ReaderStub.icData(random);
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onRequestOnlineProcess(tlv);
			}
		});
	}

	public void sendOnlineProcessResult(String tlv) {
		final String batch = ReaderStub.icData(random);
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.onReturnBatchData(batch);
			}
		});
	}

	/** Decodes the reader's TLV: each tag under its upper- and lower-case hex. */
	public static Hashtable<String, String> decodeTlv(String tlv) {
		Hashtable<String, String> h = new Hashtable<String, String>();
		for (Map.Entry<String, String> e : ReaderStub.parseTlv(tlv).entrySet()) {
			h.put(e.getKey(), e.getValue());
			h.put(e.getKey().toLowerCase(), e.getValue());
		}
		return h;
	}

	public interface WisePadControllerListener {
		void onAudioDeviceNotFound();
		void onBatteryLow(BatteryStatus arg0);
		void onConnected(BluetoothDevice arg0);
		void onDevicePlugged();
		void onDeviceUnplugged();
		void onDisconnected();
		void onError(Error errorState, String errorMessage);
		void onPrintDataCancelled();
		void onPrintDataEnd();
		void onRequestAdviceProcess(String arg0);
		void onRequestCheckServerConnectivity();
		void onRequestClearDisplay();
		void onRequestDisplayText(DisplayText arg0);
		void onRequestFinalConfirm();
		void onRequestInsertCard();
		void onRequestOnlineProcess(String tlv);
		void onRequestPinEntry(PinEntrySource pinEntrySource);
		void onRequestPrintData(int index, boolean isLast);
		void onRequestReferProcess(String arg0);
		void onRequestSelectApplication(ArrayList<String> appList);
		void onRequestSetAmount();
		void onRequestTerminalTime();
		void onRequestVerifyID(String arg0);
		void onReturnAmount(Hashtable<String, String> data);
		void onReturnAmountConfirmResult(boolean arg0);
		void onReturnApduResult(boolean arg0, String arg1, int arg2);
		void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1);
		void onReturnBatchData(String arg0);
		void onReturnCancelCheckCardResult(boolean arg0);
		void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
		void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);
		void onReturnDisableInputAmountResult(boolean arg0);
		void onReturnEmvCardBalance(boolean arg0, String arg1);
		void onReturnEmvCardDataResult(boolean isSuccess, String result);
		void onReturnEmvCardNumber(String arg0);
		void onReturnEmvLoadLog(String[] arg0);
		void onReturnEmvTransactionLog(String[] arg0);
		void onReturnEnableInputAmountResult(boolean arg0);
		void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1);
		void onReturnEncryptPinResult(Hashtable<String, String> arg0);
		void onReturnInjectSessionKeyResult(boolean arg0, Hashtable<String, String> arg1);
		void onReturnMagStripeCardNumber(CheckCardResult arg0, String arg1);
		void onReturnPhoneNumber(PhoneEntryResult arg0, String arg1);
		void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> decodeData);
		void onReturnPowerOffIccResult(boolean arg0);
		void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3);
		void onReturnPrintResult(PrintResult printResult);
		void onReturnReadTerminalSettingResult(TerminalSettingStatus arg0, String arg1);
		void onReturnReversalData(String arg0);
		void onReturnScanResults(List<BluetoothDevice> results);
		void onReturnStartEmvResult(StartEmvResult startEmvResult, String arg1);
		void onReturnTransactionLog(String arg0);
		void onReturnTransactionResult(TransactionResult transactionResult);
		void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> decodeData);
		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus arg0);
		void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> arg0);
		void onReturnViposExchangeApduResult(String arg0);
		void onScanStopped();
		void onScanTimeout();
		void onWaitingForCard(CheckCardMode arg0);
		void onWaitingReprintOrPrintNext();
	}
}
