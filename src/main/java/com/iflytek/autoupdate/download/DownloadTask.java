/*
 * Holds one download: id, url and target path are fixed at creation. Status, length and removed
 * flag are volatile because DownloadManager's worker thread and its callers both read and write
 * them.
 */
package com.iflytek.autoupdate.download;

/**
 * 下载任务，状态：0等待，1准备，2正在下载，3下载完成，4已停止
 */
public class DownloadTask {
	private final long id;
	final String url;
	private final String filePath;
	volatile int status;
	volatile long totalLength;
	volatile boolean removed = false;

	DownloadTask(long id, String url, String filePath) {
		this.id = id;
		this.url = url;
		this.filePath = filePath;
	}

	public long getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getTotalLength() {
		return totalLength;
	}
}
