/*
 * Exercises FtpTestActivity's FTP and Wi-Fi buttons. The FTP test writes a 13-byte FTP_TEST file
 * to external storage and starts a server with a single test user whose home is a temporary
 * folder. It then fills the screen's fields and waits for the upload under task/0000000/ plus the
 * device serial, and checks that the IP was saved. The Wi-Fi test starts with Wi-Fi off and
 * disconnected, waits for the screen to configure the network, then reports it connected and waits
 * for the success log.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.landicorp.com.storage.SettingsStore;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The FTP test uploads to an Apache FtpServer that this test starts on 127.0.0.1; the Wi-Fi test
 * runs against Robolectric's Wi-Fi and connectivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpTestActivityTest {

	/**
	 * A new folder for each test, deleted afterwards; it is the FTP user's home, so uploaded files
	 * can be read straight from disk.
	 */
	@Rule
	public TemporaryFolder ftpHome = new TemporaryFolder();

	/**
	 * The caller must stop the returned server.
	 */
	private FtpServer startFtpServer(int port) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// The server listens on loopback only, the address the screen is given.
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("test");
		user.setPassword("test");
		user.setHomeDirectory(ftpHome.getRoot().getPath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		// The user is saved into the factory's user manager before createServer, so the server
		// accepts the test login.
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	/**
	 * Binding port 0 makes the OS choose a free port; the socket is closed so the FTP server can
	 * bind that port.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	@Test
	public void uploadsTheTestFileToTheServerInItsFields() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This is the file the screen uploads, and its 13 bytes are what the wait below looks for.
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "FTP_TEST"));
		out.write("ftp test data".getBytes("UTF-8"));
		out.close();
		int port = freePort();
		FtpServer server = startFtpServer(port);
		// The finally block stops the server even when an assertion fails, so its listener does
		// not outlive the test.
		try {
			FtpTestActivity screen = Launcher.openScreen(Launcher.open(), "FTP测试", FtpTestActivity.class);
			screen.ipInput.setText("127.0.0.1");
			screen.portInput.setText(String.valueOf(port));
			screen.userInput.setText("test");
			screen.passwordInput.setText("test");
			screen.ftpTestButton.performClick();

			// Expected remote path: task/0000000/ followed by the device serial, under the FTP
			// home.
			final File uploaded = new File(ftpHome.getRoot(), "task/0000000/" + android.os.Build.SERIAL);
			Launcher.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// "ftp test data" is 13 bytes in UTF-8, so a partial upload keeps the wait
					// going.
					return uploaded.length() == 13;
				}
			});
			assertEquals("ftp test data", new String(Files.readAllBytes(uploaded.toPath()), "UTF-8"));
			// The entered IP is expected to be stored under FTP_IP.
			assertEquals("127.0.0.1", new SettingsStore(screen).getString("FTP_IP", ""));
		} finally {
			server.stop();
		}
	}

	@Test
	public void wifiButtonSwitchesWifiOnAndJoinsTheTestNetwork() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Starting with Wi-Fi off lets the final check see that the screen switched it on.
		wifi.setWifiEnabled(false);
		// Reported as disconnected, so the screen cannot count the join as done until the test
		// changes it below.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
		final FtpTestActivity screen = Launcher.openScreen(Launcher.open(), "FTP测试", FtpTestActivity.class);

		screen.wifiButton.performClick();
		Launcher.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
					// WifiConfiguration stores an SSID in double quotes, hence the quoted
					// comparison.
					if ("\"TCS11\"".equals(c.SSID)) {
						return true;
					}
				}
				return false;
			}
		});
		// The network is marked connected only after it has been configured; the screen is then
		// expected to notice and log the join.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		Launcher.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.logView.getText().toString().contains("连接WIFI：true");
			}
		});
		// The screen is also expected to have turned Wi-Fi on and logged that.
		assertTrue(wifi.isWifiEnabled());
		assertTrue(screen.logView.getText().toString().contains("打开WIFI：true"));
	}
}
