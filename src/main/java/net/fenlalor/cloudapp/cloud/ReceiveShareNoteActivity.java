/*
 * Turns shared text, or a shared text stream, into a new cloud note. onCreate passes the intent to
 * handleAll, which picks the text and finishes at once if it is blank. Otherwise it runs
 * MyAsyncTaskSaveNote, which posts the title and content on a background thread. In onPostExecute
 * that task shows a toast and, on success, closes the activity.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.util.TextUtils;
import org.json.JSONObject;

public class ReceiveShareNoteActivity extends BaseActivity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        handleAll(intent);
    }
	
	private void handleAll(Intent intent){
		String content = intent.getStringExtra(Intent.EXTRA_TEXT);
		Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// A stream URI overrides EXTRA_TEXT: its bytes, read as UTF-8, replace the content. If
		// opening or reading the stream fails, the EXTRA_TEXT value is kept.
		if(uri != null){
			InputStream inputStream = null;
			try {
				inputStream = getContentResolver().openInputStream(uri);
				content = inputStream2Byte(inputStream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (TextUtils.isBlank(content)) {
			finish();
		} else {
			new MyAsyncTaskSaveNote(content).execute();
		}
	}

	/** Saves the text as a new note (as the note editor does), titled by its first line, and closes. */
	protected class MyAsyncTaskSaveNote extends AsyncTask<Void, Void, Boolean> {
		private String text;

		public MyAsyncTaskSaveNote(String text) {
			this.text = text;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The title is the first line of the trimmed text. For example, "  Shopping\nmilk"
				// gives "Shopping".
				String title = text.trim().split("\n")[0].trim();
				// Html.toHtml wraps the plain text in HTML markup and escapes characters as
				// entities. unescapeHtml4 then turns those character entities back into literal
				// characters.
				String content = StringEscapeUtils.unescapeHtml4(Html.toHtml(new SpannableString(text)));
				String resultData = HttpUtils.executeHttpPost("http://api.cloudnotes.example/rest/cloud/note/new",
						"title=" + URLEncoder.encode(title, "UTF-8") + "&content=" + URLEncoder.encode(content, "UTF-8") + "&images=");
				// Success means the reply's "result" equals "200". Any network, encoding or JSON
				// error returns false instead.
				return new JSONObject(resultData).getString("result").equals("200");
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(ReceiveShareNoteActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
				// Sets the static NoteListActivity.needRefreshNote flag before finishing. On
				// failure only the toast is shown and the activity stays open.
				NoteListActivity.needRefreshNote = true;
				finish();
			} else {
				Toast.makeText(ReceiveShareNoteActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	/**
	 * Collects the whole stream in 1024-byte chunks and decodes only at the end. Because of this,
	 * a UTF-8 character split across two reads is still decoded correctly.
	 */
	private String inputStream2Byte(InputStream inputStream) throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int rc = 0;
		while ((rc = inputStream.read(buff)) != -1) {
			bos.write(buff, 0, rc);
		}
		bos.close();
		return new String(bos.toByteArray(), "UTF-8");
	}
}
