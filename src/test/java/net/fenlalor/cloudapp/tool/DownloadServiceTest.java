/*
 * Runs DownloadService's intent handler directly under Robolectric against a local HTTP server.
 * The server sends 100000 zero bytes for /f/doc.pdf and a 404 for any other path. Each progress
 * value the service posts to the ResultReceiver is collected, and the download record is then read
 * back through CommonUtils.isDownloaded.
 */
package net.fenlalor.cloudapp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** DownloadService saves the file under its type folder, reports progress to 100 and records the download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadServiceTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final byte[] data = new byte[100000];
	/**
	 * Filled from the receiver callback; JUnit makes a new instance for each test, so every test
	 * starts with an empty list.
	 */
	private final List<Integer> progress = new ArrayList<Integer>();
	private HttpServer server;
	private String base;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange x) throws java.io.IOException {
				boolean found = x.getRequestURI().getPath().equals("/f/doc.pdf");
				// A length of -1 means no response body, so other paths get a bare 404 instead of
				// data.
				x.sendResponseHeaders(found ? 200 : 404, found ? data.length : -1);
				if (found) {
					x.getResponseBody().write(data);
				}
				x.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private List<Map<String, Object>> download(String url, String id) {
		Intent in = new Intent(ctx, DownloadService.class);
		in.putExtra("id", id);
		in.putExtra("url", url);
		in.putExtra("fileName", (CharSequence) "doc.pdf");
		in.putExtra("downloadType", 3);
		// With a null Handler, onReceiveResult runs on the sending thread; every callback must
		// carry the fixed result code and the file name and type given in the intent.
		in.putExtra("receiver", new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int code, Bundle d) {
				assertEquals(8344, code);
				assertEquals("doc.pdf", d.getString("fileName"));
				assertEquals(3, d.getInt("type"));
				progress.add(d.getInt("progress"));
			}
		});
		// onHandleIntent is called directly on the created service, so the download ends before
		// the record is queried.
		Robolectric.buildService(DownloadService.class, in).create().get().onHandleIntent(in);
		// The record is looked up by the intent's id, with the type given as a string.
		return CommonUtils.isDownloaded(ctx, id, "3");
	}

	@Test
	public void savedFileIsRecordedAndReportedDone() {
		List<Map<String, Object>> rows = download(base + "/f/doc.pdf", "9");
		// The last progress value must be 100, and exactly one record with status "1" must exist,
		// its path under the doc folder and holding all 100000 bytes.
		assertEquals(100, (int) progress.get(progress.size() - 1));
		assertEquals(1, rows.size());
		assertEquals("1", rows.get(0).get("status"));
		File f = new File(rows.get(0).get("path").toString());
		assertTrue(f.getPath().endsWith("/fenlalorCloud/doc/doc.pdf"));
		assertEquals(data.length, f.length());
	}

	@Test
	public void failedDownloadIsRecordedForRetryWithoutDone() {
		List<Map<String, Object>> rows = download(base + "/f/gone.pdf", "10");
		// A 404 must never report 100; the record is still written, with status "2", and no file
		// is left at its path.
		assertFalse(progress.contains(100));
		assertEquals("2", rows.get(0).get("status"));
		assertFalse(new File(rows.get(0).get("path").toString()).exists());
	}
}
