/*
 * Shows an article detail screen with a title bar, a "more" button that opens a share popup, like
 * and favourite buttons, and a WebView. onCreate builds the views first and then reads articleId
 * from the launching intent. onClick reads articleId later, at tap time, so it is set by then.
 * MyAsyncTaskGetArticle fetches the article as JSON on a background thread. It keeps the parsed
 * result in the activity's jsonObject field, then fills the text views and the favourite state on
 * the UI thread.
 */
package net.fenlalor.cloudapp.cloud;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.popwindow.SharePopwindow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for the back, more, like and favourite buttons, so one
 * onClick switch dispatches on view id.
 */
public class testNoteDetailActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Written by doInBackground and read by onPostExecute, which AsyncTask runs only after the
	 * background step has finished.
	 */
	private JSONObject jsonObject = null;
	private MyAsyncTaskGetArticle mTaskGetArticle = null;
	
	private LinearLayout returnBack = null;
	private LinearLayout more = null;
	private TextView title = null;
	private TextView articleTitle = null;
	private TextView articleContent = null;
	private TextView articleDateTime = null;
	private TextView articleHasReadCount = null;
	private TextView articleHasZanCount = null;
	private Button articleZan = null;
	private Button articleFavorite = null;
	private WebView webView = null;
	
	/**
	 * These are boxed Booleans. Assigning true or false keeps them non-null, but comparing two of
	 * them with == compares objects.
	 */
	private Boolean stateZan = false;
	private Boolean stateFavorite = false;
	
	private String articleId;
	private View clickOnPopView = null;
	private SharePopwindow sharePopupWindow = null;
	private PopupWindow popupWindow = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_articledetail);
		
		initView();
		// Read after initView because none of the view setup needs the id.
		articleId = getIntent().getStringExtra("articleId");

	}
	
	public void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		
		title = (TextView) findViewById(R.id.title_value);
		title.setText("文章详情");
		
		more = (LinearLayout) findViewById(R.id.right_button);
		more.setOnClickListener(this);
		((Button)more.getChildAt(0)).setText("更多");
		((Button)more.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
		more.setVisibility(View.VISIBLE);
		
		// The share popup is anchored to the "more" container.
		clickOnPopView = more;
		
		articleHasReadCount = (TextView) findViewById(R.id.articleHasReadCount);
		articleHasZanCount = (TextView) findViewById(R.id.articleHasZanCount);
		articleZan = (Button) findViewById(R.id.articleZan);
		articleFavorite = (Button) findViewById(R.id.articleFavorite);
		articleZan.setOnClickListener(this);
		articleFavorite.setOnClickListener(this);
		
		webView = (WebView) findViewById(R.id.webview);
		
		
		
		// The WebView always loads this fixed page, whatever the articleId is.
		webView.loadUrl("http://www.testsite.example/test.php");
		
	}
	
	
	@Override
	public void onClick(View v) {
		View popupWindow_view;
		switch(v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.right_button:
			// -------------------- 分享弹窗 -----------------------------
			System.out.println("分享："+"ArticleDetailActivity：103行");

			popupWindow_view = getLayoutInflater().inflate(R.layout.popwindow_share,null,false);
			// Each tap builds a new SharePopwindow and popup, and overwrites the fields that held
			// the previous ones.
			sharePopupWindow = new SharePopwindow(testNoteDetailActivity.this, popupWindow_view,clickOnPopView);				
			popupWindow = sharePopupWindow.createPopWindow();
			System.out.println(articleId+"_____________________________#####");
			sharePopupWindow.setShareId(articleId);
			// The type is sent as the decimal text of the enum value. ARTICLE is 11, so the string
			// passed is "11".
			sharePopupWindow.setShareType(""+GlobalConst.TagRefTypeEnum.ARTICLE.getValue());
			break;
		}
	}
	
	
	protected class MyAsyncTaskGetArticle extends AsyncTask<Void,Void,Boolean> {
		String resultData;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// For an articleId of "42", the request goes to BASE_URL followed by
				// "rest/study/article/42/detail/", with an empty second argument.
				resultData = HttpUtils.executeHttpGet(config.BASE_URL+"rest/study/article/"+
						articleId+"/detail/", "");
				Log.i(this.getClass().getName(), resultData);
				jsonObject= new JSONObject(resultData);

			} catch (Exception e) {
				// Any exception in the request or in JSON parsing ends up here, and onPostExecute
				// then leaves every view unchanged.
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

			if(result){
				try {
					// Views change only when the server's "result" field is the string "200".
					// Other codes are ignored without any message.
					if(jsonObject.getString("result").equals("200")){
						JSONObject articleJsonObject = jsonObject.getJSONObject("data");
						articleTitle.setText(articleJsonObject.getString("title"));
						articleContent.setText(articleJsonObject.getString("content"));
						articleDateTime.setText(CommonUtils.toShortDate(articleJsonObject.getString("createtime")));
						articleHasReadCount.setText(articleJsonObject.getString("readNum"));
						// A collection value of "1" means the article is already favourited, so
						// the button offers "取消收藏" and stateFavorite is false. Any other value
						// offers "收藏" with stateFavorite true, so true means the next tap would
						// add a favourite.
						if(articleJsonObject.getString("collection").equals("1")){
							stateFavorite = false;
							articleFavorite.setText("取消收藏");
						}else{
							stateFavorite = true;
							articleFavorite.setText("收藏");
						}
					}

				} catch (JSONException e) {
					// A missing key stops the update partway, so the fields set before it keep
					// their new values.
					e.printStackTrace();
				}
				
			}
		}
		@Override
		protected void onCancelled() {

			super.onCancelled();
		}
		
	}



}
