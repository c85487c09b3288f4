/* Stand-in for the itron Bluetooth reader SDK (com.itron.protol.android): the reader's callbacks. */
package com.itron.protol.android;

public interface CommunicationListener {
	void onError(int code, String msg);
	void onICWaitingOper();
	void onShowMessage(String msg);
	void onTimeout();
	void onWaitingOper();
	void onWaitingPin();
	void onWaitingcard();
}
