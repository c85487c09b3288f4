/* Stand-in for the whty (天喻) Bluetooth reader SDK's Bluetooth helpers (com.whty.bluetooth.manage.util): settings. */
package com.whty.bluetooth.manage.util;

public class BlueToothConfig {

	private static int toastVisible = 1;

	/** 0 hides the SDK's own toasts. */
	public static void setToastVisibleConfig(int visible) {
		toastVisible = visible;
	}
}
