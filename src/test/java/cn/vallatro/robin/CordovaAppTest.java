/*
 * Drives the main Cordova activity under Robolectric and checks what it loads into view 100, its
 * web view. Covered are the start page, pages opened from notification extras, events fired by
 * push broadcasts and by returning from the background, and plugin answers through the bridge.
 * Harness.lastUrl idles the main looper first, so posted work has run before each assertion.
 */
package cn.vallatro.robin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * isForeground is static, so it is zeroed before each test to keep one test's value out of the
	 * next.
	 */
	@Before
	public void resetState() {
		CordovaApp.isForeground = 0;
	}

	/**
	 * Runs the activity through create, start and resume, adding the extras string only when
	 * given.
	 */
	private CordovaApp open(String extras) {
		Intent intent = new Intent(context, CordovaApp.class);
		if (extras != null) {
			intent.putExtra("extras", extras);
		}
		return Robolectric.buildActivity(CordovaApp.class, intent).setup().get();
	}

	@Test
	public void launcherLoadsTheStartPage() {
		// The manifest's launcher intent carries no extras, so the bare start page is expected.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		CordovaApp app = Robolectric.buildActivity(CordovaApp.class, launch).setup().get();
		assertEquals("file:///android_asset/www/index.html", Harness.lastUrl(app));
	}

	@Test
	public void notificationExtrasOpenTheirContent() {
		// JSON extras become a query on the start page: contentid 42 and typeid 3 give
		// ?contentid=42&typeid=3.
		assertEquals("file:///android_asset/www/index.html?contentid=42&typeid=3",
				Harness.lastUrl(open("{\"contentid\":42,\"typeid\":3}")));
		// Extras that are not JSON leave nothing loaded.
		assertNull(Harness.lastUrl(open("not json")));
	}

	@Test
	public void messageBroadcastFiresTheNotificationEvent() {
		CordovaApp app = open(null);
		// Sent with the push-message permission. The JSON payload reaches the page's notification
		// event, with typeid listed before contentid.
		context.sendBroadcast(new Intent(CordovaApp.MESSAGE_RECEIVED_ACTION)
				.putExtra(CordovaApp.KEY_EXTRAS, "{\"contentid\":42,\"typeid\":3}"), Manifest.permission.JPUSH_MESSAGE);
		assertTrue(Harness.lastUrl(app).startsWith("javascript:try{cordova.fireDocumentEvent('notification',{\"typeid\":3,\"contentid\":42});}"));
		// String values stay quoted in the event payload.
		context.sendBroadcast(new Intent(CordovaApp.MESSAGE_RECEIVED_ACTION)
				.putExtra(CordovaApp.KEY_EXTRAS, "{\"contentid\":\"a1\",\"typeid\":\"news\"}"), Manifest.permission.JPUSH_MESSAGE);
		assertTrue(Harness.lastUrl(app).startsWith("javascript:try{cordova.fireDocumentEvent('notification',{\"typeid\":\"news\",\"contentid\":\"a1\"});}"));
	}

	@Test
	public void comingBackFromTheBackgroundFiresForwardstage() {
		ActivityController<CordovaApp> controller = Robolectric.buildActivity(CordovaApp.class).setup();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A foreground process record for this package means the app is still in front.
		ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(
				context.getPackageName(), 1, null);
		front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// stopped while still in front (another of its own screens on top): no event
		shadowOf(activityManager).setProcesses(Collections.singletonList(front));
		controller.pause().stop().restart().start().resume();
		assertFalse(Harness.lastUrl(controller.get()).contains("forwardstage"));

		// With no foreground process listed, the stop counts as going to the background.
		shadowOf(activityManager).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
		controller.pause().stop();
		// A posted notification lets the test check that coming back also clears notifications.
		notifications.notify(1, new Notification());
		controller.restart().start().resume();
		assertTrue(Harness.lastUrl(controller.get()).contains("cordova.fireDocumentEvent('forwardstage')"));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void pickedLocationAnswersTheCallback() {
		CordovaApp app = open(null);
		// The bridge must be open before a result can be delivered to a callback id.
		Harness.openBridge((WebView) app.findViewById(100));
		// Request code 9 with result 1 answers success with Cordova status OK (1) and the
		// coordinates as one object.
		app.onActivityResult(9, 1, new Intent().putExtra("callbackId", "Map1").putExtra("lat", 22.8).putExtra("lng", 113.2));
		String success = Harness.lastUrl(app);
		assertTrue(success, success.contains("'Map1',true,1,[{\"lat\":22.8,\"lng\":113.2}]"));
		// Result 0 answers failure with status ERROR (9) and payload -1.
		app.onActivityResult(9, 0, new Intent().putExtra("callbackId", "Map2"));
		String error = Harness.lastUrl(app);
		assertTrue(error, error.contains("'Map2',false,9,[-1]"));
	}

	@Test
	public void pageSharesThroughTheSharePlugin() {
		CordovaApp app = open(null);
		WebView view = (WebView) app.findViewById(100);
		// The returned secret must accompany each exec call.
		int secret = Harness.openBridge(view);
		// Arguments are url, title and picture; a chooser wrapping a send intent is started.
		Harness.exec(view, secret, "Share", "doShare", "Share1", "[\"http://site.example/a\",\"Title\",\"\"]");
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://site.example/a"));

		// With only one argument the answer is a failure with status 8, Cordova's JSON_EXCEPTION,
		// and the message JSON error.
		String tooFew = Harness.exec(view, secret, "Share", "doShare", "Share2", "[\"http://site.example/a\"]");
		assertTrue(tooFew, tooFew.endsWith("F08 Share2 sJSON error"));
		// An unknown action gets an empty answer.
		assertEquals("", Harness.exec(view, secret, "Share", "other", "Share3", "[]"));
		// Neither rejected call started an activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
