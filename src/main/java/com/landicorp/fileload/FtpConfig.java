package com.landicorp.fileload;

/**
 * Where and as whom FtpClient logs in.
 */
public class FtpConfig {

	final String host;
	final int port;
	final String user;
	final String password;

	public FtpConfig(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}
}
