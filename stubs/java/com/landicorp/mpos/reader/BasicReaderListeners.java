/* Stand-in for the Landi mPOS reader SDK (com.landicorp.mpos.reader): card types and the reader's callbacks. */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;

public class BasicReaderListeners {

	public enum CardType { MAGNETIC_CARD, IC_CARD, RF_CARD }

	public enum WaitCardType { MAGNETIC_IC_CARD_RFCARD }

	public interface OpenDeviceListener {
		void openSucc();
		void openFail();
	}

	public interface CloseDeviceListener {
		void closeSucc();
	}

	public interface GetDeviceInfoListener {
		void onError(int code, String msg);
		void onGetDeviceInfoSucc(MPosDeviceInfo info);
	}

	public interface WaitingCardListener {
		void onError(int code, String msg);
		void onWaitingCardSucc(CardType cardType);
		void onDataProgress(int data, String message);
	}

	public interface GetPANListener {
		void onError(int code, String msg);
		void onGetPANSucc(String pan);
	}

	public interface GetTrackDataCipherListener {
		void onError(int code, String msg);
		void onGetTrackDataCipherSucc(String track1, String track2, String track3, String cardSN, String randomNum);
	}

	public interface EMVProcessListener {
		void onError(int code, String msg);
		void onEMVProcessSucc(MPosEMVProcessResult result);
	}
}
