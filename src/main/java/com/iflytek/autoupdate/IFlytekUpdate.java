/*
 * Asks an update server for this app's newest version on a background thread and passes the answer
 * to a listener. The forcing variant also downloads a newer APK and installs it once the download
 * finishes. checkUpdate reads the server address from a string resource. query fetches the JSON
 * answer and parses it into an UpdateInfo, and installedVersionCode supplies the installed version
 * to compare against. downloadApk hands the file to DownloadController and waits for its finished
 * event.
 */
package com.iflytek.autoupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.iflytek.autoupdate.config.AutoUpdateConstants;
import com.iflytek.autoupdate.download.DownloadController;
import com.iflytek.autoupdate.util.DownloadParams;
import com.iflytek.autoupdate.util.Logger;
import com.iflytek.autoupdate.util.ResourceHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新检查：向更新服务器（地址为应用的字符串资源autoupdate_server_url）查询本应用的最新版本。
 * update_style为none时不显示任何界面，只通过监听器报告结果。
 */
public class IFlytekUpdate {
	private static final int ERROR_NETWORK = 1;
	private static final int ERROR_RESPONSE = 2;

	/**
	 * Created lazily by getInstance. The method is synchronized, so concurrent first calls cannot
	 * build two instances.
	 */
	private static IFlytekUpdate instance = null;
	private final HashMap<String, String> parameters = new HashMap<String, String>();

	public static synchronized IFlytekUpdate getInstance(Context context) {
		if (instance == null) {
			instance = new IFlytekUpdate();
		}
		return instance;
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * 在后台线程查询更新，并在该线程回调listener
	 */
	public void autoUpdate(Context context, IFlytekUpdateListener listener) {
		checkUpdate(context, listener, false);
	}

	/**
	 * 查询更新，有新版本时通过DownloadController下载并安装
	 */
	public void forceUpdate(Context context, IFlytekUpdateListener listener) {
		checkUpdate(context, listener, true);
	}

	/**
	 * The server address is resolved on the calling thread, before the thread starts. The worker
	 * thread captures the application context, not the passed one.
	 */
	private void checkUpdate(Context context, final IFlytekUpdateListener listener, final boolean download) {
		final Context appContext = context.getApplicationContext();
		final String server = appContext.getString(
				ResourceHelper.getInstance(appContext).getStringRes("autoupdate_server_url"));
		new Thread(new Runnable() {
			@Override
			public void run() {
				int errorcode = 0;
				UpdateInfo info = null;
				try {
					info = query(server + "?package=" + URLEncoder.encode(appContext.getPackageName(), "UTF-8"));
				} catch (IOException e) {
					// Covers connection failures, timeouts and non-200 statuses from query. Code
					// 1, with info left null.
					Logger.logError(AutoUpdateConstants.TAG, "update server unreachable: " + e);
					errorcode = ERROR_NETWORK;
				} catch (JSONException e) {
					// Malformed JSON or a missing or mistyped field. Code 2, with info left null.
					Logger.logError(AutoUpdateConstants.TAG, "update answer unreadable: " + e);
					errorcode = ERROR_RESPONSE;
				}
				// Only the forcing path downloads, and only when the server version is strictly
				// newer. Server 2 against installed 1 downloads; 1 against 1 does not. The string
				// always parses because query built it from an int.
				if (download && info != null && Integer.parseInt(info.getUpdateVersionCode()) > installedVersionCode(appContext)) {
					// downloadApk only queues the download, so the listener below is told before
					// the file arrives.
					downloadApk(appContext, info);
				}
				// A null listener is allowed. The check still runs and may still download.
				if (listener != null) {
					listener.onResult(errorcode, info);
				}
			}
		}).start();
	}

	/**
	 * Sends a GET to the address and turns a 200 answer into an UpdateInfo. It throws IOException
	 * for network or status problems and JSONException for a bad body.
	 */
	private static UpdateInfo query(String address) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		// 10 s limits on connecting and on each read. A silent server then ends in an IOException
		// instead of a hung thread.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			// Any status other than 200 is reported as a network error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads the whole body before parsing it as UTF-8 text.
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			// All four fields are required. version_code is read as a number and stored as its
			// decimal string.
			return new UpdateInfo(String.valueOf(json.getInt("version_code")), json.getString("detail"),
					json.getString("download_url"), json.getString("md5"));
		} finally {
			// Disconnects on every exit, including both exception paths.
			connection.disconnect();
		}
	}

	/**
	 * A missing package yields 0, so any positive server version then counts as newer.
	 */
	private static int installedVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Registers a listener with DownloadController, then starts the download. The action name and
	 * the url and file_path extras it checks are the ones DownloadManager's status broadcasts
	 * carry.
	 */
	private static void downloadApk(final Context context, UpdateInfo info) {
		final String url = info.getDownloadUrl();
		final DownloadController controller = DownloadController.getInstance(context);
		// The listener is keyed by the log tag. Only a finished event whose url equals this
		// download's url triggers installApk; events for other downloads are ignored.
		controller.addListener(AutoUpdateConstants.TAG, new DownloadController.DownloadListener() {
			@Override
			public void onDownloadChanged(Intent intent) {
				if ("com.iflytek.download.finished".equals(intent.getAction())
						&& url.equals(intent.getStringExtra("url"))) {
					controller.installApk(context, intent.getStringExtra("file_path"));
				}
			}

			@Override
			public void onInstallChanged(Intent intent) {
			}

			@Override
			public void onError(int errorCode, Intent intent) {
				Logger.logError(AutoUpdateConstants.TAG, "update download error " + errorCode);
			}
		});
		DownloadParams params = new DownloadParams();
		params.putString("url", url);
		// Per DownloadParams, type 1 marks an application download. File name example: package
		// com.a.b and version 2 give com.a.b_2.apk.
		params.putString("type", "1");
		params.putString("file_name", context.getPackageName() + "_" + info.getUpdateVersionCode() + ".apk");
		controller.startPostDownload(params);
	}
}
