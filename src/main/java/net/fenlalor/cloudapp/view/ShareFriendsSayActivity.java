/*
 * Lets the user add a comment of up to 100 characters to a shared item and post it to the
 * circle-sharing REST endpoint. onCreate reads the item's id, type, title and thumbnail URL from
 * the launching Intent, then initView fills the title bar, preview image and preview text. Tapping
 * send starts MyAsyncTaskShareMoment, whose doInBackground posts the form and stores the parsed
 * reply in the activity's jsonObject field, which onPostExecute later reads on the UI thread. A
 * reply whose result is "200" flags the main screen's moments for refresh, hides the keyboard and
 * closes the activity; otherwise a failure toast is shown.
 */
package net.fenlalor.cloudapp.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFriendsSayActivity extends BaseActivity implements OnClickListener {
	private LinearLayout returnBack = null;
	private TextView title = null;
	private LinearLayout sendBtn = null;
	/**
	 * Filled from Intent extras in onCreate; shareId and shareType go into the POST body as they
	 * are, without URL encoding.
	 */
	private String shareId;
	
	private EditText shareWords;
	
	private ImageView shareImage;
	private TextView shareContent;
	private String shareType;
	private String shareTitle;
	private String thumbUrl;
	/**
	 * Shared between the task's two phases: set in doInBackground and read in onPostExecute only
	 * when that phase returned true.
	 */
	private JSONObject jsonObject = null;
	String[] data = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_friends_say);
		Intent intent=getIntent();
		shareId = intent.getStringExtra("shareId");
		shareType = intent.getStringExtra("shareType");
		shareTitle = intent.getStringExtra("shareTitle");
		thumbUrl = intent.getStringExtra("thumbUrl");
		// Must follow the extra reads, because initView displays thumbUrl and shareTitle.
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title_value);
		title.setText("分享到朋友圈");
		// The title bar's right-hand container is reused as the send button; its first child must
		// be a Button, which is relabelled and given a transparent background.
		sendBtn = (LinearLayout) findViewById(R.id.right_button);
		sendBtn.setOnClickListener(this);
		((Button) sendBtn.getChildAt(0)).setText("发送");
		((Button) sendBtn.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
		sendBtn.setVisibility(View.VISIBLE);
		shareWords = (EditText) findViewById(R.id.share_words);
		shareImage = (ImageView) findViewById(R.id.share_img);
		ImageLoader imageLoader = new ImageLoader(this);
		imageLoader.DisplayImage(thumbUrl, shareImage);
		shareContent = (TextView) findViewById(R.id.share_content);
		shareContent.setText(shareTitle);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.right_button:
			String searchTextStr = shareWords.getText().toString();
			// Only length above 100 is refused, so an empty comment of length 0 is still sent.
			if (searchTextStr != null && searchTextStr.length() > 100) {
				Toast.makeText(this, "评论内容不能超过100个字", Toast.LENGTH_SHORT).show();
			} else {
				new MyAsyncTaskShareMoment(searchTextStr).execute();
			}
			break;

		default:
			break;
		}
	}
	
	protected class MyAsyncTaskShareMoment extends AsyncTask<Void, Void, Boolean> {
		String shareContent;
		public MyAsyncTaskShareMoment(String shareContent){
			this.shareContent = shareContent;
		}

		@Override
		protected Boolean doInBackground(Void... params) { // 执行网络操作等后台任务
			try {
				// Only the comment text is URL-encoded as UTF-8; the reply must parse as a JSON
				// object or the catch below returns false.
				String resultData = HttpUtils
						.executeHttpPost(
								"http://www.medshare.example/rest/circle/shareCircle",
								"shareType=" + shareType + "&" + "shareId=" + shareId + "&shareContent=" + URLEncoder.encode(shareContent, "UTF-8"));
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				// A network or parse failure returns false, and onPostExecute then shows a
				// failure message.
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {// 后台任务进度更新时调用
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) { // 后台任务完成后调用
			if (result) {
				try {
					// A reply without a "result" key throws JSONException, which is only printed,
					// so no toast appears and the activity stays open.
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(ShareFriendsSayActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
						// Static flag that asks MainActivity to reload the moments list.
						MainActivity.setNeedRefreshMoment(true);
						InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is hidden before finish so it does not stay up over the
						// next screen.
						inputManager.hideSoftInputFromWindow(shareWords.getWindowToken(), 0);
						ShareFriendsSayActivity.this.finish();
					} else {
						Toast.makeText(ShareFriendsSayActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(ShareFriendsSayActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() { // 当取消后台任务时调用
			super.onCancelled();
		}
	}

}
