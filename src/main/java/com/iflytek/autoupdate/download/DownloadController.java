/*
 * Routes download requests and download or install broadcasts between callers and a
 * DownloadManager through one shared controller. A caller passes DownloadParams to
 * startPostDownload. handlePostDownload fills in file_path, then looks up any existing task by
 * url. Depending on that task's status it adds, resumes, or removes and restarts the task,
 * installs a finished apk, or reports an error code. Broadcasts matching the filter built in
 * registerReceiver reach DownloadReceiver, and dispatchIntent passes each one to every
 * DownloadListener stored with addListener.
 */
package com.iflytek.autoupdate.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.autoupdate.util.DownloadParams;
import com.iflytek.autoupdate.util.Logger;
import com.iflytek.autoupdate.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class DownloadController {
	/**
	 * Created by the first getInstance call and returned by every later call, whatever Context
	 * those calls pass.
	 */
	private static DownloadController instance = null;
	private Context context;//上下文
	private DownloadManager downloadManager;//下载管理
	/**
	 * A listener added under an existing key replaces the earlier one. The notify methods walk the
	 * HashMap, so listeners are called in no guaranteed order.
	 */
	private HashMap<String, DownloadListener> listeners;//暂时用来加载下载监听者，用于下载、错误通知
	/**
	 * Checked by registerReceiver before it builds the filter and registers the receiver.
	 */
	private boolean registered = false;//默认还没有注册下载广播接收
	private static DownloadParams defaultParams = null;//默认下载参数
	private DownloadReceiver receiver;//实例化下载广播接收
	
	/**
	 * 下载广播接收器，中转接收DownloadManager分发的广播
	 *
	 */
	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.log("DownloadController","BroadcastReceiver onReceive, intent's action " + intent.getAction());
			// Every broadcast the receiver gets goes to the outer controller, so listeners are
			// called on the thread that delivers the broadcast.
			dispatchIntent(intent);
		}
	}
	
	/**
	 * 根据广播intent的信息，派发不同的广播事件，目前派发为下载状态广播、安装状态广播、错误状态广播
	 * @param intent
	 */
	private void dispatchIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Only the error action is read for error_code; if that extra is missing, listeners
			// get 0.
			if (action.equals("com.iflytek.download.error")) {
				Logger.log("DownloadController","ACTION_DOWNLOAD_ERROR");
				notifyError(
						intent.getIntExtra("error_code", 0),
						intent);
			} else if (action.equals(DownloadActions.INSTALL_STATUS_ACTION)||action.equals(DownloadActions.INSTALL_STATUS_ACTION_2)) {
				Logger.log("DownloadController","ACTION INSTALL STATUS CHANGED");
				notifyInstallStatus(intent);
			} else {
				// Any other action accepted by the filter, such as waiting, running or finished,
				// is treated as a download status change.
				Logger.log("DownloadController","ACTION DOWNLOAD STATUS CHANGED");
				notifyDownloadStatus(intent);
			}
		}
	}
	
	/**
	 * 中心框架通过对下载参数和下载任务的检查，按此规则处理不同下载，
	 * 如下载任务不存在，直接加入下载队列，
	 * 已经下载完成但文件不存在或长度不一致的，删除旧下载任务并重新下载，
	 * 已经下载完成的，apk直接安装，其他发送错误广播：下载成功重复下载
	 * @param param
	 */
	private void handlePostDownload(DownloadParams param) {
		// A null param becomes an empty DownloadParams, so the getString calls below have an
		// object to read.
		if (param == null) {
			param = new DownloadParams();
		}
		// 补充下载文件地址信息
		param = prepareFilePath(param);
		
		// Tasks are looked up by url, so the url decides whether a request is new or a repeat of
		// an earlier one.
		String url = param.getString("url");
		// 获取下载地址
		if (!TextUtils.isEmpty(url)) {
			// 获取下载队列，根据url判断下载是否已经加入下载队列
			DownloadTask oldtask = downloadManager.queryTask(url);
			// 判断下载类型，0为普通下载，1为应用下载
			int downloadType = param.getInt("type", 0);
			// 定义处理下载错误时使用的intent
			Intent intent = new Intent();
			// An existing task is never added a second time; its status picks what happens.
			// Example: a finished task of type 1 whose file still exists with the recorded length
			// is installed, while the same task of type 0 is reported as error 20308.
			if (oldtask != null) {//已经加入下载队列
				switch (oldtask.getStatus()) {
				// A waiting task stays queued and is only reported to listeners, as error 20307
				// with the url; it is not resumed.
				case DownloadManager.STATUS_WAITING://下载状态为等待
					Logger.log("DownloadController","download task out of max download queue, waiting");
					intent.putExtra("url", url);
					notifyError(20307, intent);
					break;
				// A pending task is likewise only reported, as error 20302.
				case DownloadManager.STATUS_PENDING://准备状态
					Logger.log("DownloadController","download task already exist, download status is pendding");
					intent.putExtra("url", url);
					notifyError(20302, intent);
					break;
				// A running task is resumed by its task id rather than added again.
				case DownloadManager.STATUS_RUNNING://下载状态为正在下载
					Logger.log("DownloadController","download task already exist, download status is running");
					startDownload(downloadType, url, param, oldtask.getId(),true);//按任务id继续下载
					break;
				case DownloadManager.STATUS_FINISHED://下载已经成功
					// A finished task with no recorded path is left alone, and nothing is
					// reported.
					if (TextUtils.isEmpty(oldtask.getFilePath()))
						break;
					File f = new File(oldtask.getFilePath());
					// A missing file or a size that differs from getTotalLength means the earlier
					// download can't be used. For example, a 0-byte file for a 1024-byte task
					// makes the old task be removed by id, and a new one is added for the same
					// url.
					if (f == null || !f.exists()
							|| f.length() != oldtask.getTotalLength()) {
						//文件已经不存在、文件长度和下载后文件长度不一致，删除下载任务后重新下载
						long oldid = oldtask.getId();
						downloadManager.removeTask(oldid);
						startDownload(downloadType, url, param, -1, false);
					} else {//下载成功并且文件长度没有问题
						if (downloadType == 1) {
							//如果下载类型为apk，已经下载成功直接安装 install application
							Logger.log("DownloadController","install application");
							installApk(context, oldtask.getFilePath());
						} else {
							//不是apk下载走的话，告诉界面已经下载过
							intent.putExtra("url", url);
							notifyError(20308, intent);
						}
					}
					break;
				// Any status not listed above is resumed by task id.
				default:
					startDownload(downloadType, url, param, oldtask.getId(),true);
					break;
				}
			} else {//下载任务不存在，直接新建下载任务
				// For a new url, oldId is -1, which startDownload does not read when isResume is
				// false.
				startDownload(downloadType, url, param, -1, false);
			}
		}
	}
	
	/**
	 * 根据下载类型新建下载任务或恢复已有下载任务
	 * @param downloadType
	 * @param url
	 * @param param
	 * @param oldId
	 * @param isResume  isResume==true说明恢复已有任务
	 */
	private void startDownload(int downloadType, String url,
			DownloadParams param, long oldId, boolean isResume) {
		// Only types 0 and 1 act, and both make the same calls. Any other type value leads to no
		// task and no error report.
		switch (downloadType) {
		case 0:
			Logger.log("DownloadController","start get download default");
			if (isResume) {
				downloadManager.resumeTask(oldId);
			} else {
				downloadManager.addTask(downloadType, url, param);
			}
			break;
		case 1:
			Logger.log("DownloadController","start get download app");
			if (isResume) {
				downloadManager.resumeTask(oldId);
			} else {
				downloadManager.addTask(downloadType, url, param);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 整理下载文件存放地址，主要拼接文件名和存放文件夹
	 * @param param
	 * @return
	 */
	private DownloadParams prepareFilePath(DownloadParams param) {
		//获取下载存放地址
		String filePath = param.getString("file_path");
		// A caller-supplied file_path is kept as it is. Only when it is empty is a path built from
		// folder_path and file_name.
		if (TextUtils.isEmpty(filePath)) {
			// not set, use default filedir
			String filedir = param
					.getString("folder_path");
			//获取下载文件夹地址
			String filename = param
					.getString("file_name");
			//获取下载文件名字
			try{
				// A folder the caller named is created if it is missing. Otherwise
				// defaultDownloadDir supplies a folder and creates it.
				if (!TextUtils.isEmpty(filedir)) {
					File f = new File(filedir);
					//创建文件夹
					if (f != null && !f.exists()) {
						f.mkdirs();
					}
				} else {
					filedir = defaultDownloadDir();
				}
				// A separator is added only when the folder lacks one. For example, folder
				// /sdcard/d and name a.apk give /sdcard/d/a.apk, and a null name leaves just
				// /sdcard/d/.
				if (!filedir.endsWith(File.separator))
					filePath = filedir + File.separator;
				else
					filePath = filedir;
				//拼接下载地址
				if (filename != null)
					filePath += filename;
			}catch(Exception e){
				// After an exception, whatever value filePath held at that point is still written
				// back below.
				Logger.logError("DownloadController", "getFilePath has exception!");
			}
			param.putString("file_path", filePath);
		}
		return param;
	}
	
	
	/**
	 * 获取下载文件夹,创建存放文件夹
	 * @return
	 */
	private String defaultDownloadDir() {
		// Stays null if an exception is thrown before the path is built, and that null is
		// returned.
		String defaultPath = null;
		try {
			// External storage is used when it is available; otherwise the app's internal files
			// dir is used. Both get the same /download/AutoUpdate suffix.
			if (StorageUtil.isExternalStorageAvailable()) {
				defaultPath = StorageUtil.getExternalStoragePath()
						+ "/download/AutoUpdate";
			} else {
				defaultPath = context.getFilesDir().getAbsolutePath()
						+ "/download/AutoUpdate";
			}
			File f = new File(defaultPath);
			//创建文件夹
			if (f != null && !f.exists()) {
				f.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return defaultPath;
	}
	
	/**
	 * Subscribes one DownloadReceiver to nine download actions and the two install status actions.
	 * An action left out here never reaches dispatchIntent.
	 */
	private void registerReceiver() {
		if (!registered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.iflytek.download.waiting");
			filter.addAction("com.iflytek.download.pendding");
			filter.addAction("com.iflytek.download.running");
			filter.addAction("com.iflytek.download.stopped");
			filter.addAction("com.iflytek.download.error");
			filter.addAction("com.iflytek.download.finished");
			filter.addAction("com.iflytek.download.removed");
			filter.addAction("com.iflytek.download.allstopped");
			filter.addAction("com.iflytek.download.allremoved");
			filter.addAction(DownloadActions.INSTALL_STATUS_ACTION);
			filter.addAction(DownloadActions.INSTALL_STATUS_ACTION_2);

			receiver = new DownloadReceiver();
			// Registered on the application context kept in the constructor, so the registration
			// is not tied to an activity.
			context.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * 返回下载任务，如果查重下载任务是否存在
	 * @param url
	 * @return
	 */
	public DownloadTask queryDownloadTask(String url) {
		DownloadTask task = null;
		// A null url returns null without touching the manager. A url with no task also gives
		// null.
		if (url == null) {
			Logger.log("DownloadController","queryDownloadTask | url is null");
		} else if (downloadManager != null) {
			task = downloadManager.queryTask(url);
		}

		return task;
	}
	
	/**
	 * 返回所有下载任务
	 * @return
	 */
	public ArrayList<DownloadTask> getAllTasks() {
		// Returns null only when there is no manager; otherwise the list comes straight from the
		// manager.
		return downloadManager != null ? downloadManager.getAllTasks() : null;
	}
	
	/**
	 * 下载服务管理
	 * @param context 上下文
	 */
	private DownloadController(Context context) {
		// Keeps the application context, so the long-lived singleton does not hold an activity.
		this.context = context.getApplicationContext();
		downloadManager = DownloadManager.getInstance(
				context,
				context.getApplicationInfo().packageName,
				true);
		// Must come after this.context is set, because registerReceiver registers through it.
		registerReceiver();
		defaultParams = new DownloadParams();
		// Until this line listeners is null. The notify methods check for null, so a broadcast
		// seen before this point is dropped instead of failing.
		listeners = new HashMap<String, DownloadListener>();
	}
	
	/**
	 * 下载管理单例方法，建议使用Appcontext初始化Downloadcontroller，保证其在生命周期内生效
	 * @param context 上下文
	 * @return 下载管理
	 */
	public static DownloadController getInstance(Context context) {
		// Only the first caller's context is used to build the controller.
		if (instance == null) {
			instance = new DownloadController(context);
		}
		return instance;
	}
	
	/**
	 * 下载状态广播回调接口DownloadListener
	 *
	 */
	public interface DownloadListener {
		/**
		 * Called for each download status broadcast, with the broadcast intent unchanged.
		 */
		public void onDownloadChanged(Intent intent);
		public void onInstallChanged(Intent intent);
		/**
		 * errorCode comes either from a broadcast's error_code extra or from handlePostDownload's
		 * own codes 20302, 20307 and 20308.
		 */
		public void onError(int errorCode, Intent intent);
	}
	
	/**
	 * 添加接收广播的监听者
	 * @param key
	 * @param listener
	 */
	public synchronized void addListener(String key, DownloadListener listener) {
		// A null key is ignored.
		if (key != null) {
			listeners.put(key, listener);
		}
	}
	
	//通知下载错误
	public synchronized void notifyError(int errorCode, Intent intent) {
		// All three notify methods and addListener are synchronized on the controller, so the map
		// can't change while it is being walked.
		if (listeners != null && listeners.size() > 0) {
			Iterator<Entry<String, DownloadListener>> entries = listeners
					.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, DownloadListener> entry = entries.next();
				DownloadListener listener = entry.getValue();
				listener.onError(errorCode, intent);
			}
		}
	}
	
	//通知下载状态
	public synchronized void notifyDownloadStatus(Intent intent) {
		if (listeners != null && listeners.size() > 0) {
			Iterator<Entry<String, DownloadListener>> entries = listeners
					.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, DownloadListener> entry = entries.next();
				DownloadListener listener = entry.getValue();
				listener.onDownloadChanged(intent);
			}
		}
	}
	
	//通知安装状态
	public synchronized void notifyInstallStatus(Intent intent) {
		if (listeners != null && listeners.size() > 0) {
			Iterator<Entry<String, DownloadListener>> entries = listeners
					.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, DownloadListener> entry = entries.next();
				DownloadListener listener = entry.getValue();
				listener.onInstallChanged(intent);
			}
		}
	}
	
	/**
	 * 安装app
	 * @param context
	 * @param apkFilePath
	 */
	public void installApk(Context context, String apkFilePath) {
		if (!TextUtils.isEmpty(apkFilePath)) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			install.setDataAndType(Uri.parse("file://" + apkFilePath),
					"application/vnd.android.package-archive");
			context.startActivity(install);
		}
	}
	
	/**
	 * 打通入口：入参为DownloadParams下载参数,可以根据参数新建DownloadController然后用其调用此方法
	 * @param param
	 */
	public void startPostDownload(DownloadParams param) {
		// Precondition: param must be non-null, since isEmpty is called on it before
		// handlePostDownload's own null check.
		if (param.isEmpty()) { // param为空则直接返回
			Logger.log("DownloadController","startPostDownload | download param is null");
			return;
		}
		// 处理下载任务
		handlePostDownload(param);
	}

};
