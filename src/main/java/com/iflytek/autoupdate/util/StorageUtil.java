/*
 * Reports whether external storage is mounted with read and write access, and gives its root
 * directory's absolute path.
 */
package com.iflytek.autoupdate.util;

import android.os.Environment;

public class StorageUtil {
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
