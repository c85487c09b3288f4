/*
 * Drives BluetoothLeActivity's list rows against Robolectric's Bluetooth shadows. A connection
 * interceptor on the device at the screen's own address serves one writable, notifying service and
 * reports the link as connected. tapAndWait taps a row and pumps the main looper until the log
 * shows the expected line. Each step therefore finishes before the next: a failing connect, then
 * enable, scan, cancel, connect, write and disconnect.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.landicorp.com.storage.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The BLE screen against Robolectric's stand-in peer: a GATT device at the screen's address with
 * one service whose characteristic takes writes and sends notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeActivityTest {

	private BluetoothLeActivity screen;
	/**
	 * Set by the interceptor when the screen opens its GATT connection, and stays null until row
	 * 11 connects successfully.
	 */
	private BluetoothGatt peerGatt;

	/**
	 * Launcher.waitFor gives up after about 10 s if the line never appears.
	 */
	private void tapAndWait(int position, final String log) throws Exception {
		Launcher.tap(screen, screen.listView, position);
		Launcher.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Matching the text followed by \r\n requires a log entry that ends with exactly
				// this text.
				return screen.logText.getText().toString().contains(log + "\r\n");
			}
		});
	}

	@Test
	public void scansConnectsAndWritesToThePeer() throws Exception {
		screen = Launcher.openScreen(Launcher.open(), "BLE", BluetoothLeActivity.class);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(characteristic);
		final String mac = screen.deviceAddress;
		// The device is looked up by the address the screen connects to, so the interceptor fires
		// for the screen's own connection.
		ShadowBluetoothDevice peer = shadowOf(adapter.getRemoteDevice(mac));
		peer.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			public void onNewGattConnection(BluetoothGatt gatt) {
				peerGatt = gatt;
				shadowOf(gatt).addDiscoverableService(service);
				// Adds the service so discovery finds it, then reports the connection to the
				// screen's GATT callback.
				shadowOf(gatt).notifyConnection(mac);
			}
		});

		// Row 11 is tapped before Bluetooth is switched on, so this first connect is expected to
		// fail.
		tapAndWait(11, "连接失败");
		tapAndWait(0, "打开蓝牙：true");

		tapAndWait(2, "扫描：true");
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		// Exactly one scan callback is registered while scanning, and none remains after the
		// cancel.
		assertEquals(1, scanner.getScanCallbacks().size());
		tapAndWait(3, "取消扫描");
		assertTrue(scanner.getScanCallbacks().isEmpty());

		tapAndWait(11, "连接成功");
		// The write is checked without a log wait: the peer's last written bytes must equal
		// FileHelper.createData(20, 1).
		Launcher.tap(screen, screen.listView, 10);
		assertArrayEquals(FileHelper.createData(20, 1), shadowOf(peerGatt).getLatestWrittenBytes());

		tapAndWait(12, "disConnectDevice:");
		// Disconnect is also expected to close the GATT.
		assertTrue(shadowOf(peerGatt).isClosed());
	}
}
