/*
 * Sends push broadcasts to the app and checks how the reaction depends on CordovaApp.isForeground.
 * The app either clears notifications, starts the activity with the push extras, or tells the page
 * that is already running.
 */
package cn.vallatro.robin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void resetState() {
		CordovaApp.isForeground = 0;
	}

	/**
	 * Idles the main looper, so the receiver and anything it posts have run before the assertions.
	 */
	private void push(String action, String extras) {
		context.sendBroadcast(new Intent(action).putExtra(JPushInterface.EXTRA_EXTRA, extras));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receivedWhileInFrontClearsNotifications() {
		notifications.notify(1, new Notification());
		// With isForeground 0, a received notification is left in place.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, null);
		assertEquals(1, shadowOf(notifications).size());

		// With value 1, receiving a notification clears all notifications.
		CordovaApp.isForeground = 1;
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, null);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void openedWhileNotRunningStartsTheAppWithItsExtras() {
		// With no activity running, CordovaApp is started in a new task, which is needed outside
		// an activity context. The extras string is copied unchanged.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"contentid\":42,\"typeid\":3}");
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(CordovaApp.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("{\"contentid\":42,\"typeid\":3}", started.getStringExtra("extras"));

		// An empty JSON object is not passed on as extras.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{}");
		assertFalse(shadowOf(context).getNextStartedActivity().hasExtra("extras"));
	}

	@Test
	public void openedInTheBackgroundTellsTheRunningPage() {
		CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();
		// -1 marks the app as running in the background.
		CordovaApp.isForeground = -1;
		// Both reactions happen: the activity is started with the extras, and the live page gets
		// the notification event.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"contentid\":42,\"typeid\":3}");
		assertEquals("{\"contentid\":42,\"typeid\":3}", shadowOf(context).getNextStartedActivity().getStringExtra("extras"));
		String url = Harness.lastUrl(app);
		assertTrue(url, url.contains("fireDocumentEvent('notification',{\"typeid\":3,\"contentid\":42})"));
		// Exactly one activity start was recorded.
		assertNull(shadowOf(context).getNextStartedActivity());
	}
}
