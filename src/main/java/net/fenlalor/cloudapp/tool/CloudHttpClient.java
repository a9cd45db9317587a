/*
 * Keeps one cookie session for the whole process in a static map and applies it to every
 * connection it opens. open() escapes the URL, sets a 15 s connect and 30 s read timeout, and adds
 * a Cookie header built from all stored pairs. After a response, keepCookies() records its
 * Set-Cookie headers, and resetHttpClient() empties the session. All map access is synchronized on
 * the map itself because several threads open connections.
 */
package net.fenlalor.cloudapp.tool;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 进程内共用的会话：保存后台设置的Cookie，每次请求都带上（所有主机名都是同一后台）。
 */
public class CloudHttpClient {

	/**
	 * Keeps insertion order. A later Set-Cookie with the same name replaces the value in place.
	 */
	private static final Map<String, String> cookies = new LinkedHashMap<String, String>();

	/** 打开连接并带上已保存的Cookie */
	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(escapeIllegal(url)).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		synchronized (cookies) {
			if (!cookies.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> c : cookies.entrySet()) {
					if (sb.length() > 0) {
						sb.append("; ");
					}
					// Example: storing sid=abc and then lang=zh gives the header "sid=abc;
					// lang=zh".
					sb.append(c.getKey()).append('=').append(c.getValue());
				}
				conn.setRequestProperty("Cookie", sb.toString());
			}
		}
		return conn;
	}

	/** 记下响应里的Set-Cookie */
	public static void keepCookies(HttpURLConnection conn) {
		for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) {
				continue;
			}
			for (String v : h.getValue()) {
				// Only the first name=value part is kept, and attributes after the first semicolon
				// are dropped: "sid=abc; Path=/" stores sid as abc.
				String pair = v.split(";", 2)[0];
				int i = pair.indexOf('=');
				// Skips entries that have no '=' or an empty name.
				if (i <= 0) {
					continue;
				}
				String name = pair.substring(0, i).trim();
				String value = pair.substring(i + 1).trim();
				synchronized (cookies) {
					// An empty value removes the cookie, so a cookie the server clears also leaves
					// the session.
					if (value.length() == 0) {
						cookies.remove(name);
					} else {
						cookies.put(name, value);
					}
				}
			}
		}
	}

	/** 只转义URL里不能直接发送的字符（空格、中文等），已编码的%xx和&=+原样保留 */
	private static String escapeIllegal(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Works on UTF-8 bytes, so a non-ASCII character becomes several %XX escapes, one per
		// byte.
		for (byte b : url.getBytes("UTF-8")) {
			int c = b & 0xff;
			// Escapes control bytes, space, DEL and higher bytes, and the listed punctuation. '%'
			// is not in the set, so an existing %20 stays as it is. Example: "a b" becomes
			// "a%20b".
			if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", c));
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	/** 丢弃会话，下次请求不带Cookie */
	public static void resetHttpClient() {
		synchronized (cookies) {
			cookies.clear();
		}
	}
}
