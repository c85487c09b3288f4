package com.landicorp.com.storage;

import com.landicorp.com.common.PathUtil;
import com.landicorp.com.util.AndComLibUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * File operations of the test app: create, append, and a write/read-back test.
 */
public class FileHelper {

	private static final String TAG = "landi_tag_FileHelper";
	/** Size of the data that runTest writes and reads back. */
	public static final int TEST_SIZE = 64 * 1024;

	public FileHelper() {
	}

	/** len bytes, each set to val. */
	public static byte[] createData(int len, int val) {
		byte[] data = new byte[len];
		Arrays.fill(data, (byte) val);
		return data;
	}

	/** Creates the file and its folders; true when the file exists afterwards. */
	public boolean createFile(String path) {
		File file = new File(path);
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
		} catch (IOException e) {
			AndComLibUtil.log(TAG, "createFile " + path + ": " + e);
		}
		return file.exists();
	}

	public boolean writeFile(String path, String text, boolean append) {
		return write(path, text.getBytes(), append);
	}

	/**
	 * Writes TEST_SIZE bytes to LandiTest/file_test.dat, reads them back and logs whether they
	 * match, and returns that line. The file stays for a look afterwards.
	 */
	public String runTest() {
		String path = PathUtil.getFilePath() + "/file_test.dat";
		byte[] data = createData(TEST_SIZE, 0x5A);
		long start = System.currentTimeMillis();
		boolean ok = createFile(path) && write(path, data, false);
		byte[] read = new byte[data.length + 1];
		int len = -1;
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			len = 0;
			int n;
			while (len < read.length && (n = in.read(read, len, read.length - len)) > 0) {
				len += n;
			}
		} catch (IOException e) {
			ok = false;
		} finally {
			close(in);
		}
		ok = ok && len == data.length && Arrays.equals(data, Arrays.copyOf(read, len));
		String result = "file test " + path + ": " + ok + ", " + (System.currentTimeMillis() - start) + " ms";
		AndComLibUtil.log(TAG, result);
		return result;
	}

	private boolean write(String path, byte[] data, boolean append) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path, append);
			out.write(data);
			return true;
		} catch (IOException e) {
			AndComLibUtil.log(TAG, "write " + path + ": " + e);
			return false;
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
