/*
 * Sends GET requests, form POSTs and entity uploads over connections from CloudHttpClient, and
 * returns the response body as UTF-8 text. All three paths meet in execute(). execute() writes a
 * body when one is given and records cookies from every response. It turns a non-2xx status or any
 * exception into an empty string after logging a warning.
 */
package net.fenlalor.cloudapp.tool;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;

/**
 * 访问后台：参数原样发送（调用方自己编码），返回响应文本，任何失败都返回空串（不是JSON，调用方按解析失败处理）。
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";

	public static String executeHttpGet(String url, String query) {
		if (query != null && query.length() > 0) {
			// Adds the query after '?' or '&', depending on whether the URL already has a '?':
			// "a?x=1" with "y=2" gives "a?x=1&y=2".
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		return execute(url, null, null, null);
	}

	public static String executeHttpPost(String url, String body) {
		// A null body becomes an empty array, so the request is still sent as a POST with length
		// 0.
		return execute(url, "application/x-www-form-urlencoded; charset=UTF-8", body == null ? new byte[0]
				: body.getBytes(Charset.forName("UTF-8")), null);
	}

	public static String uploadFiles(String url, HttpEntity entity) {
		return execute(url, entity.getContentType() == null ? null : entity.getContentType().getValue(), null,
				entity);
	}

	private static String execute(String url, String type, byte[] body, HttpEntity entity) {
		HttpURLConnection conn = null;
		try {
			conn = CloudHttpClient.open(url);
			// A non-null body or entity switches the request to POST. Otherwise it stays a GET.
			if (body != null || entity != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				if (type != null) {
					conn.setRequestProperty("Content-Type", type);
				}
				// A negative length means the entity does not know its size, so chunked mode is
				// used instead of a fixed Content-Length.
				long length = body != null ? body.length : entity.getContentLength();
				if (length >= 0) {
					// Either streaming mode sends the body as it is written rather than buffering
					// all of it first.
					conn.setFixedLengthStreamingMode(length);
				} else {
					conn.setChunkedStreamingMode(8192);
				}
				OutputStream out = conn.getOutputStream();
				if (body != null) {
					out.write(body);
				} else {
					entity.writeTo(out);
				}
				out.close();
			}
			int code = conn.getResponseCode();
			// Cookies are kept before the status check, so cookies set on an error response are
			// stored too.
			CloudHttpClient.keepCookies(conn);
			if (code < 200 || code >= 300) {
				Log.w(TAG, url + " -> " + code);
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever charset the response declares.
			return new String(buf.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.w(TAG, url + " : " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
