package com.landicorp.com.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi for the network tests: switch it on, join a network, wait for a connection state.
 */
public class WifiHelper {

	/** How long waitForState and setWifiEnabled wait, in ms. */
	public static final int WAIT_MS = 20000;

	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;

	public WifiHelper(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	/** Switches Wi-Fi and waits until it is in that state; true when it got there. */
	public boolean setWifiEnabled(boolean enabled) {
		if (!wifiManager.setWifiEnabled(enabled)) {
			return false;
		}
		for (int waited = 0; wifiManager.isWifiEnabled() != enabled && waited < WAIT_MS; waited += 200) {
			sleep(200);
		}
		return wifiManager.isWifiEnabled() == enabled;
	}

	/** True when the system reports a Wi-Fi network as available. */
	public boolean isWifiAvailable(Context context) {
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isAvailable();
	}

	/** The SSID of the current network, without quotes; "" when there is none. */
	public String getSsid() {
		WifiInfo info = wifiManager.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
			return "";
		}
		return ssid.replace("\"", "");
	}

	/** Adds the open network and switches to it; true when the system took it. */
	public boolean connect(String ssid, String password, int security) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		int id = wifiManager.addNetwork(config);
		return id != -1 && wifiManager.enableNetwork(id, true);
	}

	/** Waits up to WAIT_MS for the Wi-Fi network to reach the state; true when it did. */
	public boolean waitForState(NetworkInfo.State state) {
		for (int waited = 0; waited < WAIT_MS; waited += 200) {
			NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null && info.getState() == state) {
				return true;
			}
			sleep(200);
		}
		return false;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
