/*
 * Forwards messages to Android's log: log at debug level, logError at error level.
 */
package com.iflytek.autoupdate.util;

import android.util.Log;

public class Logger {
	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}
}
