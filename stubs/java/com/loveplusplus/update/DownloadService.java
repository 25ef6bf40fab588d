/*
 * Stand-in for the update library's DownloadService (com.loveplusplus.update.DownloadService), which
 * no reachable registry serves. Started with the extras url and md5, it downloads the file off the
 * main thread, checks its MD5, and on a match opens the package installer; otherwise it deletes the file.
 */
package com.loveplusplus.update;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class DownloadService extends IntentService {
	private static final String TAG = "DownloadService";

	public DownloadService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		String md5 = intent.getStringExtra("md5");
		File dir = getExternalFilesDir(null);
		File apk = new File(dir != null ? dir : getFilesDir(), "update.apk");
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					digest.update(buffer, 0, n);
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
				connection.disconnect();
			}
			String actual = String.format("%032x", new BigInteger(1, digest.digest()));
			if (!actual.equalsIgnoreCase(md5)) {
				Log.e(TAG, "MD5 mismatch for " + url + ": " + actual);
				apk.delete();
				return;
			}
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		} catch (Exception e) {
			Log.e(TAG, "download failed: " + url, e);
			apk.delete();
		}
	}
}
