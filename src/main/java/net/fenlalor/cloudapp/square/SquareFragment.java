/*
 * A fragment that shows a paged list of help requests in four display modes (newest, replied, not
 * replied, mine). It shows rows cached in the local database first, then fetches pages from the
 * server with MyAsyncTaskGetContent. Parsed pages are appended to, or replace, the shared list.
 * Each successful load writes the whole list back to the cache. Pull-down reloads page 0, pull-up
 * fetches the next page, and tapping a mode tab reloads in that mode. All of these go through
 * startLoad, so at most one load task is live at a time.
 */
package net.fenlalor.cloudapp.square;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.home.BackHandledFragment;
import net.fenlalor.cloudapp.home.HorizontalListViewAdapter;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.notice.SendHelpActivity;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.InputTextBox;
import net.fenlalor.cloudapp.view.PullToRefreshView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquareFragment extends BackHandledFragment implements View.OnClickListener,
        PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener{
	
	private static String TAG = "SquareFragment";
	private Handler mHandler;
    private PullToRefreshView mPullToRefreshView;

	private LinearLayout returnBack = null;
	private LinearLayout rightButton = null;
	private TextView title = null;
	private TextView newest = null;
	private TextView replied = null;
	private TextView noreplied = null;
	private TextView myhelp = null;

	/**
	 * Holds -1 until initView runs. After that it is 0 to 3, matching the newest, replied,
	 * noreplied and myhelp tabs, and it is sent to the server as the type parameter.
	 */
	private int currentMode = -1;
	private boolean flagChangeMode = false; // whether the display mode changed and the adapter must be rebuilt
	private View rootView = null;
	private int pageSize = 15;
	/**
	 * The next page to request. It resets to 0 on every refresh and advances only after a
	 * non-empty page arrives.
	 */
	private int pageNo = 0;
	
	private InputTextBox inputTextBox = null;
	private RelativeLayout layoutview	= null;
	
	private final static String TAG_PIC = "@@@@";
	
	/**
	 * The same two-element array is passed to every MomentListAdapter built here, so all of them
	 * see one shared array.
	 */
	private String[] circleIdAndCommentId = new String[2];
	
	/**
	 * The rows behind the list view, keyed by string. initDataFromDB replaces this reference,
	 * onPostExecute clears or appends to it, and insertIntoDB caches it.
	 */
	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	String data[] = null;
	
	private ListView listView = null;
	private MomentListAdapter momentadapter = null;

	private HorizontalListViewAdapter horizontalAdapter = null;
	
	DBManager dbManager = null;

    public HttpUtils httpUtils = new HttpUtils();

    /**
     * The most recent load, which startLoad checks before starting another one.
     */
    private MyAsyncTaskGetContent loadTask = null;


    public static SquareFragment newInstance() {
        SquareFragment fragment = new SquareFragment();
        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_square, container, false);

        // Built in onCreateView on the UI thread, so the delayed refresh runnables below run there
        // and may touch views.
        mHandler = new Handler();
		// open the local database
        dbManager = new DBManager(getActivity(), config.DATABASE_VERSION);
		initView();

        // Without a network, only the cached rows loaded in initView are shown.
        if(CheckUtils.checkNetwork(getActivity())){
            startLoad(true);
        }

        return rootView;
    }

    // reload the first page when another screen asked for a refresh
    @Override
    public void onResume() {
        super.onResume();

        // A static flag set elsewhere. It is cleared at once so that later resumes do not reload
        // again, while the reload itself waits 1500 ms.
        if(MainActivity.needRefreshSquare){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pageNo = 0;
                    startLoad(true);
                    mPullToRefreshView.onHeaderRefreshComplete("\u66f4\u65b0\u4e8e:" + new Date().toLocaleString());
                }
            }, 1500);
            MainActivity.needRefreshSquare = false;
        }
    }

    /**
	 * Binds the views of the layout.
	 */
	private void initView() {
		returnBack = (LinearLayout) rootView.findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		
		rightButton = (LinearLayout) rootView.findViewById(R.id.right_button);
		rightButton.getChildAt(0).setBackgroundResource(R.drawable.icon_add_moment);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);
		
		title = (TextView) rootView.findViewById(R.id.title_value);
		title.setText(R.string.squareBlock);
		
		// display mode tabs
		newest = (TextView)rootView.findViewById(R.id.newest);
		replied = (TextView)rootView.findViewById(R.id.replied);
		noreplied = (TextView)rootView.findViewById(R.id.noreplied);
		myhelp = (TextView)rootView.findViewById(R.id.myhelp);
		
		newest.setOnClickListener(this);
		replied.setOnClickListener(this);
		noreplied.setOnClickListener(this);
		myhelp.setOnClickListener(this);
		
		// currentMode is set to 0 before the call, so setDisplayMode only styles the tabs. Its
		// mode-change branch needs listView, which is bound further down.
		currentMode = 0;
		setDisplayMode(currentMode);
		
		layoutview = (RelativeLayout)rootView.findViewById(R.id.layoutview);
		layoutview.setOnClickListener(this);
		
		inputTextBox = new InputTextBox(getActivity(), rootView);
		inputTextBox.getNewCommentBtn().setOnClickListener(this);
		
		// This must come before the adapter is built, because it replaces the list reference
		// handed to the adapter.
		initDataFromDB();
		
		listView = (ListView) rootView.findViewById(R.id.refreshable_momentlist_view);
		momentadapter = new MomentListAdapter(getActivity(), list, inputTextBox, circleIdAndCommentId);
		listView.setAdapter(momentadapter);
		
		mPullToRefreshView = (PullToRefreshView) rootView.findViewById(R.id.square_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
		
		mPullToRefreshView.onFooterRefreshComplete();
	}
	
	/**
	 * Loads a page of help requests from the server.
	 */
	protected class MyAsyncTaskGetContent extends AsyncTask<Void, Void, Boolean>{
		
		/**
		 * When true, the task requests page 0 and its rows replace the list. When false, its rows
		 * are appended.
		 */
		private Boolean needClear = false;
		private JSONObject jsonObject = null;
		public MyAsyncTaskGetContent(Boolean needClear){
			this.needClear = needClear;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try{
				// pageNo is reset again here, so a merged refresh (see startLoad) still starts
				// from the first page.
				if(needClear) {
					pageNo = 0;
				}
				
				String resultData = "";
				if(httpUtils!=null){
					// For example, in mode 0 with nothing loaded yet, the query is
					// pageSize=15&pageNo=0&type=0.
					resultData = HttpUtils.executeHttpGet("http://www.cloudcare.example/rest/help/plaza/list", "pageSize="+pageSize+"&pageNo="+pageNo+"&type="+currentMode);
				}else{
					resultData = HttpUtils.executeHttpGet("http://www.cloudcare.example/rest/help/plaza/list", "pageSize="+pageSize+"&pageNo="+pageNo+"&type="+currentMode);
				}
				
				// Any failure to fetch or parse returns false, and onPostExecute then leaves the
				// list and pageNo unchanged.
				jsonObject = new JSONObject(resultData);
			}catch(Exception e){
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
			String resultData = "";
			if(result){
				try{
					resultData = jsonObject.getString("result");
					// A result code other than "200" also leaves the list, pageNo and the cache as
					// they were.
					if(!resultData.equals("200")){
						return;
					}
				}catch(JSONException e){
					e.printStackTrace();
					return;
				}
				JSONObject subOjb = null;
				try {
					subOjb = jsonObject.getJSONObject("data");
					// the page's "data" field holds the list as a JSON string
					JSONArray jsonsArray = new JSONArray(subOjb.getString("data"));
					List<Map<String, String>> pageItems = new ArrayList<Map<String, String>>();
					for(int i = 0; i < jsonsArray.length(); i++){
						
						final Map<String, String> map = new HashMap<String, String>();
						
						// Each getString below throws JSONException if its field is missing. That
						// abandons the whole page before the list is touched.
						JSONObject jsonObjectTemp = jsonsArray.getJSONObject(i);
						Log.i("cjl", "jsonObjectTemp-----"+jsonObjectTemp);
						map.put("circleId", jsonObjectTemp.getString("id"));
						map.put("userId", jsonObjectTemp.getString("sendUser"));
						Log.i("wintoki", jsonObjectTemp.getString("sendUser"));
						map.put("name", jsonObjectTemp.getString("sendUserName"));
						map.put("delHtmlTagContent", jsonObjectTemp.getString("words"));
						map.put("convertTime", jsonObjectTemp.getString("sendTime"));
						map.put("convertContent", jsonObjectTemp.getString("title"));

						map.put("headImgSrc", jsonObjectTemp.getString("sendFaceUrl"));

						String thumbnails = jsonObjectTemp.getString("imageThumbnails");
						String imageUrls = jsonObjectTemp.getString("imageUrls");
						map.put("imgSrc", thumbnails);
						map.put("imageUrls", imageUrls);


						map.put("isZan", jsonObjectTemp.getString("praise"));
						map.put("isFavorite", jsonObjectTemp.getString("collection"));
						map.put("zanCount", jsonObjectTemp.getString("praiseNum"));
						map.put("zanUsername", jsonObjectTemp.getString("praiseUsers"));
						map.put("comments", jsonObjectTemp.getString("commonList"));
						map.put("reply", jsonObjectTemp.getString("replyList"));
						// Every row gets this same fixed label, whatever the server sends.
						map.put("typeName", "\u6c42\u52a9");
						map.put("commentUserId", jsonObjectTemp.getString("sendUser"));
						map.put("anonymous", jsonObjectTemp.getString("anonymous"));
						
						pageItems.add(map);
					}
					if(list!=null){
						// The clear happens only after the whole page has parsed, so a failed
						// refresh keeps the old rows on screen.
						if(needClear){
							list.clear();
						}
						list.addAll(pageItems);
					}
					// An empty page leaves pageNo unchanged, so the next pull-up asks for the same
					// page again.
					if(jsonsArray.length()>0){
						pageNo++;
					}
					
					// a mode change needs a new adapter
					if(flagChangeMode) {
						if(getActivity()!=null){
							momentadapter = new MomentListAdapter(getActivity(), list, inputTextBox, circleIdAndCommentId);
							listView.setAdapter(momentadapter);
							flagChangeMode = false;
						}
					} else {
						momentadapter.notifyDataSetChanged();
					}
					
					// cache the current list in the DB
					insertIntoDB();
					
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
	
	private void startLoad(boolean needClear){
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the old task's page
		// is dropped. Its clear request carries over: if a refresh is running and a pull-up calls
		// startLoad(false), the new task still clears and starts from page 0.
		if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED){
			needClear = needClear || loadTask.needClear;
			loadTask.cancel(true);
		}
		loadTask = new MyAsyncTaskGetContent(needClear);
		loadTask.execute();
	}

	// pulling up loads the next page from the network
	public void onFooterRefresh(PullToRefreshView view) {
		// The load starts after 1500 ms. The footer is marked complete as soon as the task is
		// started, not when its result arrives.
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	startLoad(false);


                mPullToRefreshView.onFooterRefreshComplete();
            }
        }, 1500);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	pageNo = 0;
            	// reload the first page
            	startLoad(true);

                // The header label is a fixed prefix followed by the current local time.
                mPullToRefreshView.onHeaderRefreshComplete(
                		"\u66f4\u65b0\u4e8e:" + new Date().toLocaleString());
            }
        }, 1500);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_button:
            // The profile is read from the "userInfo" preferences. A user without a hospital name
            // gets a dialog instead of the posting screen.
            SharedPreferences sp = getActivity().getSharedPreferences("userInfo",
                    Activity.MODE_PRIVATE);
            UserModel user = new UserModel(sp);
            // posting needs a hospital in the user's profile
            if(TextUtils.isEmpty(user.getHospitalName())){
                CommonUtils.showPrivateInfoDialog(getActivity());
                return;
            }

			Intent intent = new Intent(getActivity(), SendHelpActivity.class);
	    	startActivity(intent);
	    	
			break;
		case R.id.returnBack:
			// This finishes the whole host activity, not just this fragment.
			getActivity().finish();
			break;
		case R.id.layoutview:
			inputTextBox.hideInputTextBox();
			break;
		case R.id.newest:
			setDisplayMode(0);
			break;
		case R.id.replied:
			setDisplayMode(1);
			break;
		case R.id.noreplied:
			setDisplayMode(2);
			break;
		case R.id.myhelp:
			setDisplayMode(3);
			break;
		}
	}

	
	
	/**
	 * Reads the cached list from the database.
	 */
	private void initDataFromDB(){
		final Map<String, String> params = new HashMap<String, String>();
		// Empty params are passed to query2, and the list field is replaced with the list it
		// returns, so any existing adapter must be rebuilt to show it.
		list = dbManager.query2("table_square", params);
	}
	
	/**
	 * Replaces the cached list in the database.
	 */
	private void insertIntoDB(){
		final Map<String, String> params = new HashMap<String, String>();
		// The cached rows are deleted with empty params before the current list is inserted, so
		// the table mirrors the list.
		dbManager.delete("table_square", params);
		dbManager.insert2("table_square", list);
	}
	
	/**
	 * Highlights the tab for mode (0 to 3) and resets the other three. A value outside 0 to 3
	 * changes no styling. Only a real mode change triggers a reload.
	 */
	private void setDisplayMode(int mode){
		if(mode == 0){
			newest.setBackgroundResource(R.drawable.left_border_selected);
			newest.setTextColor(getResources().getColor(R.color.white));
			replied.setBackgroundResource(R.drawable.border_normal);
			replied.setTextColor(getResources().getColor(R.color.blue));
			noreplied.setBackgroundResource(R.drawable.border_normal);
			noreplied.setTextColor(getResources().getColor(R.color.blue));
			myhelp.setBackgroundResource(R.drawable.right_border_normal);
			myhelp.setTextColor(getResources().getColor(R.color.blue));
		}else if(mode == 1){
			newest.setBackgroundResource(R.drawable.left_border_normal);
			newest.setTextColor(getResources().getColor(R.color.blue));
			replied.setBackgroundResource(R.drawable.border_selected);
			replied.setTextColor(getResources().getColor(R.color.white));
			noreplied.setBackgroundResource(R.drawable.border_normal);
			noreplied.setTextColor(getResources().getColor(R.color.blue));
			myhelp.setBackgroundResource(R.drawable.right_border_normal);
			myhelp.setTextColor(getResources().getColor(R.color.blue));
		}else if(mode == 2){
			newest.setBackgroundResource(R.drawable.left_border_normal);
			newest.setTextColor(getResources().getColor(R.color.blue));
			replied.setBackgroundResource(R.drawable.border_normal);
			replied.setTextColor(getResources().getColor(R.color.blue));
			noreplied.setBackgroundResource(R.drawable.border_selected);
			noreplied.setTextColor(getResources().getColor(R.color.white));
			myhelp.setBackgroundResource(R.drawable.right_border_normal);
			myhelp.setTextColor(getResources().getColor(R.color.blue));
		}else if(mode == 3){
			newest.setBackgroundResource(R.drawable.left_border_normal);
			newest.setTextColor(getResources().getColor(R.color.blue));
			replied.setBackgroundResource(R.drawable.border_normal);
			replied.setTextColor(getResources().getColor(R.color.blue));
			noreplied.setBackgroundResource(R.drawable.border_normal);
			noreplied.setTextColor(getResources().getColor(R.color.blue));
			myhelp.setBackgroundResource(R.drawable.right_border_selected);
			myhelp.setTextColor(getResources().getColor(R.color.white));
		}
		
		// For example, tapping "replied" while in mode 0 sets currentMode to 1 and shows the
		// cached rows. It then calls startLoad(true), which requests page 0 with type=1. Tapping
		// the tab that is already active only restyles it.
		if(currentMode != mode){
			flagChangeMode = true;
			currentMode = mode;
			// show the cached data first, then reload from the server
			initDataFromDB();
			// A new adapter is needed because initDataFromDB just replaced the list reference.
			momentadapter = new MomentListAdapter(getActivity(), list, inputTextBox, circleIdAndCommentId);
			listView.setAdapter(momentadapter);
			startLoad(true);
		}
	}

	/**
	 * Closes the comment box on back if it is open.
	 */
	@Override
	protected boolean onBackPressed() {
		// Returning true consumes the back press so that it only closes the comment box. Returning
		// false lets the host handle it.
		if (inputTextBox.getNewCommentBtn().isShown()) {
			inputTextBox.hideInputTextBox();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
