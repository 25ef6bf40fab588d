/*
 * Holds the tag used both for update log messages and as the download listener key.
 */
package com.iflytek.autoupdate.config;

public class AutoUpdateConstants {
	public static final String TAG = "AutoUpdate";
}
