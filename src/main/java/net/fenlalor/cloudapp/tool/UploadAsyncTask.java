/*
 * Uploads several local files to one URL as separate multipart POST requests, each with the same
 * text form fields plus one "file" part, and shows their combined progress in a horizontal dialog.
 * onPreExecute shows the dialog on the UI thread. doInBackground first builds every entity to
 * learn the total size, then sends them in order. onPostExecute dismisses the dialog and, on
 * success, hands the last server reply to the optional callback. The first reply that fails to
 * parse, or whose "result" field is not "200", stops the remaining uploads.
 */
package net.fenlalor.cloudapp.tool;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public class UploadAsyncTask extends AsyncTask<String, Integer, Boolean> {

	private Map<String, String> paramMap;
	private String[] filePaths;

	private long totalSize;
	/**
	 * Bytes of entities already fully sent; adding the current entity's count and dividing by
	 * totalSize gives the overall percentage.
	 */
	private long totalTransferedBytes = 0;
	private long singleTransferedBytes = 0;

	private ProgressDialog progressDialog;

	private Context context;

	private TaskCallback callback;

	private String httpResult;

	private String url;

	public UploadAsyncTask(Context context, String url,
			Map<String, String> paramMap, String[] filePaths) {
		this.context = context;
		this.url = url;
		this.paramMap = paramMap;
		this.filePaths = filePaths;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("正在上传...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Entities are built before anything is sent so that totalSize covers all files when the
		// first progress value is computed.
		HttpEntity[] entitys = new HttpEntity[filePaths.length];
		for (int i = 0; i < filePaths.length; i++) {
			// 文件
			FileBody filebody = new FileBody(new File(filePaths[i]));
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(Charset.forName("UTF-8"));
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			// 一些表单
			Iterator<Entry<String, String>> iterator = paramMap.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				builder.addTextBody(entry.getKey(), entry.getValue());
			}
			builder.addPart("file", filebody);
			HttpEntity entity = builder.build();
			entitys[i] = entity;
			totalSize += entity.getContentLength();
		}

		for (int i = 0; i < entitys.length; i++) {
			HttpEntity entity = entitys[i];
			// The listener reports a running count for the current entity only, so the count
			// restarts at zero for each one.
			singleTransferedBytes = 0;
			ProgressHttpEntity progressHttpEntity = new ProgressHttpEntity(
					entity, new ProgressHttpEntity.ProgressListener() {

						@Override
						public void transferred(long transfered) {
							singleTransferedBytes = transfered;
							// For example, with entities of 400 and 600 bytes totalSize is 1000;
							// once the first is done and the second reports 300, progress is
							// 100*(400+300)/1000 = 70.
							publishProgress((int) (100.0
									* (totalTransferedBytes + singleTransferedBytes) / totalSize));
						}
					});
			httpResult = HttpUtils.uploadFiles(url, progressHttpEntity);
			totalTransferedBytes += singleTransferedBytes;
			
			// A record is written for each attempted file before its reply is checked, so failed
			// uploads are recorded too.
			CommonUtils.insertUploadInfo(context, filePaths[i],
					paramMap.get("type"), paramMap.get("groupId"), httpResult);

			try {
				JSONObject jsonObject = new JSONObject(httpResult);
				if (httpResult == null
						|| !"200".equals(jsonObject.getString("result"))) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progressDialog.setProgress(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			Toast.makeText(context, "上传成功", Toast.LENGTH_LONG).show();

			// Only the reply to the last file reaches the callback.
			if (callback != null)
				callback.doback(httpResult);

		}
		progressDialog.dismiss();
		super.onPostExecute(result);
	}

	public TaskCallback getCallback() {
		return callback;
	}

	public void setCallback(TaskCallback callback) {
		this.callback = callback;
	}

}
