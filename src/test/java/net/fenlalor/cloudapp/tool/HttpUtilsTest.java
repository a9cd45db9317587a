package net.fenlalor.cloudapp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** HttpUtils against a local server: verbatim query/body, one session cookie for every host name, "" on failure. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtilsTest {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private HttpServer server;
	private String a, b;

	@Before
	public void start() throws Exception {
		CloudHttpClient.resetHttpClient();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange x) {
				try {
					InputStream in = x.getRequestBody();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					// The whole request body is drained first, including for /missing, where it is
					// then not echoed.
					for (int n; (n = in.read(buf)) > 0;) {
						body.write(buf, 0, n);
					}
					// /missing answers 404 with no body, the case the failure test expects to come
					// back as an empty string.
					if (x.getRequestURI().getPath().equals("/missing")) {
						x.sendResponseHeaders(404, -1);
						return;
					}
					// Only /login sets the cookie; later requests show whether the client kept it
					// and sent it again.
					if (x.getRequestURI().getPath().equals("/login")) {
						x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
					}
					// An absent query or header prints as null, so "GET|null|null|null|" means no
					// query, no cookie, no content type and an empty body.
					String out = x.getRequestMethod() + "|" + x.getRequestURI().getRawQuery() + "|"
							+ x.getRequestHeaders().getFirst("Cookie") + "|" + x.getRequestHeaders().getFirst("Content-Type")
							+ "|" + new String(body.toByteArray(), UTF8);
					byte[] b = out.getBytes(UTF8);
					x.sendResponseHeaders(200, b.length);
					x.getResponseBody().write(b);
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					x.close();
				}
			}
		});
		server.start();
		int port = server.getAddress().getPort();
		a = "http://127.0.0.1:" + port;
		b = "http://localhost:" + port;
	}

	@After
	public void stop() {
		server.stop(0);
		CloudHttpClient.resetHttpClient();
	}

	@Test
	public void queryAndBodyAreSentVerbatim() {
		// only what a URL cannot carry raw (space, Chinese) is escaped; %xx, + and & stay as sent
		assertEquals("GET|key=a%20b%2B+&x=%E5%BC%A0|null|null|", HttpUtils.executeHttpGet(a + "/q", "key=a b%2B+&x=张"));
		// An empty query leaves the raw query null, so no "?" is appended to the URL.
		assertEquals("GET|null|null|null|", HttpUtils.executeHttpGet(a + "/q", ""));
		// The POST body is passed through unencoded: the space, the Chinese and %26+ reach the
		// server unchanged, under a UTF-8 form content type.
		assertEquals("POST|null|null|application/x-www-form-urlencoded; charset=UTF-8|name=张 三&p=%26+",
				HttpUtils.executeHttpPost(a + "/p", "name=张 三&p=%26+"));
	}

	@Test
	public void sessionCookieGoesToEveryHostUntilReset() {
		// No Cookie is sent yet, because the cookie only arrives in this response.
		assertTrue(HttpUtils.executeHttpPost(a + "/login", "email=x").startsWith("POST|null|null|"));
		assertEquals("GET|null|JSESSIONID=s1|null|", HttpUtils.executeHttpGet(b + "/query", null));
		assertTrue(HttpUtils.executeHttpPost(a + "/other", "").startsWith("POST|null|JSESSIONID=s1|"));
		// After the reset, the same request goes out without a cookie.
		CloudHttpClient.resetHttpClient();
		assertEquals("GET|null|null|null|", HttpUtils.executeHttpGet(b + "/query", null));
	}

	@Test
	public void failuresGiveNull() {
		// A 404, a connection to port 1 and a malformed URL all give an empty string.
		assertEquals("", HttpUtils.executeHttpGet(a + "/missing", ""));
		assertEquals("", HttpUtils.executeHttpPost("http://127.0.0.1:1/x", "a=b"));
		assertEquals("", HttpUtils.executeHttpGet("not a url", "a=b"));
	}

	@Test
	public void uploadCarriesCookieAndReportsProgress() {
		HttpUtils.executeHttpGet(a + "/login", "");
		final long[] sent = { 0 };
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody("type", "2");
		// ProgressHttpEntity wraps the built multipart body and reports bytes written; the last
		// count reported must equal the entity's full length.
		ProgressHttpEntity entity = new ProgressHttpEntity(builder.build(), new ProgressHttpEntity.ProgressListener() {
			@Override
			public void transferred(long bytes) {
				sent[0] = bytes;
			}
		});
		String reply = HttpUtils.uploadFiles(b + "/up", entity);
		// The reply doubles as the assertion message, so a failure shows what the server received.
		assertTrue(reply, reply.startsWith("POST|null|JSESSIONID=s1|multipart/form-data; boundary="));
		assertTrue(reply.contains("name=\"type\""));
		assertEquals(entity.getContentLength(), sent[0]);
	}
}
