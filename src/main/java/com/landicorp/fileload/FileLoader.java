package com.landicorp.fileload;

/**
 * File loader of the FTP test, which constructs it and uses it no further; it keeps its flag.
 */
public class FileLoader {

	private boolean flag;

	public FileLoader(boolean flag) {
		this.flag = flag;
	}
}
