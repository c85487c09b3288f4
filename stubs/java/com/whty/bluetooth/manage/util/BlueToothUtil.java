/* Stand-in for the whty (天喻) Bluetooth reader SDK's Bluetooth helpers (com.whty.bluetooth.manage.util): the device list and its dialog. */
package com.whty.bluetooth.manage.util;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

public class BlueToothUtil {

	public static Dialog mDialog;
	public static List<BluetoothStruct> items = new ArrayList<BluetoothStruct>();
}
