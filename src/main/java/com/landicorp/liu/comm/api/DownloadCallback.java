package com.landicorp.liu.comm.api;

/** Reports a download: progress in frames of 4096 bytes, completion, or an error code (BluetoothDownloader.ERROR_*). */
public interface DownloadCallback {

	void onDownloadProgress(int current, int total);

	void onDownloadComplete();

	void onDownloadError(int code);
}
