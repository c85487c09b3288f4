/*
 * Shows a device-picker dialog and reports the outcome to a Handler. The list is backed by the
 * static BlueToothUtil.items, which addDevice fills from bonded devices and from ACTION_FOUND
 * broadcasts received while the dialog is open. BlueToothUtil.mDialog records the picker currently
 * shown. Choosing a row or pressing cancel dismisses the dialog, which unregisters the receiver,
 * and sends the matching message code.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galriren.mz.pay.R;
import com.whty.bluetooth.manage.util.BlueToothUtil;
import com.whty.bluetooth.manage.util.BluetoothStruct;

/**
 * 天喻刷卡器的设备选择框：列出已配对的设备和本次搜索找到的设备（BlueToothUtil.items）。
 * 选中后向 Handler 发 99（obj 为 BluetoothDevice）；取消时有设备发 95（未选择设备），
 * 没有设备发 98（当前无设备连接）。
 */
public class DeviceDialogUtil {

	public static final int MSG_DEVICE_CHOSEN = 99;
	public static final int MSG_NO_DEVICE = 98;
	public static final int MSG_NOT_CHOSEN = 95;

	private final Handler handler;
	private final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Created only when the dialog is built; addDevice checks it for null because bonded devices
	 * are added before that happens.
	 */
	private ArrayAdapter<BluetoothStruct> adapter;
	private Context receiverContext;

	/** 框打开期间，把搜索到的设备加进列表 */
	private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null) {
				addDevice(device);
			}
		}
	};

	public DeviceDialogUtil(Handler handler) {
		this.handler = handler;
	}

	/** 打开设备选择框；已打开时只刷新列表 */
	public void listDevice(Activity activity) {
		// Bonded devices are added on every call, even while the dialog is open; addDevice skips
		// addresses already listed.
		if (btAdapter != null && btAdapter.getBondedDevices() != null) {
			for (BluetoothDevice device : btAdapter.getBondedDevices()) {
				addDevice(device);
			}
		}
		// A dialog that is already showing is reused: only the list is refreshed, and no second
		// receiver is registered.
		if (BlueToothUtil.mDialog != null && BlueToothUtil.mDialog.isShowing()) {
			adapter.notifyDataSetChanged();
			return;
		}
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.bbpos_blue_tooth_dialog);
		dialog.setTitle("蓝牙装置");
		adapter = new ArrayAdapter<BluetoothStruct>(activity, android.R.layout.simple_list_item_1,
				BlueToothUtil.items);
		ListView lv = (ListView) dialog.findViewById(R.id.bbtd_lv2);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothStruct item = BlueToothUtil.items.get(position);
				dialog.dismiss();
				// Rebuilds a BluetoothDevice from the stored address, so the handler gets a device
				// object even for entries that came from a search.
				handler.obtainMessage(MSG_DEVICE_CHOSEN, btAdapter.getRemoteDevice(item.address)).sendToTarget();
			}
		});
		dialog.findViewById(R.id.bbtd_btn_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// An empty list means nothing could be chosen and sends 98; otherwise the user
				// declined and 95 is sent.
				handler.sendEmptyMessage(BlueToothUtil.items.isEmpty() ? MSG_NO_DEVICE : MSG_NOT_CHOSEN);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				unregister();
			}
		});
		// Not cancelable, so the dialog closes only through a row or the cancel button, and each
		// of these sends a message.
		dialog.setCancelable(false);
		BlueToothUtil.mDialog = dialog;
		dialog.show();
		// The registration uses the application context, and unregister later releases it through
		// this same context.
		receiverContext = activity.getApplicationContext();
		receiverContext.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		// 已报告过的设备不会再报，重新搜索一次让它们进入列表
		if (btAdapter != null && btAdapter.isDiscovering()) {
			btAdapter.cancelDiscovery();
			btAdapter.startDiscovery();
		}
	}

	private void addDevice(BluetoothDevice device) {
		for (BluetoothStruct item : BlueToothUtil.items) {
			if (item.address.equals(device.getAddress())) {
				return;
			}
		}
		// A device without a name is shown by its address.
		BlueToothUtil.items.add(new BluetoothStruct(device.getName() == null ? device.getAddress() : device.getName(),
				device.getAddress()));
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void unregister() {
		// The null check makes a repeated call harmless, since a receiver can be unregistered only
		// once.
		if (receiverContext != null) {
			receiverContext.unregisterReceiver(foundReceiver);
			receiverContext = null;
		}
	}
}
