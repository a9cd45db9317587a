/*
 * Shows one article. onCreate reads the article id from the launching intent, builds the views and
 * starts a background fetch of the article's detail JSON, while the WebView loads the page body
 * separately with the same id. The fetch fills the read count and sets the favorite button from
 * the reply's "collection" flag. The like and favorite buttons each start a task with the current
 * state flag, and a "200" reply flips both the label and the flag, so the next tap does the
 * opposite. The "more" bar opens a share popup for this article.
 */
package net.fenlalor.cloudapp.study;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.popwindow.SharePopwindow;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private JSONObject jsonObject = null;
	private LinearLayout returnBack = null;
	private LinearLayout more = null;
	private TextView title = null;
	private TextView articleHasReadCount = null;
	private TextView articleHasZanCount = null;
	private Button articleZan = null;
	private Button articleFavorite = null;
	private WebView webView = null;
	/**
	 * In both flags, true means the next tap adds and false means it removes. stateZan starts
	 * true, so the first tap likes; stateFavorite is set from the detail reply.
	 */
	private Boolean stateZan = true;
	private Boolean stateFavorite = false;

	private String articleId;
	private PopupWindow popupWindow;
	private View clickOnPopView = null;
	private SharePopwindow popwindowUtils;
	private MyAsyncTaskGetArticle mTaskGetArticle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_articledetail);

		initView();

		// getExtras() returns null when the intent has no extras, so this activity must be started
		// with an "articleId" extra or the next line throws.
		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		articleId = bundle.getString("articleId");

		// Runs after articleId is assigned because doInBackground builds the request path from it.
		new MyAsyncTaskGetArticle().execute();
	}

	public void initView() {
		// title
		returnBack = (LinearLayout) this.findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);

		// title
		title = (TextView) this.findViewById(R.id.title_value);
		title.setText("文章详情");

		// more
		more = (LinearLayout) this.findViewById(R.id.right_button);
		more.setOnClickListener(this);
		((Button) more.getChildAt(0)).setText("更多");
		((Button) more.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
		// The "more" bar is kept as the anchor the share popup is shown against.
		clickOnPopView = more;
		
		//文章阅读次数
		articleHasReadCount = (TextView) this.findViewById(R.id.articleHasReadCount);
		
		articleHasZanCount = (TextView) this.findViewById(R.id.articleHasZanCount);
		
		//赞
		articleZan = (Button) this.findViewById(R.id.articleZan);
		//收藏
		articleFavorite = (Button) this.findViewById(R.id.articleFavorite);
		
		articleZan.setOnClickListener(this);
		articleFavorite.setOnClickListener(this);
		
		webView = (WebView) this.findViewById(R.id.webview);
		// initView runs before onCreate assigns articleId, so the id is read straight from the
		// intent here.
		webView.loadUrl("http://www.learnhub.example/clinic/PageView.action?refId=" + getIntent().getExtras().getString("articleId") + "&refType=11");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.right_button:
			System.out.println("分享：ArticleDetailActivity：103行");
			// Each tap inflates a new share layout and popup. The article id and the article ref
			// type, as a string, are handed to it after it is created.
			View popupWindow_view = getLayoutInflater().inflate(R.layout.popwindow_share, null, false);
			popwindowUtils = new SharePopwindow(this, popupWindow_view,clickOnPopView);
			popupWindow = popwindowUtils.createPopWindow();
			popwindowUtils.setShareId(articleId);
			popwindowUtils.setShareType(GlobalConst.TagRefTypeEnum.ARTICLE.getValue() + "");
			
			break;
		case R.id.articleZan:
			// The task gets the flag's current value and writes the inverted value back to
			// stateZan only on a "200" reply.
			MyAsyncTaskSendZanOrFavorite sendZan = new MyAsyncTaskSendZanOrFavorite(articleZan, "zan", stateZan);
			sendZan.execute();
			break;
		case R.id.articleFavorite:
			MyAsyncTaskSendZanOrFavorite sendFavorite = new MyAsyncTaskSendZanOrFavorite(articleFavorite, "favorite", stateFavorite);
			sendFavorite.execute();
			break;
		default:
			break;
		}
	}
	
	protected class MyAsyncTaskGetArticle extends AsyncTask<Void, Void, Boolean> {
		String resultData;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Any exception from the request or the JSON parse returns false, and
				// onPostExecute then leaves the views untouched.
				resultData = HttpUtils.executeHttpGet("http://www.learnhub.example/rest/study/article/" + articleId + "/detail/","");
				Log.i(getClass().getName(), resultData);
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
			if (result) {
				try {
					// A reply is used only when "result" is the string "200". For example, data
					// {"readNum":"5","collection":"1"} shows 5 reads, sets stateFavorite to false
					// and labels the button as cancel-favorite.
					if(jsonObject.getString("result").equals("200")){	
						JSONObject data  = jsonObject.getJSONObject("data");
						articleHasReadCount.setText(data.getString("readNum"));
						if(data.getString("collection").equals("1")){//已收藏
							stateFavorite = false;
							articleFavorite.setText("取消收藏");
						}else{//还没收藏
							stateFavorite = true;
							articleFavorite.setText("收藏");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	protected class MyAsyncTaskSendZanOrFavorite extends AsyncTask<Void, Void, Boolean> {
		private Button curView = null;
		private String type = "";
		private Boolean state = false;
		private JSONObject resultJson = null;
		
		public MyAsyncTaskSendZanOrFavorite(Button curView, String type, Boolean state){
			this.curView = curView;
			this.type = type;
			this.state = state;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// A "zan" task sends no request, so this canned success reply is what gets parsed and
			// the like toggle always reaches the "200" branch.
			String resultData = "{\"result\":\"200\",\"data\":{\"zanCount\":200}}";
			if(type.equals("zan")){//点赞不发送请求，使用默认结果
				state.booleanValue();
			}else if(type.equals("favorite")){//发送收藏请求
				// state true posts to the collection path and false posts to cancelCollection,
				// both with an empty body.
				if(state){//目前还没收藏，现在需要收藏
					resultData = HttpUtils.executeHttpPost("http://www.learnhub.example/rest/study/article/" + articleId + "/collection", "");
				}else{//目前已经收藏，需要取消
					resultData = HttpUtils.executeHttpPost("http://www.learnhub.example/rest/study/article/" + articleId + "/cancelCollection", "");
				}
			}
			
			try {

				// This writes the task's own resultJson, kept apart from the field the article
				// fetch writes.
				resultJson = new JSONObject(resultData);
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
			if (result) {
				try {
					if(resultJson.getString("result").equals("200")){	
						//成功，改变Button文本状态
						if(type.equals("favorite")){
							// Example: with stateFavorite true and a "200" reply, the button shows
							// the cancel-favorite string and stateFavorite becomes false, so the
							// next tap posts cancelCollection.
							if(state){
								curView.setText(R.string.cancel_favorite_btn);
							}else{
								curView.setText(R.string.favorite_btn);
							}
							stateFavorite = !state; 
						}else if(type.equals("zan")){
							if(state){
								curView.setText(R.string.cancel_zan_btn);
							}else{
								curView.setText(R.string.zan_btn);
							}
							stateZan = !state;
						}
						Toast.makeText(ArticleDetailActivity.this, "发送请求成功", Toast.LENGTH_SHORT).show();
					}else{
						// A reply whose "result" is not "200", or a failed request or parse, shows
						// the failure toast. A reply with no "result" key only prints the stack
						// trace and shows no toast.
						Toast.makeText(ArticleDetailActivity.this, "发送请求失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(ArticleDetailActivity.this, "发送请求失败", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
