/*
 * Opens the in-app browser activity under Robolectric and checks its page load, loading view,
 * title text, share button and close button.
 */
package cn.vallatro.robin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.apache.cordova.inappbrowser.CopyOfInAppBrowserView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CopyOfInAppBrowserViewTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private static final String PAGE = "http://site.example/news/1";

	/**
	 * Share title, share url and an empty picture are added only when a title is given.
	 */
	private CopyOfInAppBrowserView open(String shareTitle) {
		Intent intent = new Intent(context, CopyOfInAppBrowserView.class).putExtra("url", PAGE);
		if (shareTitle != null) {
			intent.putExtra("shareTitle", shareTitle).putExtra("shareUrl", PAGE).putExtra("sharePic", "");
		}
		return Robolectric.buildActivity(CopyOfInAppBrowserView.class, intent).setup().get();
	}

	@Test
	public void showsThePageAndItsTitleAndShares() {
		CopyOfInAppBrowserView browser = open("News");
		// View 6 is the web view. It loads the url extra at once, and the loading view stays
		// visible until the page finishes.
		WebView web = (WebView) browser.findViewById(6);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, browser.rotateLoading.getVisibility());

		// Finishing the page copies the web view's title into the text that is the first child of
		// view 5's parent, and hides the loading view.
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
		TextView title = (TextView) ((ViewGroup) browser.findViewById(5).getParent()).getChildAt(0);
		assertEquals(web.getTitle(), title.getText().toString());
		assertEquals(View.GONE, browser.rotateLoading.getVisibility());

		// View 22 starts an activity wrapping a send intent, with the share title as subject and
		// the url in its text.
		browser.findViewById(22).performClick();
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("News", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(PAGE));

		// View 5 finishes the browser.
		browser.findViewById(5).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void noShareButtonWithoutAShareTitle() {
		// Without a share title the share button is never created.
		assertNull(open(null).findViewById(22));
	}
}
