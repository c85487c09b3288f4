/*
 * Stand-in for the Landi mPOS reader SDK (com.landicorp.android.mpos.reader): a device, not
 * rebuilt. Only the members the app calls. Every callback comes on the main thread (the screens
 * touch views; Pos07 calls openDevice from a worker thread). A search finds the one reader of
 * readerstub.ReaderStub; waitingCard reports the presented card as MAGNETIC_CARD (swiped) or
 * IC_CARD (chip), or ends in onError when no card is presented; getPANPlain and
 * getTrackDataCipher (swipe) or startPBOC (chip: onEMVProcessSucc, then onPBOCStartSuccess)
 * give its data.
 */
package com.landicorp.android.mpos.reader;

import android.content.Context;

import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import readerstub.ReaderStub;

public class LandiMPos {

	public static final int ERROR_TIMEOUT = 0x8A;
	public static final int ERROR_NOT_OPEN = 0x8B;

	private static LandiMPos instance;

	private boolean open;
	private String random;

	public static LandiMPos getInstance(Context context) {
		if (instance == null) {
			instance = new LandiMPos();
		}
		return instance;
	}

	public void openDevice(CommunicationManagerBase.CommunicationMode mode, final DeviceInfo deviceInfo,
			final BasicReaderListeners.OpenDeviceListener listener) {
		ReaderStub.post(new Runnable() {
			public void run() {
				// Nothing is actually probed here, unlike a real open: an audio-jack channel
				// always succeeds, and a Bluetooth device succeeds only when its name equals
				// ReaderStub.readerName; the address is not compared.
				open = deviceInfo != null && (deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK
						|| ReaderStub.readerName.equals(deviceInfo.getName()));
				if (open) {
					listener.openSucc();
				} else {
					listener.openFail();
				}
			}
		});
	}

	public void closeDevice(final BasicReaderListeners.CloseDeviceListener listener) {
		ReaderStub.post(new Runnable() {
			public void run() {
				open = false;
				listener.closeSucc();
			}
		});
	}

	public void getDeviceInfo(final BasicReaderListeners.GetDeviceInfoListener listener) {
		ReaderStub.post(new Runnable() {
			public void run() {
				if (!open) {
					listener.onError(ERROR_NOT_OPEN, "设备未连接");
					return;
				}
				MPosDeviceInfo info = new MPosDeviceInfo();
				info.clientSN = ReaderStub.serial;
				listener.onGetDeviceInfoSucc(info);
			}
		});
	}

	public void waitingCard(BasicReaderListeners.WaitCardType type, String amount, final String message, int timeout,
			final BasicReaderListeners.WaitingCardListener listener) {
		// The timeout, amount and message are ignored, so the answer comes at once instead of
		// after a wait for a card.
		ReaderStub.post(new Runnable() {
			public void run() {
				if (!open) {
					listener.onError(ERROR_NOT_OPEN, "设备未连接");
				} else if (!ReaderStub.hasCard()) {
					listener.onError(ERROR_TIMEOUT, "等待刷卡超时");
				} else {
					random = ReaderStub.random();
					listener.onWaitingCardSucc(ReaderStub.chip ? BasicReaderListeners.CardType.IC_CARD
							: BasicReaderListeners.CardType.MAGNETIC_CARD);
				}
			}
		});
	}

	public void getPANPlain(final BasicReaderListeners.GetPANListener listener) {
		ReaderStub.post(new Runnable() {
			public void run() {
				if (random == null || !ReaderStub.hasCard()) {
					listener.onError(ERROR_TIMEOUT, "无卡");
				} else {
					listener.onGetPANSucc(ReaderStub.cardNo);
				}
			}
		});
	}

	public void getTrackDataCipher(final BasicReaderListeners.GetTrackDataCipherListener listener) {
		ReaderStub.post(new Runnable() {
			public void run() {
				if (random == null || !ReaderStub.hasCard()) {
					listener.onError(ERROR_TIMEOUT, "无卡");
				} else {
					listener.onGetTrackDataCipherSucc("", ReaderStub.encTrack(random), "", ReaderStub.cardSeq, random);
				}
			}
		});
	}

	public void startPBOC(final StartPBOCParam param, final BasicReaderListeners.EMVProcessListener emvListener,
			final PBOCStartListener startListener) {
		ReaderStub.post(new Runnable() {
			public void run() {
				if (random == null || !ReaderStub.hasCard() || !ReaderStub.chip || param.isForbidContactCard()) {
					startListener.onError(ERROR_TIMEOUT, "无IC卡");
					return;
				}
				emvListener.onEMVProcessSucc(new MPosEMVProcessResult(ReaderStub.encTrack(random), random, ReaderStub.cardSeq,
						ReaderStub.expiry));
				startListener.onPBOCStartSuccess(new StartPBOCResult(ReaderStub.bytes(ReaderStub.icData(random))));
			}
		});
	}

	public void startSearchDev(final CommunicationManagerBase.DeviceSearchListener listener, boolean arg1, boolean arg2, int timeout) {
		ReaderStub.post(new Runnable() {
			public void run() {
				listener.discoverOneDevice(new DeviceInfo(ReaderStub.readerName, ReaderStub.readerAddress));
				listener.discoverComplete();
			}
		});
	}

	public void stopSearchDev() {
	}
}
