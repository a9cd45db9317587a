/*
 * Uploads one local file as a multipart POST with a single "file" part to a fixed base address
 * with serverPath appended. Any non-null reply counts as success: it is printed and then passed to
 * the optional callback on the UI thread.
 */
package net.fenlalor.cloudapp.tool;

import android.os.AsyncTask;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public class UploadSingleFileAsyncTask extends AsyncTask<String, Integer, Boolean> {

	private String filePath;
	private TaskCallback callback = null;
	private String serverPath = "";



	/**
	 * Filled in the background thread and read by onPostExecute, which runs after doInBackground
	 * returns.
	 */
	private String result = null;

	public UploadSingleFileAsyncTask(String serverPath,String filePath, TaskCallback callback){
		this.filePath = filePath;
		this.callback = callback;
        this.serverPath = serverPath;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		// 文件
		FileBody filebody = new FileBody(new File(filePath));
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setCharset(Charset.forName("UTF-8"));
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.addPart("file", filebody);
		HttpEntity entity = builder.build();
		result = HttpUtils.uploadFiles("http://www.medcloud.example/" + serverPath, entity);
        // Success depends only on getting a reply; its content is not inspected here.
        if(result != null){
            System.out.println(result);
            return true;
        }else
		    return false;
	}

	@Override
	protected void onPostExecute(Boolean ret) {
		if (ret) {
			if (callback != null)
				callback.doback(result);
		}
		super.onPostExecute(ret);
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Has an effect only if called before execute, because doInBackground reads the field when it
	 * runs.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public TaskCallback getCallback() {
		return callback;
	}

	public void setCallback(TaskCallback callback) {
		this.callback = callback;
	}
}
