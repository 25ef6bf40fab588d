/*
 * Holds download settings as a string map, with an integer reader that falls back to a default.
 */
package com.iflytek.autoupdate.util;

import java.util.HashMap;

/**
 * 下载参数：url、type（0普通下载，1应用下载）、file_path、folder_path、file_name
 */
public class DownloadParams {
	private final HashMap<String, String> values = new HashMap<String, String>();

	public void putString(String key, String value) {
		values.put(key, value);
	}

	public String getString(String key) {
		return values.get(key);
	}

	/**
	 * A missing key and text such as "abc" both give defaultValue, because parseInt rejects null
	 * too.
	 */
	public int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(values.get(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}
}
