/*
 * Keeps a list of download tasks and runs them one at a time, in queue order, on a single worker
 * thread, writing each url's body to its task's file path. Public methods lock the manager. The
 * worker touches tasks without that lock, through their volatile fields, so removeTask can stop a
 * queued or running download by setting the removed flag. Status changes go out as broadcasts
 * scoped to the given package, but only when broadcasts are enabled.
 */
package com.iflytek.autoupdate.download;

import android.content.Context;
import android.content.Intent;

import com.iflytek.autoupdate.util.DownloadParams;
import com.iflytek.autoupdate.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载管理：按队列逐个下载，每次状态变化发送com.iflytek.download.*广播（附url、file_path）
 */
public class DownloadManager {
	/**
	 * The normal path is waiting, pending, running, finished. Any IOException sets stopped
	 * instead.
	 */
	static final int STATUS_WAITING = 0;
	static final int STATUS_PENDING = 1;
	static final int STATUS_RUNNING = 2;
	static final int STATUS_FINISHED = 3;
	static final int STATUS_STOPPED = 4;
	/**
	 * Sent as the error_code extra of the error broadcast.
	 */
	static final int ERROR_DOWNLOAD = 20303;

	private static DownloadManager instance = null;
	private final Context context;
	private final String packageName;
	private final boolean sendBroadcasts;
	private final ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
	private final ExecutorService queue = Executors.newSingleThreadExecutor();
	/**
	 * Advanced under the manager's lock, so task ids are unique and increasing from 1.
	 */
	private long nextId = 1;

	private DownloadManager(Context context, String packageName, boolean sendBroadcasts) {
		this.context = context.getApplicationContext();
		this.packageName = packageName;
		this.sendBroadcasts = sendBroadcasts;
	}

	/**
	 * Only the first call's arguments count. Later calls return the existing manager with its
	 * original package and broadcast setting.
	 */
	public static synchronized DownloadManager getInstance(Context context, String packageName, boolean sendBroadcasts) {
		if (instance == null) {
			instance = new DownloadManager(context, packageName, sendBroadcasts);
		}
		return instance;
	}

	/**
	 * The target path comes only from the params' file_path entry. The task is listed and queued
	 * at once, and its id is returned.
	 */
	public synchronized long addTask(int type, String url, DownloadParams params) {
		DownloadTask task = new DownloadTask(nextId++, url, params.getString("file_path"));
		tasks.add(task);
		enqueue(task);
		return task.getId();
	}

	/**
	 * Returns the earliest added task with this url, since addTask allows several tasks for the
	 * same url.
	 */
	public synchronized DownloadTask queryTask(String url) {
		for (DownloadTask task : tasks) {
			if (task.url.equals(url)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Only stopped tasks are requeued; other states are ignored. The rerun writes the file again
	 * from its start.
	 */
	public synchronized void resumeTask(long id) {
		DownloadTask task = findTask(id);
		if (task != null && task.getStatus() == STATUS_STOPPED) {
			enqueue(task);
		}
	}

	/**
	 * The removed flag makes a queued run return at once and a running one stop and delete its
	 * partial file. The file is also deleted here and a removed broadcast is sent.
	 */
	public synchronized void removeTask(long id) {
		DownloadTask task = findTask(id);
		if (task != null) {
			tasks.remove(task);
			task.removed = true;
			if (task.getFilePath() != null) {
				new File(task.getFilePath()).delete();
			}
			send(statusIntent(task, "com.iflytek.download.removed"));
		}
	}

	/**
	 * Returns a copy of the list, so callers can iterate it without the lock; the tasks themselves
	 * are shared.
	 */
	public synchronized ArrayList<DownloadTask> getAllTasks() {
		return new ArrayList<DownloadTask>(tasks);
	}

	/**
	 * Callers must hold the manager's lock; all of them are synchronized.
	 */
	private DownloadTask findTask(long id) {
		for (DownloadTask task : tasks) {
			if (task.getId() == id) {
				return task;
			}
		}
		return null;
	}

	/**
	 * The waiting status is set and broadcast from the calling thread. The transfer itself waits
	 * its turn on the single worker.
	 */
	private void enqueue(final DownloadTask task) {
		setStatus(task, STATUS_WAITING, "com.iflytek.download.waiting");
		queue.execute(new Runnable() {
			@Override
			public void run() {
				download(task);
			}
		});
	}

	/**
	 * Runs on the worker thread. It broadcasts pending, then running once a 200 answer arrives,
	 * then finished after a length check.
	 */
	private void download(DownloadTask task) {
		// A task removed while still waiting sends nothing more.
		if (task.removed) {
			return;
		}
		setStatus(task, STATUS_PENDING, "com.iflytek.download.pendding");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(task.url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			// -1 when the server gives no length, which disables the check below.
			task.totalLength = connection.getContentLength();
			setStatus(task, STATUS_RUNNING, "com.iflytek.download.running");
			File file = new File(task.getFilePath());
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// Checked before each read of up to 8 KB, so a removal stops the copy within one
				// chunk.
				while (!task.removed && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// Removal already sent its broadcast, so the partial file is just deleted.
			if (task.removed) {
				file.delete();
				return;
			}
			// Example: a header of 1000 bytes and a file of 900 bytes throw here, ending as
			// stopped with an error broadcast.
			if (task.totalLength >= 0 && file.length() != task.totalLength) {
				throw new IOException("incomplete: " + file.length() + " of " + task.totalLength + " bytes");
			}
			// Records the real size, which matters when the header gave -1.
			task.totalLength = file.length();
			setStatus(task, STATUS_FINISHED, "com.iflytek.download.finished");
		} catch (IOException e) {
			Logger.logError("DownloadManager", "download " + task.url + " failed: " + e);
			task.status = STATUS_STOPPED;
			Intent intent = statusIntent(task, "com.iflytek.download.error");
			intent.putExtra("error_code", ERROR_DOWNLOAD);
			send(intent);
		} finally {
			// Also runs on the early return after removal.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The status is stored before the broadcast, so a receiver that queries the task sees the new
	 * value.
	 */
	private void setStatus(DownloadTask task, int status, String action) {
		task.status = status;
		send(statusIntent(task, action));
	}

	/**
	 * setPackage limits delivery to receivers in packageName. Every status intent carries id, url
	 * and file_path.
	 */
	private Intent statusIntent(DownloadTask task, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(packageName);
		intent.putExtra("id", task.getId());
		intent.putExtra("url", task.url);
		intent.putExtra("file_path", task.getFilePath());
		return intent;
	}

	/**
	 * With broadcasts off, statuses still change but nothing is sent.
	 */
	private void send(Intent intent) {
		if (sendBroadcasts) {
			context.sendBroadcast(intent);
		}
	}
}
