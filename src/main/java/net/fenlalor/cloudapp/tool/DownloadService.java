/*
 * Handles download requests on the IntentService worker thread, one at a time. Each request
 * streams the resolved URL through the shared cookie session into a per-type folder under external
 * storage, reporting whole-percent progress. It then replaces the table_download row for the same
 * id and type with the outcome. 100 is sent only after the row is written on success. A failed or
 * non-200 download records status 2 and sends no final progress.
 */
package net.fenlalor.cloudapp.tool;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;

/**
 * 下载云盘文件到 SD卡/fenlalorCloud/<类型目录>/<文件名>，进度(0-100)以8344发给receiver，
 * 结束后在table_download记一行（失败时状态2，可重新下载）。
 */
public class DownloadService extends IntentService {

	/**
	 * Result code attached to every progress update.
	 */
	private static final int UPDATE_PROGRESS = 8344;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String id = intent.getStringExtra("id");
		String url = intent.getStringExtra("url");
		// A missing fileName extra becomes the text "null" through String.valueOf.
		String fileName = String.valueOf(intent.getCharSequenceExtra("fileName"));
		// 0 and any unknown type are saved under the "other" folder.
		int type = intent.getIntExtra("downloadType", 0);
		ResultReceiver receiver = intent.getParcelableExtra("receiver");

		File dir = new File(Environment.getExternalStorageDirectory(), "fenlalorCloud" + CommonUtils.getdownloadPath(type));
		File file = new File(dir, fileName);
		String status = "2";
		HttpURLConnection conn = null;
		try {
			// The mkdirs result is ignored. If the folder cannot be made, opening the file throws
			// and the download is recorded as failed.
			dir.mkdirs();
			// Relative addresses are completed the same way as image addresses before connecting.
			conn = CloudHttpClient.open(CommonUtils.getImageUrl(url));
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// This is -1 when the server sends no length, and progress then stays 0 until the
				// final 100.
				long total = conn.getContentLength();
				InputStream in = conn.getInputStream();
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] b = new byte[8192];
						long done = 0;
						int last = -1;
						for (int n; (n = in.read(b)) > 0;) {
							out.write(b, 0, n);
							done += n;
							// Capped at 99 so that 100 is sent only after the record is stored.
							// Example: 505 of 1000 bytes gives 50.
							int progress = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
							// Sends only when the whole percent changes, which limits updates to
							// about one hundred per file.
							if (progress != last) {
								last = progress;
								send(receiver, progress, fileName, type);
							}
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				status = "1";
			}
		} catch (Exception e) {
			// Removes a partial file. A non-200 response opens no file and leaves status 2 without
			// any exception.
			file.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		DBManager db = new DBManager(this, config.DATABASE_VERSION);
		Map<String, String> where = new HashMap<String, String>();
		where.put("id", id);
		where.put("type", String.valueOf(type));
		// Deleting the old row for this id and type before inserting lets a retry replace an
		// earlier failed record.
		db.delete(config.TABLE_DOWNLOAD, where);
		// Copies the where map, so the new row also carries id and type.
		Map<String, String> row = new HashMap<String, String>(where);
		row.put("name", fileName);
		row.put("path", file.getPath());
		row.put("url", url == null ? "" : url);
		row.put("status", status);
		row.put("time", DateUtil.getCurrentTime());
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		rows.add(row);
		db.insert2(config.TABLE_DOWNLOAD, rows);

		if ("1".equals(status)) {
			send(receiver, 100, fileName, type);
		}
	}

	private void send(ResultReceiver receiver, int progress, String fileName, int type) {
		// The receiver extra is optional; without it, progress is simply not reported.
		if (receiver == null) {
			return;
		}
		Bundle data = new Bundle();
		data.putInt("progress", progress);
		data.putString("fileName", fileName);
		data.putInt("type", type);
		receiver.send(UPDATE_PROGRESS, data);
	}
}
