/*
 * Stand-in for the dspread QPOS reader SDK (com.dspread.xpos): a device, not rebuilt. Only the
 * members the app calls. It reads the card that readerstub.ReaderStub presents and posts every
 * callback to the Handler given to initListener, in a real reader's order: openAudio (or
 * connectBluetoothDevice to the stand-in reader's address) -> onRequestQposConnected; doTrade ->
 * onRequestWaitingUser -> onDoTradeResult (MCR swiped, ICC chip, NONE = timed out with no card);
 * doEmvApp -> onRequestSetAmount -> onRequestTime -> onRequestSelectEmvApp -> onRequestSetPin ->
 * onRequestFinalConfirm -> onRequestIsServerConnected -> onRequestOnlineProcess(tlv) ->
 * onRequestBatchData -> onRequestTransactionResult(APPROVED). The PIN the app sends is encrypted
 * inside the reader (pinBlock, pinRandomNumber).
 */
package com.dspread.xpos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import readerstub.ReaderStub;

public class QPOSService {

	public enum CommunicationMode { AUDIO, BLUETOOTH }

	public enum EmvOption { START }

	public enum TransactionType { GOODS }

	public enum DoTradeResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE }

	public enum Display { CLEAR_DISPLAY_MSG, PLEASE_WAIT, REMOVE_CARD, TRY_ANOTHER_INTERFACE, PROCESSING, INPUT_PIN_ING, MAG_TO_ICC_TRADE }

	public enum UpdateInformationResult { UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_PACKET_VEFIRY_ERROR, UPDATE_PACKET_LEN_ERROR }

	public enum TransactionResult {
		APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, CARD_NOT_SUPPORTED,
		MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA
	}

	public enum Error {
		CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
		INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, MAC_ERROR, CMD_TIMEOUT
	}

	private Handler handler = new Handler(Looper.getMainLooper());
	private QPOSServiceListener listener;
	private String random;
	private String pin;

	public static QPOSService getInstance(CommunicationMode mode) {
		return new QPOSService();
	}

	/**
	 * Ignores the context in this stub, whereas the real SDK keeps it for its communication with
	 * the reader.
	 */
	public void setConext(Context context) {
	}

	public void initListener(Handler handler, QPOSServiceListener listener) {
		if (handler != null) {
			this.handler = handler;
		}
		this.listener = listener;
	}

	public void openAudio() {
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestQposConnected();
			}
		});
	}

	/**
	 * Does nothing in this stub, whereas the real SDK closes the audio channel to the reader.
	 */
	public void closeAudio() {
	}

	/**
	 * Does nothing in this stub, whereas the real SDK releases its connection and resources here.
	 */
	public void onDestroy() {
	}

	public void connectBluetoothDevice(boolean auto, int timeout, final String address) {
		handler.post(new Runnable() {
			public void run() {
				if (ReaderStub.readerAddress.equalsIgnoreCase(address)) {
					listener.onRequestQposConnected();
				} else {
					listener.onRequestQposDisconnected();
				}
			}
		});
	}

	public void doTrade(int timeout) {
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestWaitingUser();
				Hashtable<String, String> data = new Hashtable<String, String>();
				if (!ReaderStub.hasCard()) {
					listener.onDoTradeResult(DoTradeResult.NONE, data);
				} else if (ReaderStub.chip) {
					listener.onDoTradeResult(DoTradeResult.ICC, data);
				} else {
					random = ReaderStub.random();
					data.put("formatID", "30");
					data.put("maskedPAN", ReaderStub.maskedPan());
					data.put("expiryDate", ReaderStub.expiry);
					data.put("encTracks", ReaderStub.encTrack(random));
					data.put("trackRandomNumber", random);
					data.put("trackksn", ReaderStub.ksn());
					listener.onDoTradeResult(DoTradeResult.MCR, data);
				}
			}
		});
	}

	public void doEmvApp(EmvOption option) {
		random = ReaderStub.random();
		pin = null;
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestSetAmount();
			}
		});
	}

	public void getQposId() {
		final Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("posId", ReaderStub.serial);
		handler.post(new Runnable() {
			public void run() {
				listener.onQposIdResult(h);
			}
		});
	}

	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestTime();
			}
		});
	}

	public void sendTime(String terminalTime) {
		handler.post(new Runnable() {
			public void run() {
				ArrayList<String> apps = new ArrayList<String>();
				apps.add("A000000333010101");
				listener.onRequestSelectEmvApp(apps);
			}
		});
	}

	public void selectEmvApp(int index) {
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestSetPin();
			}
		});
	}

	public void sendPin(String pin) {
		this.pin = pin;
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestFinalConfirm();
			}
		});
	}

	public void cancelPin() {
		result(TransactionResult.CANCEL);
	}

	public void finalConfirm(boolean confirmed) {
		if (!confirmed || !ReaderStub.hasCard() || pin == null) {
			result(TransactionResult.TERMINATED);
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestIsServerConnected();
			}
		});
	}

	public void isServerConnected(boolean connected) {
		if (!connected) {
			result(TransactionResult.TERMINATED);
			return;
		}
		final String tlv = ReaderStub.tlv("C0", ReaderStub.ksn(), "C1", ReaderStub.encPin(random, pin), "C2", random,
				"C4", ReaderStub.encTrack(random), "C6", random, "C8", ReaderStub.encData(random, ReaderStub.icData(random)),
				"5F24", ReaderStub.expiry, "5F34", ReaderStub.cardSeq);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestOnlineProcess(tlv);
			}
		});
	}

	public void sendOnlineProcessResult(String tlv) {
		final String batch = ReaderStub.icData(random);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestBatchData(batch);
				listener.onRequestTransactionResult(TransactionResult.APPROVED);
			}
		});
	}

	private void result(final TransactionResult r) {
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestTransactionResult(r);
			}
		});
	}

	/** Names the elements of the reader's online TLV. */
	public Hashtable<String, String> anlysEmvIccData(String tlv) {
		LinkedHashMap<String, String> m = ReaderStub.parseTlv(tlv);
		Hashtable<String, String> h = new Hashtable<String, String>();
		put(h, "ksn", m.get("C0"));
		put(h, "pinBlock", m.get("C1"));
		put(h, "pinRandomNumber", m.get("C2"));
		put(h, "encTracks", m.get("C4"));
		put(h, "trackRandomNumber", m.get("C6"));
		put(h, "iccdata", m.get("C8"));
		put(h, "expiryDate", m.get("5F24"));
		put(h, "cardSquNo", m.get("5F34"));
		return h;
	}

	private static void put(Hashtable<String, String> h, String k, String v) {
		if (v != null) {
			h.put(k, v);
		}
	}

	public Hashtable<String, String> getNFCBatchData() {
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("tlv", random == null ? "" : ReaderStub.icData(random));
		return h;
	}

	/**
	 * Reports success without checking the key or its check value, whereas a real reader verifies
	 * the key against the check value and can report failure.
	 */
	public void setMasterKey(String key, String checkValue) {
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnSetMasterKeyResult(true);
			}
		});
	}

	/**
	 * Always reports UPDATE_SUCCESS and ignores all six arguments, whereas a real reader verifies
	 * each work key against its check value and can report a failed update.
	 */
	public void udpateWorkKey(String pinKey, String pinKeyCheckValue, String trackKey, String trackKeyCheckValue, String macKey,
			String macKeyCheckValue) {
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_SUCCESS);
			}
		});
	}

	public void calcMacSingle(String data) {
		mac(data);
	}

	public void calcMacSingleNoCheck(String data, int arg) {
		mac(data);
	}

	public void calcMacDouble(String data) {
		mac(data);
	}

	public void calcMacDoubleNoCheck(String data, int arg1, int arg2) {
		mac(data);
	}

	/** MAC of the data: the last 8 bytes of its 3DES encryption (chained by the reader key over each block). */
	private void mac(String data) {
		String hex = ReaderStub.hex(data.getBytes());
		hex += "0000000000000000".substring(0, (16 - hex.length() % 16) % 16);
		String block = "0000000000000000";
		for (int i = 0; i < hex.length(); i += 16) {
			byte[] a = ReaderStub.bytes(block), b = ReaderStub.bytes(hex.substring(i, i + 16));
			for (int j = 0; j < 8; j++) {
				a[j] ^= b[j];
			}
			block = ReaderStub.encrypt(ReaderStub.READER_KEY, ReaderStub.hex(a));
		}
		final String mac = block;
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestCalculateMac(mac);
			}
		});
	}

	public void pinKey_TDES(int keyIndex, String pinData, int timeout) {
		pinKey_TDES_NOCHECK(keyIndex, pinData, timeout);
	}

	public void pinKey_TDES_NOCHECK(int keyIndex, String pinData, int timeout) {
		final String hex = pinData + "FFFFFFFFFFFFFFFF".substring(0, (16 - pinData.length() % 16) % 16);
		handler.post(new Runnable() {
			public void run() {
				listener.onPinKey_TDES_Result(ReaderStub.encrypt(ReaderStub.READER_KEY, hex));
			}
		});
	}

	public interface QPOSServiceListener {
		void onBluetoothBondFailed();
		void onBluetoothBondTimeout();
		void onBluetoothBonded();
		void onBluetoothBonding();
		void onCbcMacResult(String result);
		void onConfirmAmountResult(boolean arg0);
		void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);
		void onEmvICCExceptionData(String tlv);
		void onError(Error arg0);
		void onGetCardNoResult(String cardNo);
		void onGetInputAmountResult(boolean arg0, String arg1);
		void onGetPosComm(int mod, String amount, String posId);
		void onLcdShowCustomDisplay(boolean arg0);
		void onPinKey_TDES_Result(String pinBlock);
		void onQposIdResult(Hashtable<String, String> posIdTable);
		void onQposInfoResult(Hashtable<String, String> posInfoData);
		void onReadBusinessCardResult(boolean arg0, String arg1);
		void onRequestBatchData(String tlv);
		void onRequestCalculateMac(String calMac);
		void onRequestDisplay(Display arg0);
		void onRequestFinalConfirm();
		void onRequestIsServerConnected();
		void onRequestOnlineProcess(String tlv);
		void onRequestQposConnected();
		void onRequestQposDisconnected();
		void onRequestSelectEmvApp(ArrayList<String> appList);
		void onRequestSetAmount();
		void onRequestSetPin();
		void onRequestSignatureResult(byte[] arg0);
		void onRequestTime();
		void onRequestTransactionLog(String tlv);
		void onRequestTransactionResult(TransactionResult transactionResult);
		void onRequestUpdateWorkKeyResult(UpdateInformationResult arg0);
		void onRequestWaitingUser();
		void onReturnApduResult(boolean arg0, String arg1, int arg2);
		void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult);
		void onReturnCustomConfigResult(boolean isSuccess, String result);
		void onReturnDownloadRsaPublicKey(HashMap<String, String> map);
		void onReturnGetPinResult(Hashtable<String, String> result);
		void onReturnNFCApduResult(boolean arg0, String arg1, int arg2);
		void onReturnPowerOffIccResult(boolean arg0);
		void onReturnPowerOffNFCResult(boolean arg0);
		void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3);
		void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3);
		void onReturnReversalData(String arg0);
		void onReturnSetMasterKeyResult(boolean arg0);
		void onReturnSetSleepTimeResult(boolean arg0);
		void onReturniccCashBack(Hashtable<String, String> result);
		void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1);
		void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1);
		void onUpdatePosFirmwareResult(UpdateInformationResult arg0);
		void onWriteBusinessCardResult(boolean arg0);
	}
}
