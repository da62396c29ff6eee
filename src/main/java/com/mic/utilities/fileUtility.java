package com.mic.utilities;

import java.io.File;

public class fileUtility {
	/**
	 * Deletes dir and everything in it.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null)
			for (File child : children)
				deleteDir(child);
		return dir.delete();
	}
}
