package com.landicorp.fileload;

import com.landicorp.com.common.LogUtil;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a file over FTP (commons-net), in binary and passive mode.
 */
public class FtpClient {

	private static final String TAG = "landi_tag_FtpClient";
	public static final int OK = 0;
	public static final int ERR_CONNECT = -1;
	public static final int ERR_LOGIN = -2;
	public static final int ERR_FILE = -3;
	public static final int ERR_UPLOAD = -4;

	private FtpConfig config;
	private long uploadTime;

	public FtpClient(FtpConfig config) {
		this.config = config;
	}

	/**
	 * Uploads the local file to the remote path, making its folders. timeoutMs bounds the connect
	 * and every read. Returns OK or one of the ERR_ codes.
	 */
	public int upload(String localPath, String remotePath, int timeoutMs) {
		FTPClient ftp = new FTPClient();
		ftp.setConnectTimeout(timeoutMs);
		ftp.setDefaultTimeout(timeoutMs);
		ftp.setDataTimeout(java.time.Duration.ofMillis(timeoutMs));
		try {
			try {
				ftp.connect(config.host, config.port);
				ftp.setSoTimeout(timeoutMs);
			} catch (IOException e) {
				LogUtil.log(TAG, "connect " + config.host + ":" + config.port + ": " + e);
				return ERR_CONNECT;
			}
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(config.user, config.password)) {
				return ERR_LOGIN;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			String[] parts = remotePath.split("/");
			String dir = "";
			for (int i = 0; i < parts.length - 1; i++) {
				if (parts[i].length() > 0) {
					dir += "/" + parts[i];
					ftp.makeDirectory(dir);
				}
			}
			InputStream in;
			try {
				in = new FileInputStream(localPath);
			} catch (IOException e) {
				LogUtil.log(TAG, "open " + localPath + ": " + e);
				return ERR_FILE;
			}
			long start = System.currentTimeMillis();
			boolean stored;
			try {
				stored = ftp.storeFile(remotePath, in);
			} finally {
				in.close();
			}
			uploadTime = System.currentTimeMillis() - start;
			LogUtil.log(TAG, "upload " + localPath + " -> " + remotePath + ": " + stored + ", " + uploadTime + " ms");
			ftp.logout();
			return stored ? OK : ERR_UPLOAD;
		} catch (IOException e) {
			LogUtil.log(TAG, "upload: " + e);
			return ERR_UPLOAD;
		} finally {
			try {
				ftp.disconnect();
			} catch (IOException e) {
			}
		}
	}

	/** How long the last upload took, in ms. */
	public long getUploadTime() {
		return uploadTime;
	}
}
