package com.landicorp.com.data;

import java.io.File;
import java.util.ArrayList;

/**
 * Data helpers of the test app: delete a file or folder, build a list of a given size.
 */
public class DataUtil {

	public DataUtil() {
	}

	/** Deletes the file, or the folder with all it holds; true when nothing is left there. */
	public boolean delete(String path) {
		return delete(new File(path));
	}

	private boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
		return !file.exists();
	}

	/** n copies of v. */
	public static ArrayList<Double> createList(int n, int v) {
		ArrayList<Double> list = new ArrayList<Double>(n);
		for (int i = 0; i < n; i++) {
			list.add(Double.valueOf(v));
		}
		return list;
	}
}
