package com.landicorp.system;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.landicorp.com.common.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * What the device says about itself: Build fields, the CPU from /proc and /sys, screen, memory
 * and MAC addresses. A value the system does not give is "unknown".
 */
public class DeviceInfo {

	private static final String TAG = "landi_tag_DeviceInfo";
	public static final String UNKNOWN = "unknown";

	public DeviceInfo() {
	}

	public static String getDevice() {
		return Build.DEVICE;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getVendor() {
		return Build.PRODUCT;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** The "Hardware" line of /proc/cpuinfo, else Build.HARDWARE. */
	public static String getCpuHardware() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("Hardware") && line.indexOf(':') > 0) {
						return line.substring(line.indexOf(':') + 1).trim();
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
		}
		return Build.HARDWARE;
	}

	/** In kHz. */
	public static String getMinCpuFrequency() {
		return readLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
	}

	/** In kHz. */
	public static String getMaxCpuFrequency() {
		return readLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
	}

	public static int getCpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static String getKernelVersion() {
		String version = System.getProperty("os.version");
		return version == null ? UNKNOWN : version;
	}

	public static String getBluetoothMac() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			return adapter == null ? UNKNOWN : adapter.getAddress();
		} catch (SecurityException e) {
			return UNKNOWN;
		}
	}

	public static int getScreenWidth(Context context) {
		return metrics(context).widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return metrics(context).heightPixels;
	}

	/** In bytes. */
	public static long getTotalMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.totalMem;
	}

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		return info == null || info.getMacAddress() == null ? UNKNOWN : info.getMacAddress();
	}

	/** Writes every value above to the log in one line. */
	public static void loadDeviceInfo(Context context) {
		LogUtil.log(TAG, "device=" + getDevice() + " brand=" + getBrand() + " vendor=" + getVendor()
				+ " manufacturer=" + getManufacturer() + " model=" + getModel()
				+ " release=" + getSystemVersion() + " sdk=" + getSdkVersion()
				+ " cpu=" + getCpuHardware() + " " + getMinCpuFrequency() + "~" + getMaxCpuFrequency()
				+ " x" + getCpuCount() + " screen=" + getScreenWidth(context) + "*" + getScreenHeight(context)
				+ " ram=" + getTotalMemory(context) + " kernel=" + getKernelVersion()
				+ " btMac=" + getBluetoothMac() + " mac=" + getMacAddress(context));
	}

	private static DisplayMetrics metrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	private static String readLine(String path) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				String line = reader.readLine();
				return line == null ? UNKNOWN : line.trim();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return UNKNOWN;
		}
	}
}
