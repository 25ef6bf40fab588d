/*
 * Receives the outcome of one update check, called once per check when a listener is given.
 */
package com.iflytek.autoupdate;

public interface IFlytekUpdateListener {
	/**
	 * @param errorcode 0成功，其他为错误码（此时result为null）
	 */
	void onResult(int errorcode, UpdateInfo result);
}
