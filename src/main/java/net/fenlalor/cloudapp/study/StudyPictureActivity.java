/*
 * Shows a paged grid of cell images for one category, fetched from a REST endpoint, and lets the
 * user pull to refresh, pull to load the next page, or pick another category from a popup. Every
 * grid load goes through MyAsyncTaskGetGrid, which requests page pageNo of type and appends the
 * returned items to listGetContent, the list the grid adapter draws from. Loads that restart the
 * list (header refresh, category pick) first bump gridGeneration, reset pageNo to 0 and clear the
 * list, and a task whose captured generation no longer matches drops its result. The category
 * popup is built only after MyAsyncTaskGetTag has filled listGetTag.
 */
package net.fenlalor.cloudapp.study;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.LoadingAndRetryManager;
import net.fenlalor.cloudapp.view.OnLoadingAndRetryListener;
import net.fenlalor.cloudapp.view.PullToRefreshView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyPictureActivity extends BaseActivity implements View.OnClickListener,
	PullToRefreshView.OnHeaderRefreshListener , PullToRefreshView.OnFooterRefreshListener {

	private LoadingAndRetryManager  mLoadingAndRetryManager;
	private PullToRefreshView mPullToRefreshView;
	
	/**
	 * Backing list of the grid adapter; each map has "id", "headImg" (the thumbnail), "name" and
	 * "description". It is set to null in onDestroy, which is why later writers check for null.
	 */
	List<Map<String, Object>> listGetContent = new ArrayList<Map<String, Object>>();
	List<Map<String, String>> listGetTag = null;
	private GridView studyPictureGridView = null;
	private StudyPictureAdapter adapter = null;
	private ListView studyTagView = null;
	private LinearLayout returnBack = null;
	private LinearLayout studyPirtureTagMore = null;
	private TextView title = null;
	private PopupWindow popupWindow = null;
	private View clickOnPopView = null;
	/**
	 * Next page to request; advanced only after a non-empty page arrives and reset to 0 whenever
	 * the list is restarted.
	 */
	private int pageNo = 0;
	private int pageSize = 15;
	/**
	 * Counter that each list restart increments; MyAsyncTaskGetGrid copies it when constructed to
	 * spot results that belong to an earlier list.
	 */
	private int gridGeneration = 0;
	private String type = "1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_picture);
		// The launching Intent's "type" extra replaces the default "1" and is sent as the category
		// with each grid request.
		type = getIntent().getStringExtra("type");
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(listGetContent != null)
		{
			this.listGetContent.clear();
			this.listGetContent = null;
		}
		
		if(listGetTag != null)
		{
			this.listGetTag.clear();;
			this.listGetTag = null;
		}
	}

	/**
	 * 初始化 
	 */
	public void initView() {

		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView)findViewById(R.id.title_value);
		title.setText("细胞形态图片");
		
		studyPirtureTagMore = (LinearLayout) findViewById(R.id.right_button);
		studyPirtureTagMore.setOnClickListener(this);
		Button btn_category = (Button) studyPirtureTagMore.getChildAt(0);
		btn_category.setBackgroundResource(R.drawable.category_white);
		studyPirtureTagMore.setVisibility(View.VISIBLE);
		
		//网格图片
		this.studyPictureGridView = (GridView)findViewById(R.id.studyPictureGridView);
		// The manager switches the grid area between loading, content, empty and retry views; its
		// retry callback hands over the retry view so its button can be wired.
		mLoadingAndRetryManager = LoadingAndRetryManager.generate(studyPictureGridView,new OnLoadingAndRetryListener() {
            @Override
            public void setRetryEvent(View retryView)
            {
            	StudyPictureActivity.this.retryRefreashGridview(retryView);
            }
        });
		this.adapter = new StudyPictureAdapter(StudyPictureActivity.this, listGetContent);
		studyPictureGridView.setAdapter(this.adapter);
		// 列表项的点击事件
		studyPictureGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {	
				Intent  intent = new Intent();
				// The pager gets three lists built from listGetContent under "id", "headImg" and
				// "description", plus the tapped position as image_index.
				intent.putExtra("shareIds", CommonUtils.getImageInfoList(listGetContent, "id"));
            	intent.putExtra("image_urls", CommonUtils.getImageInfoList(listGetContent, "headImg"));
            	intent.putExtra("image_descriptions", CommonUtils.getImageInfoList(listGetContent, "description"));
            	intent.putExtra("image_index", position);
            	intent.putExtra("shareType", GlobalConst.TagRefTypeEnum.CELL.getValue());
            	intent.setClass(StudyPictureActivity.this, ImagePagerActivity.class);
				startActivity(intent);
			}
		});

		refreashGridView();
		// The right title button also anchors the category popup.
		clickOnPopView = this.studyPirtureTagMore;
		
		//加载下拉刷新控件
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
	}

	/**
	 * 重试
	 */
	private void retryRefreashGridview(View retryView) {
		View btn_retry = retryView.findViewById(R.id.id_btn_retry);
		btn_retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(StudyPictureActivity.this, "重新获取细胞形态图片", Toast.LENGTH_SHORT).show();
				refreashGridView();
			}
		});
	}
	
	/**
	 * 获取图片
	 */
	private void refreashGridView()
	{		
		// Puts up the loading view before the page is requested; the task later replaces it with
		// content, empty or retry.
		mLoadingAndRetryManager.showLoading();
		new MyAsyncTaskGetGrid().execute();
	}
	
	/**
	 * 异步获取图片
	 * 
	 */
	protected class MyAsyncTaskGetGrid extends AsyncTask<Void, Void, Boolean> {
		private String resultData;
		private JSONObject jsonObject = null;
		/**
		 * Captured on the UI thread at construction, before execute, so it records the list
		 * generation this request was made for.
		 */
		private final int generation = gridGeneration;
		public MyAsyncTaskGetGrid() {
		}

		// 执行耗时操作
		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception, including a body that is not JSON, becomes false and leads to the
			// retry view. jsonObject is this task's own field.
			try {
				//获取服务器数据
				resultData = HttpUtils.executeHttpGet("http://www.studyhub.example/rest/study/image/list",
						"pageNo=" + pageNo + "&pageSize=" + pageSize + "&type="+type);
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

		// 将结果回显到程序中
		@Override
		protected void onPostExecute(Boolean result) {
			// A result from an earlier generation is dropped: if page 2 is loading under
			// generation 0 and the user picks a tag, gridGeneration becomes 1 and the list is
			// cleared, so the old page must not be appended to the new category.
			if (generation != gridGeneration) {
				return;
			}
			if ( result == false)
			{
				mLoadingAndRetryManager.showRetry();
			}
			else {
				try {
					// Success needs "result" equal to "200"; the items sit in data.data, which is
					// read as text and parsed again as an array, and each item's "thumbnail" and
					// "describe" are stored as "headImg" and "description".
					if (jsonObject.getString("result").equals("200")) {
						mLoadingAndRetryManager.showContent();
						JSONObject pageJson = jsonObject.getJSONObject("data");
						JSONArray dataArray = new JSONArray(pageJson.getString("data"));
						// An empty page leaves pageNo unchanged, so the next footer pull asks for
						// the same page again; a page of 15 items moves pageNo from 0 to 1.
						if (dataArray.length() > 0) {
							pageNo ++;
						}
						for(int i=0; i<dataArray.length(); i++)
						{
							Map<String, Object> map = new HashMap<String, Object>();
							JSONObject jsonObjectTemp = dataArray.getJSONObject(i);
							map.put("id", jsonObjectTemp.getString("id"));
							map.put("headImg", jsonObjectTemp.getString("thumbnail"));
							map.put("name", jsonObjectTemp.get("name"));
							map.put("description",jsonObjectTemp.get("describe"));
							if(listGetContent != null)
							{
								listGetContent.add(map);
							}
						}
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}

						// The empty view appears only when the whole list has no rows, not when a
						// later page comes back empty.
						if(listGetContent != null && listGetContent.size() == 0)
						{
							mLoadingAndRetryManager.showEmpty();
						}						
						
					}else
					{
						mLoadingAndRetryManager.showRetry();
					}

				} catch (JSONException e) {
					mLoadingAndRetryManager.showRetry();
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
	public void onFooterRefresh(PullToRefreshView view) {
		// After a one-second delay a next-page task starts without bumping gridGeneration, so its
		// items append to the current list; the footer is marked complete as soon as the task is
		// started, not when it finishes.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				new MyAsyncTaskGetGrid().execute();
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
		
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The list is null once onDestroy has run, so a delayed refresh that fires after
				// that does nothing.
				if (listGetContent == null) {
					return;
				}
				// The generation is bumped before the list is cleared, so a task still in flight
				// discards its page instead of filling the cleared list.
				gridGeneration++;
				pageNo = 0;
				listGetContent.clear();
				new MyAsyncTaskGetGrid().execute();
				mPullToRefreshView.onHeaderRefreshComplete("更新于:"
						+ new Date().toLocaleString());
			}
		}, 1000);
		
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			this.finish();
			break;
		case R.id.right_button:
			// 弹窗未显示时才加载标签
			if (popupWindow == null || !popupWindow.isShowing()) {
				new MyAsyncTaskGetTag().execute();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 展示PopWindow
	 */
	public void showMenu() {
		//布局
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.popwindow_study, null, false);
		
		//PopWindow
		popupWindow = CommonUtils.showPopwindowList(popupWindow_view, clickOnPopView);
		//popupWindow的显示位置
		popupWindow.showAtLocation(clickOnPopView, Gravity.TOP | Gravity.RIGHT, CommonUtils.dip2px(this, 10), 0);

		// Any touch that reaches the popup's root view closes it; returning false leaves the event
		// unconsumed.
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
		popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (popupWindow != null) {
							popupWindow.dismiss();
							popupWindow = null;
						}
					}
				}
				return false;
			}
		});
		
		
		this.studyTagView = (ListView)popupWindow_view.findViewById(R.id.studyPictureTagListView);	
		StudyTagAdapter adapter = new StudyTagAdapter(this, this.listGetTag);
		studyTagView.setAdapter(adapter);
		//itemOnClick
		this.studyTagView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen tag's id becomes the new type, and the list is restarted the same way
				// as a header refresh.
				type = listGetTag.get(position).get("id");
				gridGeneration++;
				pageNo = 0;
				listGetContent.clear();
				new MyAsyncTaskGetGrid().execute();
        		// popupWindow keeps its reference after this dismiss; onClick checks isShowing, so
        		// a later tap still reloads the tags.
        		if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}

		});
	}
	
	
	/**
	 * 获取标签
	 *
	 */
	protected class MyAsyncTaskGetTag extends AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject = null;
		String resultData;
		
		/**
		 * 解析内置的标签数据
		 */
		@Override
		protected Boolean doInBackground(Void ... params) {
			try {
				// The tag list comes from this constant JSON text, not from the server; each entry
				// carries a "name" and an "id".
				resultData = "{\"result\":\"200\",\"data\":[{\"name\":\"血液\",\"id\":\"1\"},{\"name\":\"尿液\",\"id\":\"2\"},{\"name\":\"骨髓\",\"id\":\"3\"},{\"name\":\"寄生虫(粪及其他)\",\"id\":\"4\"},{\"name\":\"胸液/腹液/心包积液\",\"id\":\"5\"},{\"name\":\"脑脊液\",\"id\":\"6\"},{\"name\":\"肺泡灌洗液\",\"id\":\"7\"},{\"name\":\"关节腔积液\",\"id\":\"8\"},{\"name\":\"腹透液\",\"id\":\"9\"},{\"name\":\"其他\",\"id\":\"10\"}]}";
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
		/**
		 * 将结果显示在程序中
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// A parse failure or a non-"200" result shows no popup and no message.
			if (result == false) {
				// 获取失败
			} else {
				try {
					if (jsonObject.getString("result").equals("200")) {
						// Each successful run builds a new list, replacing the tags from any
						// earlier run before the popup is shown.
						listGetTag = new ArrayList<Map<String, String>>();
						JSONArray dataArray = jsonObject.getJSONArray("data");
						for(int i=0; i<dataArray.length(); i++)
						{
							Map<String, String> map = new HashMap<String, String>();
							JSONObject jsonObjectTemp = dataArray.getJSONObject(i);
							map.put("id", jsonObjectTemp.getString("id"));
							map.put("name", jsonObjectTemp.getString("name"));
							if(listGetTag != null)
							{
								listGetTag.add(map);
							}
						}
						showMenu();
						
					} else {
						// 获取失败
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
