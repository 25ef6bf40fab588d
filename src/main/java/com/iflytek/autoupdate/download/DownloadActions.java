package com.iflytek.autoupdate.download;

public class DownloadActions {
	public static final String INSTALL_STATUS_ACTION = "android.intent.action.PACKAGE_ADDED";
	public static final String INSTALL_STATUS_ACTION_2 = "android.intent.action.PACKAGE_REPLACED";
}
