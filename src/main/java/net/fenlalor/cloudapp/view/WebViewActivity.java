/*
 * Shows one article, help post or circle post in a WebView and lets the user praise it, add it to
 * or remove it from collections, tag it, or share it. onCreate reads the item's ids, counts and
 * flags from the launching Intent. initView then sets up the bottom bar for the source page and
 * loads the page. Unless the screen was opened from the collection page, a background task also
 * fetches the current collection status. Praise and collect clicks run a background POST whose
 * JSON reply, back on the main thread, flips the shared stateZan or stateFavorite flag and the
 * button text. Links tapped inside the page are intercepted and routed to question, help chat or
 * external viewer screens.
 */
package net.fenlalor.cloudapp.view;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.notice.HelpChatActivity;
import net.fenlalor.cloudapp.study.QuestionDetailActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.popwindow.SharePopwindow;
import net.fenlalor.cloudapp.view.tagselect.TagSelectorSelectedActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * These toasts are static, so every instance of this activity shares them; each is built
	 * lazily with the application context on first use and then reshown on later results.
	 */
	private static Toast mToast_zan_ok = null;
	private static Toast mToast_zan_unok = null;
	private static Toast mToast_collect_ok = null;
	private static Toast mToast_collect_unok = null;
	private static Toast mToast_cancel_zan_ok = null;
	private static Toast mToast_cancel_zan_unok = null;
	private static Toast mToast_cancel_collect_ok = null;
	private static Toast mToast_cancel_collect_unok = null;

	/**
	 * Source screen code compared against the config page constants; it decides which bottom-bar
	 * controls are visible, which praise endpoint is called and which list is flagged for refresh.
	 */
	private int fromPage;
	private String refType;
	private String refId;
	private String refId_;// 仅求助类型时从 Intent 读取
	private String isCollected;
	private String isPraised;// 1 表示已赞 0未赞
	private String readCount;
	private String praiseCount;
	private String thumbUrl;// 用于分享图片的地址
	private String shareTitle;
	private LinearLayout returnBack = null;
	private LinearLayout more = null;
	private TextView title = null;
	private String centerTitle = null;
	private TextView hasReadCount = null;
	private TextView hasPraiseCount = null;
	private View articleFavoriteView = null;
	private View articleZanView = null;
	private Button praiseBtn = null;
	private Button collectBtn = null;
 
	private WebView webView = null;
	private Button articleTagBtn = null;
	private ImageView articleTagBtnImg = null;
	private View articleReadLayout = null;
	private ImageView articleZanBtnImg = null;
	private ImageView articleFavoriteBtnImg = null;

	/**
	 * stateZan true means the next praise click sends a praise and false means it sends a cancel,
	 * so it is the inverse of "already praised"; stateFavorite follows the same rule for
	 * collecting.
	 */
	private Boolean stateZan = false;
	private Boolean stateFavorite = false;
	/**
	 * Anchor view handed to the share popup; initView sets it to the "more" button.
	 */
	private View clickOnPopView = null;

	private SharePopwindow sharePopupWindow = null;
	private PopupWindow popupWindow = null;

	/**
	 * Request code for the help chat screen; onActivityResult reloads the page when that screen
	 * returns.
	 */
	private final int WebViewToHelpChat = 13;

	/**
	 * Prefix that marks an in-page link to a help topic; whatever follows it is taken as the help
	 * code.
	 */
	private final String PRE_URL = "http://www.medcloud.example/clinic/Help.action?queryHelpTopicByHelpCode&helpCode=";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_articledetail);

		Intent intent = this.getIntent();
		// The launching Intent must carry extras and a refType, because refType is dereferenced
		// right below.
		refType = intent.getExtras().getString("refType"); 
		refId = intent.getExtras().getString("refId");
		if (refType.equals(String.valueOf(GlobalConst.TagRefTypeEnum.HELP.getValue()))) {
			refId_ = intent.getExtras().getString("refId_");
		}
		// The "0" defaults make a missing flag read as not collected or not praised, and a missing
		// count show 0.
		isCollected = intent.getExtras().getString("isCollected", "0");
		isPraised = intent.getExtras().getString("isPraised", "0");
		readCount = intent.getExtras().getString("readCount", "0");
		praiseCount = intent.getExtras().getString("praiseCount", "0");
		fromPage = intent.getExtras().getInt("fromPage", 0);
		thumbUrl = intent.getExtras().getString("thumbnail", "");
		shareTitle = intent.getExtras().getString("title", ""); // 分享文章的title
		centerTitle = intent.getExtras().getString("centerTitle", "");
		// initView must run before the status task starts, because that task's onPostExecute
		// writes to collectBtn.
		initView();
		// 去后台获取此文章的收藏状态
		if (fromPage != config.COLLECTION_PAGE) {
			new MyAsyncTaskGetArticle().execute();
		}
	}

	public void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);

		title = (TextView) findViewById(R.id.title_value);

		// The help page gets a fixed title; other pages use centerTitle plus a suffix when it is
		// non-empty, else a generic title.
		if (fromPage == config.HELP_PAGE) {
			title.setText("求助详情");
		} else {
			if (centerTitle != null && !centerTitle.isEmpty()) {
				title.setText(centerTitle + "详情");
			} else {
				title.setText("文章详情");
			}
		}
		// right button
		more = (LinearLayout) findViewById(R.id.right_button);
		more.setOnClickListener(this);
		((Button) more.getChildAt(0)).setText("更多");
		((Button) more.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
		more.setVisibility(View.VISIBLE);

		clickOnPopView = more;

		hasReadCount = (TextView) findViewById(R.id.articleHasReadCount);
		hasPraiseCount = (TextView) findViewById(R.id.articleHasZanCount);
 
		praiseBtn = (Button) findViewById(R.id.articleZan);
		collectBtn = (Button) findViewById(R.id.articleFavorite);
		articleTagBtn = (Button) findViewById(R.id.articleTag);
		articleTagBtnImg = (ImageView) findViewById(R.id.articleTagBtnImg);
		articleReadLayout = findViewById(R.id.articleReadLayout);
		{
			articleFavoriteView = findViewById(R.id.articleFavoriteView);
			articleZanView = findViewById(R.id.articleZanView);
			articleZanBtnImg = (ImageView) findViewById(R.id.articleZanBtnImg);
			articleFavoriteBtnImg = (ImageView) findViewById(R.id.articleFavoriteBtnImg);
		}

		praiseBtn.setOnClickListener(this);
		collectBtn.setOnClickListener(this);
		articleTagBtn.setOnClickListener(this);

		hasReadCount.setText(readCount);
		hasPraiseCount.setText(praiseCount);
		hasPraiseCount.setText("0");
		// Only "1" counts as praised and sets stateZan false so the button offers cancel; any
		// other value, including the default "0", offers praise.
		if ("1".equals(isPraised)) {
			stateZan = false;
			praiseBtn.setText("取消赞");
		} else {
			stateZan = true;
			praiseBtn.setText("赞");
		}

		articleZanBtnImg.setAnimation(AnimationUtils.loadAnimation(this, R.anim.button_animate));
		if ("1".equals(isCollected)) {
			stateFavorite = false;
			collectBtn.setText("取消收藏");
		} else {
			stateFavorite = true;
			collectBtn.setText("收藏");
		}
		Log.i("fromPage", fromPage + "");
		// Shows or hides the read count, praise and tag controls per source page; any other
		// fromPage value leaves the layout as inflated.
		switch (fromPage) {
		case config.COLLECTION_PAGE: // 不请求后台收藏状态，赞和阅读数不显示
			articleReadLayout.setVisibility(View.GONE);

			hasPraiseCount.setVisibility(View.GONE);
			articleZanView.setVisibility(View.GONE);

			articleFavoriteView.setVisibility(View.VISIBLE);
			articleTagBtn.setVisibility(View.VISIBLE);
			break;
		case config.STUDYARTICLE_PAGE: // 不显示赞，显示标签入口
		{
			hasPraiseCount.setVisibility(View.GONE);
			articleZanView.setVisibility(View.GONE);

			articleFavoriteView.setVisibility(View.VISIBLE);
			articleTagBtn.setVisibility(View.VISIBLE);
			break;
		}
		// Circle and help pages share one layout: praise shown, read count and tag entry hidden.
		case config.CIRCLE_PAGE:
		case config.HELP_PAGE: // 有赞，不显示阅读数和标签
		{
			articleReadLayout.setVisibility(View.GONE);

			hasPraiseCount.setVisibility(View.VISIBLE);
			articleZanView.setVisibility(View.VISIBLE);

			articleFavoriteView.setVisibility(View.VISIBLE);
			articleTagBtn.setVisibility(View.GONE);
			break;
		}
		default:
			break;
		}
		webView = (WebView) findViewById(R.id.webview);
		Log.i(this.getClass().getName(), "http://www.medcloud.example/clinic/PageView.action?refId=" + refId + "&refType="
				+ refType);
		// The displayed page is chosen by refId and refType, with GlobalConst.code added as a
		// further query parameter.
		webView.loadUrl("http://www.medcloud.example/clinic/PageView.action?refId=" + refId + "&refType=" + refType
				+ "&code=" + GlobalConst.code);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// 设置WebView属性,能够执行Javascript脚本
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// The exam id is everything after the first '='. For example, a link whose
					// path contains /Exam and whose query is id=42 yields examId "42"; any further
					// parameters would stay in that string.
					if (url != null && url.indexOf("/Exam") > 0) {
						String examId = url.substring(url.indexOf("=") + 1,
								url.length());
						Intent intent = new Intent(WebViewActivity.this,
								QuestionDetailActivity.class);
						intent.putExtra("examId", examId);
						intent.putExtra("mode", "1");
						intent.putExtra("typeId", "1");
						startActivity(intent);
					}
					// The URL must be at least 8 characters longer than PRE_URL before the prefix
					// is compared, so a help code of 7 characters or fewer is ignored. The guard
					// also keeps the prefix substring in range.
					if (url.length() > PRE_URL.length() + 7) {
						boolean isLinkMyHelpCode = url.substring(0,
								PRE_URL.length()).equals(PRE_URL);
						if (isLinkMyHelpCode) {
							String tempHelpCode = url.substring(
									PRE_URL.length(), url.length());
							Intent intent = new Intent();
							intent.putExtra("chatType", 2);
							intent.putExtra("helpCode", tempHelpCode);
							intent.setClass(WebViewActivity.this,
									HelpChatActivity.class);
							// Started for a result so that returning from the chat reloads this
							// page.
							startActivityForResult(intent, WebViewToHelpChat);
						}
					}
					if (needOpenWithExploer(url)) {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				} catch (Exception e) {
					// Any exception during routing is only printed, and the link is dropped.
					e.printStackTrace();
				}
				return true;
			}
		});
	}

	/**
	 * Returns true only for four fixed site addresses, compared case-insensitively; such links are
	 * handed to an external app through ACTION_VIEW.
	 */
	private boolean needOpenWithExploer(String url) {
		boolean needOpenWithExploer = false;
		if (url != null) {
			if (url.equalsIgnoreCase("http://medcloud.example/cloudapp.apk")) {
				needOpenWithExploer = true;
			} else if (url
					.equalsIgnoreCase("http://www.medcloud.example/cloudapp.apk")) {
				needOpenWithExploer = true;
			} else if (url.equalsIgnoreCase("http://medcloud.example/")) {
				needOpenWithExploer = true;
			} else if (url.equalsIgnoreCase("http://www.medcloud.example/")) {
				needOpenWithExploer = true;
			}
		}
		return needOpenWithExploer;
	}

	@Override
	public void onClick(View v) {
		// This Intent is used only by the returnBack case, to carry the result back.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.articleZan: {
			// Passes the current flag; the task decides whether to praise or cancel from it and
			// flips the flag only on a successful reply.
			new MyAsyncTaskSendZanOrFavorite(praiseBtn, "zan", stateZan).execute();
			break;
		}
		case R.id.articleFavorite: {
			new MyAsyncTaskSendZanOrFavorite(collectBtn, "favorite", stateFavorite).execute();
			break;
		}
		case R.id.articleTag: {
			Intent intent1 = new Intent();
			// The tag screen receives the same refId and refType that identify this item.
			intent1.putExtra("refId", refId);
			intent1.putExtra("refType", refType);
			intent1.setClass(this, TagSelectorSelectedActivity.class);
			startActivity(intent1);
			break;
		}
		case R.id.returnBack:
			// The caller gets stateFavorite, where true means the item is now not collected, so it
			// can update its collection list.
			if (fromPage == config.COLLECTION_PAGE) {
				intent.putExtra("stateFavorite", stateFavorite);
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		case R.id.right_button: {
			// Each tap inflates a fresh share layout and builds a new popup, then sets the id,
			// type, thumbnail and title used for sharing.
			View popupWindow_view = getLayoutInflater().inflate(R.layout.popwindow_share, null, false);
			sharePopupWindow = new SharePopwindow(this, popupWindow_view, clickOnPopView);
			popupWindow = sharePopupWindow.createPopWindow();
			sharePopupWindow.setShareId(refId);
			sharePopupWindow.setShareType(refType + "");
			sharePopupWindow.setThumbUrl(thumbUrl);
			sharePopupWindow.setShareTitle(shareTitle);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches the collection status with a GET carrying refId and refType and parses the JSON in
	 * the background; any network or parse exception returns false and leaves the UI unchanged.
	 */
	protected class MyAsyncTaskGetArticle extends AsyncTask<Void, Void, Boolean> {
		String resultData;
		JSONObject jsonObject = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				resultData = HttpUtils.executeHttpGet("http://www.medcloud.example/rest/cloud/collection/status/", "refId="
						+ refId + "&refType=" + refType);

				Log.i(this.getClass().getName(), resultData);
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
					if (jsonObject.getString("result").equals("200")) {

						// Only a "200" result updates the state: data.isCollected "1" makes the
						// button offer cancel and sets stateFavorite false, any other value offers
						// collect.
						isCollected = jsonObject.getJSONObject("data").getString("isCollected");

						if ("1".equals(isCollected)) {
							stateFavorite = false;
							collectBtn.setText("取消收藏");
						} else {
							stateFavorite = true;
							collectBtn.setText("收藏");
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

	/**
	 * Sends a praise or cancel, or a collection add or remove, according to type and to the state
	 * captured when the task was built, then updates the button and the activity's flag from the
	 * reply.
	 */
	protected class MyAsyncTaskSendZanOrFavorite extends AsyncTask<Void, Void, Boolean> {
		private Button curView = null;
		private String type = "";
		private Boolean state = false;
		private JSONObject jsonObject = null;

		public MyAsyncTaskSendZanOrFavorite(Button curView, String type, Boolean state) {
			this.curView = curView;
			this.type = type;
			this.state = state;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Preset reply that is parsed when no request branch below runs, for example a praise
			// sent from a page other than help or circle.
			String resultData = "{\"result\":\"200\",\"data\":{\"zanCount\":200}}";
			// The refresh flag for the square or moment list is set before the request, whatever
			// its outcome.
			if (fromPage == config.HELP_PAGE) {
				MainActivity.needRefreshSquare = true;
			} else if (fromPage == config.CIRCLE_PAGE) {
				MainActivity.setNeedRefreshMoment(true);
			}

			if (type.equals("zan")) {
				if (state) {// 赞
					if (fromPage == config.HELP_PAGE) {
						resultData = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/help/plaza/praise/", "id="
								+ refId);
					} else if (fromPage == config.CIRCLE_PAGE) {
						// For circle posts the id in the request path is refId_ when it was read
						// from the Intent, otherwise refId.
						if (refId_ != null) {
							resultData = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/circle/" + refId_
									+ "/praise", "");
						} else {
							resultData = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/circle/" + refId
									+ "/praise", "");
						}
					}
				} else {// 取消赞
					if (fromPage == config.HELP_PAGE) {
						resultData = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/help/plaza/cancelPraise",
								"id=" + refId);
					} else if (fromPage == config.CIRCLE_PAGE) {
						if (refId_ != null) {
							resultData = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/circle/" + refId_
									+ "/cancelPraise", "");
						} else {
							resultData = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/circle/" + refId
									+ "/cancelPraise", "");
						}
					}
				}
			} else if (type.equals("favorite")) {
				if (state) {
					resultData = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/cloud/collection/add",
							"refId=" + refId + "&refType=" + refType);
				} else {
					resultData = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/cloud/collection/remove",
							"refId=" + refId + "&refType=" + refType);
				}
			}

			// Any exception while parsing the reply returns false, so onPostExecute shows no toast
			// and changes nothing.
			try {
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
					// On success the button switches to the opposite action, a success toast shows
					// and the flag becomes !state. For example, stateFavorite true (not collected)
					// leads to an add; when that succeeds, the button reads cancel and
					// stateFavorite becomes false.
					if (jsonObject.getString("result").equals("200")) {
						if (type.equals("favorite")) {
							if (state) {
								curView.setText(R.string.cancel_favorite_btn);
								if (mToast_collect_ok == null) {
									mToast_collect_ok = Toast.makeText(getApplicationContext(), "收藏成功", Toast.LENGTH_SHORT);
								}
								mToast_collect_ok.show();
							} else {
								curView.setText(R.string.favorite_btn);
								if (mToast_cancel_collect_ok == null) {
									mToast_cancel_collect_ok = Toast.makeText(getApplicationContext(), "取消收藏成功",
											Toast.LENGTH_SHORT);
								}
								mToast_cancel_collect_ok.show();
							}
							stateFavorite = !state ? true : false;
						} else if (type.equals("zan")) {
							if (state) {
								curView.setText(R.string.cancel_zan_btn);
								if (mToast_zan_ok == null) {
									mToast_zan_ok = Toast.makeText(getApplicationContext(), "赞成功", Toast.LENGTH_SHORT);
								}
								mToast_zan_ok.show();
							} else {
								curView.setText(R.string.zan_btn);
								if (mToast_cancel_zan_ok == null) {
									mToast_cancel_zan_ok = Toast.makeText(getApplicationContext(), "取消赞成功", Toast.LENGTH_SHORT);
								}
								mToast_cancel_zan_ok.show();
							}
							stateZan = !state ? true : false;
						}
					} else {
						// On any other result only a failure toast is shown; the flag and button
						// text stay as they were, so the next click retries the same action.
						if (type.equals("favorite")) {
							if (state) {
								if (mToast_collect_unok == null) {
									mToast_collect_unok = Toast.makeText(getApplicationContext(), "收藏失败", Toast.LENGTH_SHORT);
								}
								mToast_collect_unok.show();
							} else {
								if (mToast_cancel_collect_unok == null) {
									mToast_cancel_collect_unok = Toast.makeText(getApplicationContext(), "取消收藏失败",
											Toast.LENGTH_SHORT);
								}
								mToast_cancel_collect_unok.show();
							}
						} else if (type.equals("zan")) {
							if (state) {
								if (mToast_zan_unok == null) {
									mToast_zan_unok = Toast.makeText(getApplicationContext(), "赞失败", Toast.LENGTH_SHORT);
								}
								mToast_zan_unok.show();
							} else {
								if (mToast_cancel_zan_unok == null) {
									mToast_cancel_zan_unok = Toast.makeText(getApplicationContext(), "取消赞失败",
											Toast.LENGTH_SHORT);
								}
								mToast_cancel_zan_unok.show();
							}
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

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses and resumes the WebView's work in step with the activity lifecycle.
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	public void onBackPressed() {
		// Mirrors the return button: from the collection page, the current favorite state is
		// returned to the caller before closing.
		if (fromPage == config.COLLECTION_PAGE) {
			Intent intent = new Intent();
			intent.putExtra("stateFavorite", stateFavorite);
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Reloads after the help chat returns, whatever its result code, so changes made there
		// show in the page.
		if (requestCode == WebViewToHelpChat) {
			webView.reload();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
