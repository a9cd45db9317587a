/*
 * Shows a single system notice whose title, content and time arrive as intent extras, and closes
 * when the return button is clicked. onCreate reads the extras before initView, because initView
 * copies them into the text views. It then starts MyAsyncTaskVisited, which parses a fixed result
 * string into jsonObject off the main thread; its post-execute step only calls the superclass.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;

import org.json.JSONObject;

public class SystemNoticeDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Filled only by MyAsyncTaskVisited.
	 */
	private JSONObject jsonObject = null;

	// 返回
	private LinearLayout returnBack = null;
	private TextView title = null;
	
	private String noticeId = null,noticeTitleStr=null,noticeContentStr=null,noticeDateTimeStr=null;
	
	private TextView noticeTitle=null,noticeContent=null,noticeDateTime=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_notice_detail);
		
		Intent intent = getIntent(); 
		// getExtras must be non-null here; a missing key only leaves that field null, which shows
		// as empty text.
		noticeId = intent.getExtras().getString("noticeId");
		noticeTitleStr = intent.getExtras().getString("noticeTitle");
		// The content and time are read under keys ending in "Str", unlike the title key.
		noticeContentStr = intent.getExtras().getString("noticeContentStr");
		noticeDateTimeStr = intent.getExtras().getString("noticeDateTimeStr");
		
		initView();

		// Must run after initView; the task touches no views.
		new MyAsyncTaskVisited().execute();
	}

	public void initView() {
		// 标题栏
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title_value);
		title.setText("系统消息");

		noticeTitle = (TextView)findViewById(R.id.noticeTitle);
		noticeContent = (TextView)findViewById(R.id.noticeContent);
		noticeDateTime = (TextView)findViewById(R.id.noticeDatetime);
		
		noticeTitle.setText(noticeTitleStr);
		noticeContent.setText(noticeContentStr);
		noticeDateTime.setText(noticeDateTimeStr);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			this.finish();
			break;
		}
	}

	// 只解析固定的成功结果
	protected class MyAsyncTaskVisited extends AsyncTask<Void, Void, Boolean> {
		String resultData;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Because the string is constant, parsing succeeds and the method returns true.
				resultData = "{\"result\":\"200\"}";
				
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {

				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
