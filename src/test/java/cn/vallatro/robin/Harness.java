package cn.vallatro.robin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.iflytek.autoupdate.download.DownloadController;
import com.iflytek.autoupdate.download.DownloadManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The page's side of the Cordova bridge, as cordova.js reaches it through prompt(), and test waits. */
public class Harness {
	private static String prompt(WebView view, String message, String defaultValue) {
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult r) {
			}
		});
		shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", message, defaultValue, result);
		return result.getStringResult();
	}

	/** cordova.js starting its bridge in load-url mode; returns the bridge secret. */
	public static int openBridge(WebView view) {
		return Integer.parseInt(prompt(view, "", "gap_init:1"));
	}

	/** cordova.exec(ok, fail, service, action, args); returns what the native side answers at once. */
	public static String exec(WebView view, int secret, String service, String action, String callbackId, String args) {
		return prompt(view, args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + callbackId + "\"]");
	}

	/** Runs the main looper, then returns the URL last loaded into the activity's Cordova web view. */
	public static String lastUrl(Activity app) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((WebView) app.findViewById(100)).getLastLoadedUrl();
	}

	/** Runs the main looper until done holds or the time is up. */
	public static boolean waitFor(long millis, BooleanSupplier done) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The download singletons outlive a test's application: each test starts them anew. */
	public static void resetDownloads() throws Exception {
		for (Class<?> c : new Class<?>[] { DownloadController.class, DownloadManager.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}
}
