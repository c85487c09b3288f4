/*
 * Lets the user pick a Bluetooth card reader and hands its address to the inherited POS08Activity
 * flow. onCreate picks the transaction type from the order's EmvCardInfo or the "tratyp" extra,
 * and assigns it before super.onCreate runs. openReader opens the service in Bluetooth mode, lists
 * paired devices, starts discovery and shows a picker dialog. addDevice fills that dialog's list
 * both from the paired set and from the broadcast receiver. Choosing a row stops discovery, stores
 * the address in blueTootchAddress and posts message 1001; cancelling finishes the activity, and
 * onDestroy unregisters the receiver and dismisses the dialog.
 */
package com.galriren.mz.pay.mobilepos;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.beans.OrderBean;
import com.dspread.xpos.QPOSService;

import java.util.ArrayList;
import java.util.List;

/**
 * QPOS 蓝牙刷卡器（L08/X08）：先选择蓝牙设备并连接，之后的刷卡、初始化和跳转与音频的
 * POS08Activity 相同。交易类型沿用调用方在 EmvCardInfo 里给的 L08/X08，没有时取 "tratyp"。
 */
public class QPOSBluetoothActivity extends POS08Activity {

	private BluetoothAdapter btAdapter;
	/**
	 * Kept parallel to deviceAdapter's rows: the address at index i belongs to row i, which is how
	 * a click position is turned back into an address.
	 */
	private final List<String> addresses = new ArrayList<String>();
	private ArrayAdapter<String> deviceAdapter;
	private Dialog dialog;

	private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				// If Bluetooth turns on while the picker is still open, for example after the
				// enable request in openReader, the paired list and discovery are redone, because
				// neither yields devices while the adapter is off.
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON
						&& dialog != null && dialog.isShowing()) {
					for (BluetoothDevice bonded : btAdapter.getBondedDevices()) {
						addDevice(bonded);
					}
					btAdapter.startDiscovery();
				}
				// State-change intents carry no device, so handling stops here.
				return;
			}
			// Any other intent is ACTION_FOUND and carries the discovered device.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null) {
				addDevice(device);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The "orderInfo" extra must be present; without it the next line throws.
		OrderBean order = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		if (order.getEmvCardInfo() != null && order.getEmvCardInfo().getTratyp() != null) {
			posTratyp = order.getEmvCardInfo().getTratyp();
		} else {
			posTratyp = getIntent().getStringExtra("tratyp");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void openReader() {
		open(QPOSService.CommunicationMode.BLUETOOTH);
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			Toast.makeText(this, "本机不支持蓝牙", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Enabling is only requested and the code carries on at once; the receiver refills the
		// list once the state turns on.
		if (!btAdapter.isEnabled()) {
			startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		}
		deviceAdapter = new ArrayAdapter<String>(this, R.layout.blue_tooth_item_adapter);
		for (BluetoothDevice device : btAdapter.getBondedDevices()) {
			addDevice(device);
		}
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(foundReceiver, filter);
		btAdapter.startDiscovery();
		showDialog();
	}

	private void addDevice(BluetoothDevice device) {
		// A device that is both paired and discovered appears only once, and a device with no name
		// shows its address on both lines of its row.
		if (!addresses.contains(device.getAddress())) {
			addresses.add(device.getAddress());
			deviceAdapter.add((device.getName() == null ? device.getAddress() : device.getName()) + "\n"
					+ device.getAddress());
		}
	}

	private void showDialog() {
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.bbpos_blue_tooth_dialog);
		dialog.setTitle("蓝牙装置");
		ListView lv = (ListView) dialog.findViewById(R.id.bbtd_lv2);
		lv.setAdapter(deviceAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Discovery is stopped before the chosen reader is connected.
				btAdapter.cancelDiscovery();
				dialog.dismiss();
				// 1001 显示连接提示，1002 连接该地址的刷卡器
				blueTootchAddress = addresses.get(position);
				sendMsg(1001);
			}
		});
		dialog.findViewById(R.id.bbtd_btn_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		// Not cancelable, so the dialog closes only through a row click or the cancel button.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public void onDestroy() {
		// The receiver was registered only when openReader got an adapter, so unregistering is
		// guarded by the same condition.
		if (btAdapter != null) {
			unregisterReceiver(foundReceiver);
			btAdapter.cancelDiscovery();
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
