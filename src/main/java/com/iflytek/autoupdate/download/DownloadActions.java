/*
 * Gives the platform's package-added and package-replaced broadcast actions names inside the
 * download package.
 */
package com.iflytek.autoupdate.download;

import android.content.Intent;

public class DownloadActions {
	public static final String INSTALL_STATUS_ACTION = Intent.ACTION_PACKAGE_ADDED;
	public static final String INSTALL_STATUS_ACTION_2 = Intent.ACTION_PACKAGE_REPLACED;
}
