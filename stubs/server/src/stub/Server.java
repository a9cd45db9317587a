package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app's backend stand-in: HTTP on 80 and HTTPS on 443 share one router; all data lives in memory.
 * Each area adds its endpoints in its own class with a static routes(Router) called from main.
 */
public class Server {
	private static final AtomicLong ids = new AtomicLong(10000);

	public static void main(String[] args) throws Exception {
		Router r = new Router();
		Accounts.routes(r);
		Areas.routes(r);
		Groups.routes(r);
		Help.routes(r);
		Study.routes(r);
		Messages.routes(r);
		Xmpp.routes(r);
		Home.routes(r);
		Equip.routes(r);
		stub.Files.routes(r); // not java.nio.file.Files
		Notes.routes(r);
		Moments.routes(r);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] pass = "changeit".toCharArray();
		ks.load(new FileInputStream(System.getProperty("stub.keystore")), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip"), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip"), 80), 0), https }) {
			s.createContext("/", r);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		log("listening on 80 and 443");
	}

	/** One id sequence for users, groups and devices, so an id names one thing. */
	static String nextId() {
		return String.valueOf(ids.incrementAndGet());
	}

	static synchronized void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
		System.out.flush();
	}

	/** Reference data: the tab-separated lines of stubs/server/data/NAME, '#' lines skipped. */
	static List<String[]> data(String name) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for (String l : Files.readAllLines(Paths.get(System.getProperty("stub.data"), name), StandardCharsets.UTF_8))
			if (!l.trim().isEmpty() && !l.startsWith("#")) rows.add(l.split("\t", -1));
		return rows;
	}

	/** A picture of stubs/server/data/DIR, by its file name. */
	static byte[] picture(String dir, String name) throws Exception {
		return Files.readAllBytes(Paths.get(System.getProperty("stub.data"), dir, Paths.get(name).getFileName().toString()));
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok(Object data) {
		return data == null ? map("result", "200") : map("result", "200", "data", data);
	}

	/** Ends a call with {result: code, msg}. */
	static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		json(o, b);
		return b.toString();
	}

	private static void json(Object o, StringBuilder b) {
		if (o == null) b.append("null");
		else if (o instanceof Number || o instanceof Boolean) b.append(o);
		else if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				json(String.valueOf(e.getKey()), b);
				b.append(':');
				json(e.getValue(), b);
				sep = ",";
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (o instanceof Collection) {
			String sep = "[";
			for (Object e : (Collection<?>) o) {
				b.append(sep);
				json(e, b);
				sep = ",";
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}

	/** One call: method, path, query and form parameters, path variables, the caller's session. */
	static class Req {
		final HttpExchange x;
		final String method, path;
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, String> vars = new HashMap<String, String>();
		final byte[] body;

		Req(HttpExchange x) throws Exception {
			this.x = x;
			method = x.getRequestMethod();
			path = x.getRequestURI().getRawPath();
			InputStream in = x.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			body = out.toByteArray();
			parse(x.getRequestURI().getRawQuery());
			String type = x.getRequestHeaders().getFirst("Content-Type");
			if (type == null || type.startsWith("application/x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8));
		}

		private void parse(String s) {
			if (s == null) return;
			for (String pair : s.split("&")) {
				if (pair.isEmpty()) continue;
				int i = pair.indexOf('=');
				params.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s; // the app often sends values unencoded
			}
		}

		/** A parameter, "" when absent. */
		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		String cookie(String name) {
			List<String> all = x.getRequestHeaders().get("Cookie");
			if (all != null) for (String h : all) for (String c : h.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) return kv[1];
			}
			return null;
		}

		/** The logged-in account; without a live session the call ends with "504". */
		Accounts.Account me() {
			Accounts.Account a = Accounts.session(this);
			if (a == null) throw new Fail("504", "未登录");
			return a;
		}
	}

	/** Routes "METHOD /path/{var}" patterns; trailing slashes don't matter. */
	static class Router implements HttpHandler {
		interface Handler {
			Object handle(Req q) throws Exception;
		}

		private final List<Object[]> routes = new ArrayList<Object[]>();

		void get(String pattern, Handler h) {
			routes.add(new Object[] { "GET", pattern.split("/+"), h });
		}

		void post(String pattern, Handler h) {
			routes.add(new Object[] { "POST", pattern.split("/+"), h });
		}

		private Handler find(Req q) {
			String[] segs = q.path.split("/+");
			next: for (Object[] r : routes) {
				String[] pat = (String[]) r[1];
				if (!r[0].equals(q.method) || pat.length != segs.length) continue;
				q.vars.clear();
				for (int i = 0; i < pat.length; i++) {
					if (pat[i].startsWith("{")) q.vars.put(pat[i].substring(1, pat[i].length() - 1), Req.decode(segs[i]));
					else if (!pat[i].equals(segs[i])) continue next;
				}
				return (Handler) r[2];
			}
			return null;
		}

		public void handle(HttpExchange x) {
			try {
				Object out;
				int status = 200;
				try {
					Req q = new Req(x);
					Handler h = find(q);
					if (h == null) {
						status = 404;
						out = map("result", "404", "msg", "no such call");
					} else out = h.handle(q);
				} catch (Fail f) {
					out = map("result", f.code, "msg", f.getMessage());
				} catch (Exception e) {
					log("error in " + x.getRequestMethod() + " " + x.getRequestURI() + ": " + e);
					out = map("result", "500", "msg", e.toString());
				}
				log(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI() + " -> " + status);
				byte[] b = out instanceof byte[] ? (byte[]) out
						: (out instanceof String ? (String) out : json(out)).getBytes(StandardCharsets.UTF_8);
				if (!(out instanceof byte[]))
					x.getResponseHeaders().set("Content-Type", (out instanceof String ? "text/plain" : "application/json") + "; charset=UTF-8");
				x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
				x.getResponseBody().write(b);
			} catch (Exception e) {
				log("reply failed: " + e);
			} finally {
				x.close();
			}
		}
	}
}
