package com.landicorp.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.landicorp.com.util.AndComLibUtil;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A BLE link to one peer: scan, connect by MAC address, write to the peer's first writable
 * characteristic and receive what its first notifying characteristic sends (onDataReceived).
 */
public abstract class BleController {

	private static final String TAG = "landi_tag_BleController";
	/** How long a waiting call waits for the peer or the adapter, in ms. */
	public static final int WAIT_MS = 10000;
	/** Standard client characteristic configuration descriptor. */
	private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private Context context;
	private BluetoothAdapter adapter;
	private BluetoothLeScanner scanner;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCharacteristic;
	private volatile boolean connected;
	private volatile boolean writeOk;
	private volatile CountDownLatch connectLatch, writeLatch, disconnectLatch;

	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			AndComLibUtil.log(TAG, "found " + result.getDevice().getAddress() + " rssi " + result.getRssi());
		}

		@Override
		public void onScanFailed(int errorCode) {
			AndComLibUtil.log(TAG, "scan failed: " + errorCode);
		}
	};

	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			AndComLibUtil.log(TAG, "connection state " + newState + " status " + status);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connected = false;
				countDown(connectLatch);
				countDown(disconnectLatch);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattDescriptor cccd = null;
			for (BluetoothGattService service : g.getServices()) {
				for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
					int p = c.getProperties();
					if (writeCharacteristic == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
						writeCharacteristic = c;
					}
					if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						g.setCharacteristicNotification(c, true);
						if (cccd == null) {
							cccd = c.getDescriptor(CCCD_UUID);
						}
					}
				}
			}
			boolean ok = status == BluetoothGatt.GATT_SUCCESS && writeCharacteristic != null;
			if (ok && cccd != null) {
				cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (g.writeDescriptor(cccd)) {
					return;
				}
			}
			connected = ok;
			countDown(connectLatch);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			connected = writeCharacteristic != null;
			countDown(connectLatch);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			writeOk = status == BluetoothGatt.GATT_SUCCESS;
			countDown(writeLatch);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			onDataReceived(c.getValue());
		}
	};

	public BleController(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Data the peer sent through a notification. */
	public abstract void onDataReceived(byte[] data);

	public void init() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager == null ? BluetoothAdapter.getDefaultAdapter() : manager.getAdapter();
	}

	/** Switches Bluetooth on or off; with wait, waits for it. True when it is in that state. */
	public boolean setBluetoothEnabled(boolean enable, boolean wait) {
		if (adapter == null) {
			return false;
		}
		boolean asked = enable ? adapter.enable() : adapter.disable();
		for (int waited = 0; wait && asked && adapter.isEnabled() != enable && waited < WAIT_MS; waited += 100) {
			sleep(100);
		}
		return adapter.isEnabled() == enable;
	}

	public boolean isEnabled() {
		return adapter != null && adapter.isEnabled();
	}

	/** Starts a BLE scan; every device found is logged. False when Bluetooth is off. */
	public boolean startScan() {
		if (!isEnabled()) {
			return false;
		}
		scanner = adapter.getBluetoothLeScanner();
		if (scanner == null) {
			return false;
		}
		scanner.startScan(scanCallback);
		return true;
	}

	public void stopScan() {
		if (scanner != null && isEnabled()) {
			scanner.stopScan(scanCallback);
		}
		scanner = null;
	}

	/**
	 * Connects to the peer and finds its characteristics. With wait, returns once that is done
	 * (true) or failed (false); without, returns whether the connection was started.
	 */
	public boolean connect(String mac, boolean autoConnect, boolean wait) {
		if (!isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
			return false;
		}
		disconnect(false);
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		connectLatch = new CountDownLatch(1);
		gatt = device.connectGatt(context, autoConnect, gattCallback);
		if (gatt == null) {
			return false;
		}
		if (!wait) {
			return true;
		}
		await(connectLatch);
		return connected;
	}

	/** Writes the data to the peer; with wait, true only once the peer took it. */
	public boolean write(byte[] data, boolean wait) {
		BluetoothGatt g = gatt;
		BluetoothGattCharacteristic c = writeCharacteristic;
		if (g == null || c == null || !connected) {
			return false;
		}
		writeLatch = new CountDownLatch(1);
		writeOk = false;
		c.setValue(data);
		if (!g.writeCharacteristic(c)) {
			return false;
		}
		if (!wait) {
			return true;
		}
		await(writeLatch);
		return writeOk;
	}

	/** Ends the link and frees it; with wait, waits until the peer is gone. */
	public void disconnect(boolean wait) {
		BluetoothGatt g = gatt;
		if (g == null) {
			return;
		}
		disconnectLatch = new CountDownLatch(1);
		g.disconnect();
		if (wait && connected) {
			await(disconnectLatch);
		}
		g.close();
		gatt = null;
		writeCharacteristic = null;
		connected = false;
	}

	public void release() {
		stopScan();
		disconnect(false);
	}

	private static void countDown(CountDownLatch latch) {
		if (latch != null) {
			latch.countDown();
		}
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await(WAIT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
