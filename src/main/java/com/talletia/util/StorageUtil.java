/*
 * Checks whether external storage is mounted, and only then queries the external, data and root
 * directories, discarding the results.
 */
package com.talletia.util;

import android.os.Environment;

public class StorageUtil {
	private static final int DEFAULT_LIMIT = 50;
	
	public static void checkExternalStorage() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Environment.getExternalStorageDirectory();
			Environment.getDataDirectory();
			Environment.getRootDirectory();
		}
	}
}
