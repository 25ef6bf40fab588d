/*
 * Checks which address SecondApp loads for each mode and extras value. Also covers how its toolbar
 * disappears by timeout and by stopLoading, that view 5 finishes the activity, and that its push
 * broadcast opens content.
 */
package cn.vallatro.robin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecondAppTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Mode and url are sent together or not at all; extras are sent independently.
	 */
	private SecondApp open(String mode, String url, String extras) {
		Intent intent = new Intent(context, SecondApp.class);
		if (mode != null) {
			intent.putExtra("mode", mode).putExtra("url", url);
		}
		if (extras != null) {
			intent.putExtra("extras", extras);
		}
		return Robolectric.buildActivity(SecondApp.class, intent).setup().get();
	}

	@Test
	public void loadsThePageTheExtrasName() {
		// Mode 1 prefixes the asset www folder, mode 2 adds the file scheme, and mode 3 loads the
		// url as given.
		assertEquals("file:///android_asset/www/list.html", Harness.lastUrl(open("1", "/list.html", null)));
		assertEquals("file:///sdcard/page.html", Harness.lastUrl(open("2", "/sdcard/page.html", null)));
		assertEquals("http://site.example/p", Harness.lastUrl(open("3", "http://site.example/p", null)));
		// Without a mode the start page loads. A contentid in extras is appended as a query, also
		// to a page chosen by mode.
		assertEquals("file:///android_asset/www/index.html?contentid=7", Harness.lastUrl(open(null, null, "{\"contentid\":7}")));
		assertEquals("file:///android_asset/www/list.html?contentid=7", Harness.lastUrl(open("1", "/list.html", "{\"contentid\":7}")));
	}

	@Test
	public void toolbarGoesAfterFiveSecondsAndItsBackButtonFinishes() {
		SecondApp app = open("3", "http://site.example/p", null);
		// rl starts with three children. After five seconds of looper time only one remains.
		assertEquals(3, app.rl.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, app.rl.getChildCount());

		SecondApp other = open("3", "http://site.example/p", null);
		// Clicking view 5 finishes the activity.
		other.findViewById(5).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void stopLoadingFadesTheToolbarOut() {
		SecondApp app = open("3", "http://site.example/p", null);
		View toolbar = (View) app.findViewById(5).getParent();
		// stopLoading leaves rl with one child within 600 ms, and the toolbar fully transparent.
		app.stopLoading();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(1, app.rl.getChildCount());
		assertEquals(0f, toolbar.getAlpha(), 0.01f);
	}

	@Test
	public void itsBroadcastOpensTheContent() {
		SecondApp app = open("3", "http://site.example/p", null);
		// Sent with the push-message permission, the broadcast reloads the web view with the start
		// page for that contentid.
		context.sendBroadcast(new Intent(SecondApp.MESSAGE_RECEIVED_ACTION)
				.putExtra(SecondApp.KEY_EXTRAS, "{\"contentid\":7}"), Manifest.permission.JPUSH_MESSAGE);
		assertEquals("file:///android_asset/www/index.html?contentid=7", Harness.lastUrl(app));
	}
}
