/*
 * Runs a local update server in the JVM on its default port and drives the app's update flows
 * against it. These are the offer dialog and its buttons, the download service's MD5 check before
 * installing, and the forced update through DownloadController.
 */
package cn.vallatro.robin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.iflytek.autoupdate.download.DownloadController;
import com.loveplusplus.update.DownloadService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The bytes served as the APK. Install assertions compare the downloaded file with them.
	 */
	private static final byte[] APK = "a newer build".getBytes(StandardCharsets.UTF_8);
	private static final String DETAIL = "修复了一些问题";
	private final Application context = RuntimeEnvironment.getApplication();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	/**
	 * Clears the download singletons so they are rebuilt for this test's application, and zeroes
	 * isForeground.
	 */
	@Before
	public void resetState() throws Exception {
		Harness.resetDownloads();
		CordovaApp.isForeground = 0;
	}

	/**
	 * Stops the server so the next test can bind the same port.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Writes APK to a fresh temporary file and starts the server announcing it with versionCode
	 * and DETAIL.
	 */
	private void serve(String versionCode) throws Exception {
		File apk = folder.newFile();
		Files.write(apk.toPath(), APK);
		server = UpdateServer.start(UpdateServer.DEFAULT_PORT, apk, versionCode, DETAIL);
	}

	/**
	 * Builds the main activity, then idles the main looper until some dialog exists or wait ms
	 * pass. Returns the latest dialog, or null if none has been shown.
	 */
	private Dialog launch(long wait) {
		Robolectric.buildActivity(CordovaApp.class).setup();
		Harness.waitFor(wait, () -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerVersionIsOfferedAndSureStartsTheDownload() throws Exception {
		serve("2");
		// Version 2 is offered, with the server's detail text in the dialog.
		Dialog dialog = launch(5000);
		assertEquals(DETAIL, ((TextView) dialog.findViewById(R.id.iflytek_update_content)).getText().toString());
		// Confirming starts DownloadService with the local APK address and an MD5 extra, and
		// closes the dialog.
		dialog.findViewById(R.id.ifltek_sure).performClick();
		Intent service = shadowOf(context).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + UpdateServer.DEFAULT_PORT + "/app.apk", service.getStringExtra("url"));
		assertEquals("a939614c3303c1b35639c104129feb19", service.getStringExtra("md5"));
		assertFalse(dialog.isShowing());

		// Cancelling closes the dialog without starting any service.
		Dialog again = launch(5000);
		again.findViewById(R.id.ifltek_cancel).performClick();
		assertFalse(again.isShowing());
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void noOfferForTheSameVersionOrWithoutTheServer() throws Exception {
		serve("1");
		// Version 1 brings no dialog within 1.5 s, and neither does a stopped server.
		assertNull(launch(1500));
		server.stop(0);
		server = null;
		assertNull(launch(1500));
	}

	@Test
	public void downloadServiceInstallsOnlyAMatchingApk() throws Exception {
		serve("2");
		launch(5000).findViewById(R.id.ifltek_sure).performClick();
		Intent start = shadowOf(context).getNextStartedService();

		// A copy of the real start intent with a different MD5 makes the service stop itself
		// without starting an installer.
		ServiceController<DownloadService> wrong = Robolectric.buildService(DownloadService.class,
				new Intent(start).putExtra("md5", "0123456789abcdef0123456789abcdef")).create().startCommand(0, 1);
		assertTrue(Harness.waitFor(5000, () -> shadowOf(wrong.get()).isStoppedBySelf()));
		assertNull(shadowOf(context).getNextStartedActivity());

		// The unchanged intent downloads the file and opens it as a package archive holding
		// exactly the served bytes.
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		assertTrue(Harness.waitFor(5000, () -> shadowOf(context).peekNextStartedActivity() != null));
		Intent install = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void forcedUpdateDownloadsAndInstallsOnlyANewerApk() throws Exception {
		serve("1");
		CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();
		// With version 1 the forced update queues no download task.
		app.doDownloadApp();
		Harness.waitFor(1500, () -> false);
		assertTrue(DownloadController.getInstance(context).getAllTasks().isEmpty());
		// Stopped so serve can bind the port again.
		server.stop(0);

		serve("2");
		// With version 2 the APK is downloaded and an installer view of it is started.
		app.doDownloadApp();
		assertTrue(Harness.waitFor(5000, () -> shadowOf(context).peekNextStartedActivity() != null));
		Intent install = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}
