package com.iflytek.autoupdate.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.vallatro.robin.Harness;

import com.iflytek.autoupdate.util.DownloadParams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Integer> errors = new ArrayList<Integer>();
	private final List<String> heard = new ArrayList<String>();
	private final CountDownLatch headers = new CountDownLatch(1);
	private final CountDownLatch rest = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private DownloadController controller;

	@Before
	public void setUp() throws Exception {
		Harness.resetDownloads();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/file", exchange -> send(exchange, null, null));
		// answers only when headers, then rest, are let go
		server.createContext("/slow", exchange -> send(exchange, headers, rest));
		server.start();
		base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		controller = DownloadController.getInstance(context);
		controller.addListener("test", new DownloadController.DownloadListener() {
			@Override
			public void onDownloadChanged(Intent intent) {
				heard.add(intent.getAction());
			}

			@Override
			public void onInstallChanged(Intent intent) {
			}

			@Override
			public void onError(int errorCode, Intent intent) {
				errors.add(errorCode);
			}
		});
	}

	@After
	public void tearDown() {
		headers.countDown();
		rest.countDown();
		server.stop(0);
	}

	private static void send(HttpExchange exchange, CountDownLatch before, CountDownLatch between) throws IOException {
		try {
			if (before != null) {
				before.await();
			}
			exchange.sendResponseHeaders(200, 8);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[4]);
			out.flush();
			if (between != null) {
				between.await();
			}
			out.write(new byte[4]);
			out.close();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private DownloadParams params(String path, int type) {
		DownloadParams params = new DownloadParams();
		params.putString("url", base + path);
		params.putString("type", String.valueOf(type));
		params.putString("folder_path", context.getCacheDir() + "/downloads");
		params.putString("file_name", path.substring(1));
		return params;
	}

	private int status(String path) {
		DownloadTask task = controller.queryDownloadTask(base + path);
		return task == null ? -1 : task.getStatus();
	}

	@Test
	public void newUrlIsDownloadedAndListenersHearIt() {
		controller.startPostDownload(new DownloadParams());
		assertTrue(controller.getAllTasks().isEmpty());

		controller.startPostDownload(params("/file", 0));
		assertTrue(Harness.waitFor(5000, () -> heard.contains("com.iflytek.download.finished")));
		assertTrue(heard.contains("com.iflytek.download.running"));
		DownloadTask task = controller.queryDownloadTask(base + "/file");
		assertEquals(8, new File(task.getFilePath()).length());
		assertEquals(8, task.getTotalLength());
	}

	@Test
	public void queuedTasksAnswerWaitingOrPendingAndARunningOneGoesOn() {
		controller.startPostDownload(params("/slow", 0));
		controller.startPostDownload(params("/file", 0));
		assertTrue(Harness.waitFor(5000, () -> status("/slow") == 1));
		assertEquals(0, status("/file"));
		controller.startPostDownload(params("/file", 0));
		controller.startPostDownload(params("/slow", 0));
		assertEquals(Arrays.asList(20307, 20302), errors);

		headers.countDown();
		assertTrue(Harness.waitFor(5000, () -> status("/slow") == 2));
		controller.startPostDownload(params("/slow", 0));
		rest.countDown();
		assertTrue(Harness.waitFor(5000, () -> status("/slow") == 3 && status("/file") == 3));
		assertEquals(2, errors.size());
		assertEquals(2, controller.getAllTasks().size());
	}

	@Test
	public void finishedTaskInstallsAnAppReportsAFileOrIsDownloadedAgainWhenItsFileIsGone() {
		controller.startPostDownload(params("/file", 1));
		assertTrue(Harness.waitFor(5000, () -> status("/file") == 3));
		String path = controller.queryDownloadTask(base + "/file").getFilePath();

		controller.startPostDownload(params("/file", 1));
		Intent install = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + path, install.getDataString());

		controller.startPostDownload(params("/file", 0));
		assertEquals(Arrays.asList(20308), errors);

		new File(path).delete();
		controller.startPostDownload(params("/file", 0));
		assertTrue(Harness.waitFor(5000, () -> status("/file") == 3 && new File(path).length() == 8));
		assertTrue(heard.contains("com.iflytek.download.removed"));
		assertEquals(1, controller.getAllTasks().size());
		assertNull(shadowOf(context).getNextStartedActivity());
	}
}
