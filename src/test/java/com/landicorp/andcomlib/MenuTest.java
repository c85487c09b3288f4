/*
 * Drives MainActivity's menu through Launcher. One test checks the screen each label starts and
 * that two labels start nothing. The others cover GPS listener registration across a tap, another
 * label and destroy; the SD card screen's logs plus the label that deletes LandiTest; and
 * ServerTestActivity's start, stop, bind and unbind rows.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Environment;

import com.landicorp.bluetooth.test.BluetoothTransTest;
import com.landicorp.server.test.MyTestServer;
import com.landicorp.test.Beam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void menuOpensEachScreenItsLabelNames() {
		MainActivity main = Launcher.open();
		// Each pair is a label and the activity its tap must start; openScreen throws if a
		// different component starts.
		Object[][] screens = { { "Local Adb", LocalAdbTest.class }, { "SD卡测试", SDCardActivity.class },
				{ "U盘测试", UDiskActivity.class }, { "蓝牙测试", BluetoothActivity.class },
				{ "照相测试", CameraActivity.class }, { "文件测试", FileActivity.class },
				{ "多媒体测试", MediaActivity.class }, { "传感器测试", SensorActivity.class },
				{ "系统测试", SystemActivity.class }, { "FTP测试", FtpTestActivity.class },
				{ "BLE", BluetoothLeActivity.class }, { "蓝牙连接测试", BluetoothTransTest.class },
				{ "NFC", Beam.class }, { "ServerTest", ServerTestActivity.class } };
		for (Object[] s : screens) {
			// The cast is needed because the array holds Object; openScreen also sets up the
			// screen, so one that fails during setup fails here.
			assertTrue((String) s[0], Launcher.openScreen(main, (String) s[0], (Class<? extends android.app.Activity>) s[1]) != null);
		}
		// These two labels must start no activity, so tap returns null.
		assertNull(Launcher.tap(main, "Test"));
		assertNull(Launcher.tap(main, "FTP"));
	}

	@Test
	public void gpsStartsAndStops() {
		// Fine location is granted first so the GPS tap can register for updates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The controller is kept so the activity can be destroyed at the end.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Launcher.tap(controller.get(), "GPS测试");
		// Tapping GPS registers exactly one listener on the GPS provider.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		// Tapping Dial is expected to remove that listener.
		Launcher.tap(controller.get(), "Dial测试");
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		// A second registration must be removed by destroy as well.
		Launcher.tap(controller.get(), "GPS测试");
		controller.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void sdCardScreenLogsMountAndPathAndMmsLabelDeletesTestFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Launcher.open();
		Launcher.openScreen(main, "SD卡测试", SDCardActivity.class);
		String sd = Environment.getExternalStorageDirectory().getPath();
		// Log entry 0 reports the mount state and entry 1 the path with a trailing slash.
		assertEquals("SD card mount:true", ShadowLog.getLogsForTag("landi_tag_andcomlib_sdcard").get(0).msg);
		assertEquals("sdcard path = " + sd + "/", ShadowLog.getLogsForTag("landi_tag_andcomlib_sdcard").get(1).msg);

		File folder = new File(sd, "LandiTest/sub");
		// A nested folder holding a file shows that the delete removes the whole tree.
		assertTrue(folder.mkdirs() && new File(folder, "a.txt").createNewFile());
		// The MMS label is the one expected to remove LandiTest and toast the result.
		Launcher.tap(main, "MMS测试");
		assertEquals("delete result :true", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(sd, "LandiTest").exists());
	}

	@Test
	public void serverTestStartsStopsBindsAndUnbindsTheService() {
		ServerTestActivity screen = Launcher.openScreen(Launcher.open(), "ServerTest", ServerTestActivity.class);
		org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Robolectric binds only to a registered component, so the binder comes from a
		// MyTestServer it sets up.
		app.setComponentNameAndServiceForBindService(
				new android.content.ComponentName(screen, MyTestServer.class),
				Robolectric.setupService(MyTestServer.class).onBind(null));

		// Rows 0 to 3 start, stop, bind and unbind the service, in that order.
		Launcher.tap(screen, screen.listView, 0);
		assertEquals(MyTestServer.class.getName(), app.getNextStartedService().getComponent().getClassName());
		Launcher.tap(screen, screen.listView, 1);
		assertEquals(MyTestServer.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		Launcher.tap(screen, screen.listView, 2);
		assertEquals(1, app.getBoundServiceConnections().size());
		// The bind callback logs onServiceConnected as its first line under this tag.
		assertEquals("onServiceConnected",
				ShadowLog.getLogsForTag("landi_tag_andcomlib_ServerTestActivity").get(0).msg);
		Launcher.tap(screen, screen.listView, 3);
		assertTrue(app.getBoundServiceConnections().isEmpty());
		// Unbinding moves the connection from the bound list to the unbound list.
		assertEquals(1, app.getUnboundServiceConnections().size());
	}
}
