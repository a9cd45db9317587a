/*
 * Shows a paged article list in an XListView. Each MyAsyncTaskGetList fetches page pageNo of
 * pageSize items and, on a "200" reply, either replaces or appends mapped rows in listGetContent,
 * which ArticleListAdapter holds by reference, then notifies the adapter. The first load,
 * pull-to-refresh and a tag choice reset pageNo to 0 and clear the list, while load-more keeps
 * pageNo and appends. pageNo advances only when a page returns rows, and every finished task stops
 * the list's refresh and load-more indicators.
 */
package net.fenlalor.cloudapp.study;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListActivity extends BaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {

	/**
	 * The adapter displays this exact list instance, so it is changed in place by the list task.
	 * onDestroy clears it and then sets it to null.
	 */
	private List<Map<String, String>> listGetContent = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> listGetTag = new ArrayList<Map<String, String>>();
	private JSONObject jsonObject = null;
	private XListView articleListView = null;
	private ArticleListAdapter adapter = null;
	private EditText searchText;
	private PopupWindow popupWindow;
	private Handler mHandler;
	private View searchView;
	private ListView studyTagView = null;
	private LinearLayout returnBack = null;
	private LinearLayout studyArticleTagMore = null;
	private TextView title = null;
	private MyAsyncTaskGetList mTaskGetList = null;
	private View clickOnPopView = null;
	private String pageType;
	
	private int pageSize = 15;
	/**
	 * Zero-based number of the next page to request.
	 */
	private int pageNo = 0;
	/**
	 * Id of the chosen tag. It is set from the fixed tag list in showMenu.
	 */
	private String type = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notelist);
		
		mHandler = new Handler();	
		
		// "article" gives the article title; any other value, including a missing extra, gives the
		// other title.
		pageType = getIntent().getStringExtra("pageType");

		initView();

		mTaskGetList = new MyAsyncTaskGetList(true);
		mTaskGetList.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (listGetContent != null) {
			listGetContent.clear();
			listGetContent = null;
		}

		if (listGetTag != null) {
			listGetTag.clear();
			listGetTag = null;
		}
		
		
	}

	public void initView() {
		// title
		returnBack = (LinearLayout) this.findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);

		// title
		title = (TextView) this.findViewById(R.id.title_value);
		if("article".equals(pageType)){
			title.setText("优秀文章精粹");
		} else {
			title.setText("题答析");
		}

		// tag
		studyArticleTagMore = (LinearLayout) this
				.findViewById(R.id.right_button);
		studyArticleTagMore.setOnClickListener(this);
		((Button) studyArticleTagMore.getChildAt(0))
				.setBackgroundResource(R.drawable.category_white);
		// The tag button and the search bar both start hidden. The tag button stays the popup
		// anchor.
		studyArticleTagMore.setVisibility(View.GONE);
		// 搜索栏
		searchView = this.findViewById(R.id.searchBarLayout);
		searchView.setVisibility(View.GONE);
		clickOnPopView = studyArticleTagMore;
		searchText = (EditText) this.findViewById(R.id.search_value);
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 标签
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", "1");
		map.put("name", "基础检验");
		listGetTag.add(map);

		map = new HashMap<String, String>();
		map.put("id", "2");
		map.put("name", "生化检验");
		listGetTag.add(map);

		map = new HashMap<String, String>();
		map.put("id", "3");
		map.put("name", "免疫检验");
		listGetTag.add(map);

		map = new HashMap<String, String>();
		map.put("id", "4");
		map.put("name", "微生物检验");
		listGetTag.add(map);

		articleListView = (XListView) findViewById(R.id.refreshable_notelist_view);
		// The adapter gets the same list instance the task fills, so no copy has to be handed over
		// after a load.
		adapter = new ArticleListAdapter(ArticleListActivity.this,
				listGetContent);
		articleListView.setAdapter(adapter);
		articleListView.setXListViewListener(this);
		articleListView.setPullLoadEnable(true);
	}

	public void showMenu() {
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.popwindow_study, null, false);
		popupWindow = CommonUtils.showPopwindowList(popupWindow_view,
				clickOnPopView);

		// A touch on the popup's root view dismisses it and clears the field. Returning false
		// leaves the touch unconsumed.
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});

		studyTagView = (ListView) popupWindow_view
				.findViewById(R.id.studyPictureTagListView);
		StudyTagAdapter adapter = new StudyTagAdapter(ArticleListActivity.this,
				listGetTag);
		studyTagView.setAdapter(adapter);
		studyTagView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Choosing the tag at position p sets type to its id and reloads from page 0 with
				// a clearing task.
				type = listGetTag.get(position).get("id");
				pageNo = 0;
				new MyAsyncTaskGetList(true).execute();
				popupWindow.dismiss();
			}
		});

	}

	private void onLoad() {
		articleListView.stopRefresh();
		articleListView.stopLoadMore();
		articleListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// The zero delay still posts the reload to the main thread's queue, so it starts after the
		// list's callback returns rather than inside it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageNo = 0;
				new MyAsyncTaskGetList(true).execute();
			}
		}, 0);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// No reset here: pageNo already names the page after the last non-empty one, and
				// needClear false keeps the existing rows.
				new MyAsyncTaskGetList(false).execute();
			}
		}, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.right_button:
			showMenu();
			break;
		default:
			break;
		}
	}

	protected class MyAsyncTaskGetList extends AsyncTask<Void, Void, Boolean> {
		private String resultData;
		/**
		 * Each task parses into its own object, so overlapping loads do not overwrite each other's
		 * reply.
		 */
		private JSONObject jsonObject = null;
		private boolean needClear = false;

		/**
		 * true for the first load, refresh and tag changes, which replace the rows; false for
		 * load-more, which appends.
		 */
		public MyAsyncTaskGetList(boolean needClear) {
			this.needClear = needClear;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Reads the activity's pageNo and pageSize when the task runs. For example, pageNo
				// 2 sends "pageNo=2&pageSize=15&type=".
				resultData = HttpUtils.executeHttpGet("http://www.learnhub.example/rest/study/article/list", "pageNo=" + pageNo + "&pageSize=" + pageSize + "&type=");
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
						JSONObject page = jsonObject.getJSONObject("data");
						// The inner "data" is read as a string and parsed again, so it is accepted
						// either as a JSON array or as a string holding one.
						JSONArray data = new JSONArray(page.getString("data"));
						synchronized (ArticleListActivity.this) {
							// listGetContent is null after onDestroy, so a reply that arrives
							// later skips the clear and the adds.
							if (needClear && listGetContent != null) {
								listGetContent.clear();
							}
							
							// Example: pageNo 0 and a page of 15 rows makes pageNo 1. An empty
							// page 1 leaves pageNo at 1, so the next load-more asks for page 1
							// again.
							if (data.length() > 0) {
								pageNo++;
							}

							for (int i = 0; i < data.length(); i++) {
								Map<String, String> map = new HashMap<String, String>();
								JSONObject jsonObjectTemp = data.getJSONObject(i);
								// Keys here must match what ArticleListAdapter reads. A row
								// missing any source field throws, which leaves earlier rows added
								// but skips notifyDataSetChanged.
								map.put("noteTitle", CommonUtils.trunkTitle(jsonObjectTemp.getString("title")));
								map.put("message", CommonUtils.trunkContent(jsonObjectTemp.getString("delHtmlTagContent")));
								map.put("dateTime", CommonUtils.toShortDate(jsonObjectTemp.getString("createtime")));
								map.put("headImg", jsonObjectTemp.getString("imgSrc"));
								map.put("articleId", jsonObjectTemp.getString("id"));
								map.put("readCount", jsonObjectTemp.getString("readNum"));

								if (listGetContent != null) {
									listGetContent.add(map);
								}
							}

							adapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Stops both refresh and load-more indicators, whatever the reply.
			onLoad();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Parses a fixed sample tag reply into the activity's jsonObject field and, on a "200" result,
	 * prints how many tags it holds.
	 */
	protected class MyAsyncTaskGetTag extends AsyncTask<Void, Void, Boolean> {
		String resultData;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// 模拟数据
				resultData = "{\"result\":\"200\",\"data\":[{\"name\":\"sample1\",\"id\":\"1\"},{\"name\":\"aaa\",\"id\":\"2\"},{\"name\":\"sample3\",\"id\":\"3\"}]}";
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
						JSONArray data = jsonObject.getJSONArray("data");
						System.out.println(data.length());
						for (int i = 0; i < data.length(); i++) {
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
}
