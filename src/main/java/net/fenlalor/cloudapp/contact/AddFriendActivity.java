/*
 * Shows four swipeable user lists, one per type code 0 to 3. Tapping a row opens that user's
 * DynamicActivity, and so does scanning a code. Tab labels and ViewPager pages stay in step
 * through setIndicator, which both a label tap and a page swipe reach. It records the shown tab in
 * choice and, on a tab's first visit, clears that tab's list and starts
 * MyAsyncTaskChangeRecommend. The task parses the server's JSON into row maps and appends them
 * through myNotifyDataChange, which notifies the matching adapter. A header pull reloads the
 * pulled tab, and onDestroy nulls the lists so late callbacks do nothing.
 */
package net.fenlalor.cloudapp.contact;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.ConatctListAdapter;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.PullToRefreshView;
import net.fenlalor.cloudapp.zxing.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends BaseActivity implements
		View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {
	/**
	 * There is one pull-to-refresh container per tab, and initViewPaper also stores them in
	 * refreshIndicator in tab order so the refresh callbacks can pick one by choice.
	 */
	private PullToRefreshView mPullToRefreshViewProfessor;
	private PullToRefreshView mPullToRefreshViewFriend;
	private PullToRefreshView mPullToRefreshViewFocus;
	private PullToRefreshView mPullToRefreshViewFan;
	
	private LinearLayout returnBack = null;
	private LinearLayout rightButton = null;
	private TextView title = null;
	private EditText searchText;
	private ViewPager viewPager;  
	/**
	 * Tab labels in tab order 0 to 3. setIndicator highlights the one matching the shown page and
	 * resets the rest.
	 */
	private List<TextView>typeList;
	
	String[] data = null;
	
	/**
	 * Each tab pairs an adapter with the list it was built on. The lists are cleared and appended
	 * to in place and never reassigned before onDestroy, and the adapter is notified after each
	 * change.
	 */
	private ConatctListAdapter professorAdapter = null;
	private List<Map<String, Object>> dataListProfessor = new ArrayList<Map<String, Object>>();
	
	private ConatctListAdapter friendAdapter = null;
	private List<Map<String, Object>> dataListFriend = new ArrayList<Map<String, Object>>();
	
	private ConatctListAdapter focusAdapter = null;
	private List<Map<String, Object>> dataListFocus = new ArrayList<Map<String, Object>>();

	private ConatctListAdapter fanAdapter = null;
	private List<Map<String, Object>> dataListFan = new ArrayList<Map<String, Object>>();
	
	private List<View> viewPaperList = new ArrayList<View>();
	
	//0-专家推荐, 1-好友推荐, 2-关注, 3-粉丝
	private int[] indicatorIdList=new int[]{0,1,2,3};
	/**
	 * Per tab, records whether its first load has been tried. setIndicator sets it whether or not
	 * a task was started, and a successful task sets it again, so after that only a header pull
	 * reloads the tab.
	 */
	private Boolean[] isRequested = new Boolean[]{false,false,false,false};

	/**
	 * Indexed by tab, in the same order as viewPaperList and typeList.
	 */
	private List<PullToRefreshView> refreshIndicator = new ArrayList<PullToRefreshView>();
	/**
	 * Type code of the tab last selected, which clearData, onFooterRefresh and onHeaderRefresh act
	 * on. Because indicatorIdList is 0, 1, 2, 3, it equals the tab index.
	 */
	private int choice = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfriend);
		initView();
	}
	
	@Override
	public void onResume() {
		// Focus gain on the search box is what opens the search screen. Dropping focus on return
		// lets the next tap gain focus again and fire that listener.
		searchText.clearFocus();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the lists marks the activity as gone. myNotifyDataChange and the delayed refresh
		// Runnable test dataListProfessor for null and then return, so a task finishing after this
		// leaves the adapters untouched.
		if (dataListProfessor != null) {
			dataListProfessor.clear();
			dataListProfessor = null;
		}
		if (dataListFriend != null) {
			dataListFriend.clear();
			dataListFriend = null;
		}
		if (dataListFocus != null) {
			dataListFocus.clear();
			dataListFocus = null;
		}
		if (dataListFan != null) {
			dataListFan.clear();
			dataListFan = null;
		}
	}
	public void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		
		rightButton = (LinearLayout)findViewById(R.id.right_button);
		rightButton.setOnClickListener(this);
		rightButton.setVisibility(View.VISIBLE);
		// The right button's first child shows the scan icon, and the button is widened to 45 dp,
		// which is 90 px at density 2.0.
		rightButton.getChildAt(0).setBackgroundResource(R.drawable.scan);
		ViewGroup.LayoutParams params = rightButton.getLayoutParams();
		params.width = convertDpToPixel(45);
		rightButton.setLayoutParams(params);
		
		title = (TextView)findViewById(R.id.title_value);
		title.setText("添加好友");
		
		searchText = (EditText)findViewById(R.id.search_value);
		
		// Opening happens on focus gain, not on click.
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					Intent intent = new Intent();
					intent.setClass(AddFriendActivity.this, AddFriendSearchActivity.class);
					startActivity(intent);
				}
			}
		});
		
		//type list
		typeList = new ArrayList<TextView>();
		// Label order here must match the page order in initViewPaper, since setIndicator and
		// onClick use one index for both.
		TextView professor = (TextView) findViewById(R.id.professor_page);
		professor.setOnClickListener(this);
		typeList.add(professor);
		TextView friends = (TextView) findViewById(R.id.friends_page);
		friends.setOnClickListener(this);
		typeList.add(friends);
		TextView focus = (TextView) findViewById(R.id.focus_page);
		focus.setOnClickListener(this);
		typeList.add(focus);
		TextView fan = (TextView) findViewById(R.id.fan_page);
		fan.setOnClickListener(this); 
		typeList.add(fan);
		// Pages and adapters must exist before setIndicator(0), because its first load calls
		// clearData, which notifies professorAdapter.
		initViewPaper();
		
		setIndicator(0);
	}
	 
	
	/**
	 * Sets choice from the tab index, turns that label blue at 17 sp and the others black at 14
	 * sp. A label tap can reach this twice, once directly and once through onPageSelected after
	 * setCurrentItem. Because isRequested is set at the end, only the first call can start a load.
	 */
	private void setIndicator(int index){
		choice = indicatorIdList[index];
		for (int i = 0; i < typeList.size(); i++) {
            if (i == index) {
            	// load the page only once, when it is first shown
            	if (!isRequested[index]) {
            		if (CheckUtils.checkNetwork(this)) {
            			clearData();
            			new MyAsyncTaskChangeRecommend(choice).execute();
					}
				}
            	typeList.get(i).setTextColor(getResources().getColor(R.color.blue));
            	typeList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            } else {
            	typeList.get(i).setTextColor(getResources().getColor(R.color.black));
           		typeList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }
		// This is set even when checkNetwork failed and no task started. The tab then stays as it
		// is until a header pull.
		isRequested[index] = true;
		
	}
	
	/**
	 * Empties only the list named by choice, then passes an empty list to myNotifyDataChange
	 * purely to get that adapter notified. A choice outside 0 to 3 clears nothing.
	 */
	private void clearData(){
		if (choice == 0) {
			dataListProfessor.clear();
		} else if (choice == 1) {
			dataListFriend.clear();
		} else if (choice == 2) {
			dataListFocus.clear();
		} else if (choice == 3) {
			dataListFan.clear();
		}
		myNotifyDataChange(choice, new ArrayList<Map<String, Object>>());
	}
	
	/**
	 * Builds four pages from one layout that differ only in their list and adapter, and only the
	 * fan adapter is created with true. The order in which pages are added here defines the tab
	 * index used everywhere else.
	 */
	private void initViewPaper(){
		LayoutInflater inflaterPaper = getLayoutInflater();  
		
		View viewProfessor = inflaterPaper.inflate(R.layout.contact_viewpaper_listview, null);
		mPullToRefreshViewProfessor = (PullToRefreshView)viewProfessor.findViewById(R.id.refreshable_contactlist_view);
		mPullToRefreshViewProfessor.setOnHeaderRefreshListener(this);
		mPullToRefreshViewProfessor.setOnFooterRefreshListener(this);
		mPullToRefreshViewProfessor.setLastUpdated(DateUtil.formatDateYMDHMS(new Date()));
		ListView listViewProfessor = (ListView) viewProfessor.findViewById(R.id.addFriendList);
		professorAdapter = new ConatctListAdapter(this, dataListProfessor, false, 1);
		listViewProfessor.setAdapter(professorAdapter);
		viewPaperList.add(viewProfessor);
		// A row's position indexes straight into its tab's list, and that map's id and name go to
		// DynamicActivity as userId and userName. The other three tabs do the same with their own
		// lists.
		listViewProfessor.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Intent intent =new  Intent();
				intent.putExtra("userId", (String) dataListProfessor.get(position).get("id"));
				intent.putExtra("userName", (String) dataListProfessor.get(position).get("name"));
				intent.setClass(AddFriendActivity.this, DynamicActivity.class);
				startActivity(intent);
			}
		});
		
		
		View viewProFriend = inflaterPaper.inflate(R.layout.contact_viewpaper_listview, null);
		mPullToRefreshViewFriend = (PullToRefreshView)viewProFriend.findViewById(R.id.refreshable_contactlist_view);
		mPullToRefreshViewFriend.setOnHeaderRefreshListener(this);
		mPullToRefreshViewFriend.setOnFooterRefreshListener(this);
		mPullToRefreshViewFriend.setLastUpdated(DateUtil.formatDateYMDHMS(new Date()));
		ListView listViewFriend = (ListView) viewProFriend.findViewById(R.id.addFriendList);
		friendAdapter = new ConatctListAdapter(this, dataListFriend, false, 1);
		listViewFriend.setAdapter(friendAdapter);
		viewPaperList.add(viewProFriend); 
		listViewFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Intent intent =new  Intent();
				intent.putExtra("userId", (String) dataListFriend.get(position).get("id"));
				intent.putExtra("userName", (String) dataListFriend.get(position).get("name"));
				intent.setClass(AddFriendActivity.this, DynamicActivity.class);
				startActivity(intent);
			}
		});
		
		View viewProFocus = inflaterPaper.inflate(R.layout.contact_viewpaper_listview, null);
		mPullToRefreshViewFocus = (PullToRefreshView)viewProFocus.findViewById(R.id.refreshable_contactlist_view);
		mPullToRefreshViewFocus.setOnHeaderRefreshListener(this);
		mPullToRefreshViewFocus.setOnFooterRefreshListener(this);
		mPullToRefreshViewFocus.setLastUpdated(DateUtil.formatDateYMDHMS(new Date()));
		ListView listViewFocus = (ListView) viewProFocus.findViewById(R.id.addFriendList);
		focusAdapter = new ConatctListAdapter(this, dataListFocus, false, 1);
		listViewFocus.setAdapter(focusAdapter);
		viewPaperList.add(viewProFocus);
		listViewFocus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Intent intent =new  Intent();
				intent.putExtra("userId", (String) dataListFocus.get(position).get("id"));
				intent.putExtra("userName", (String) dataListFocus.get(position).get("name"));
				intent.setClass(AddFriendActivity.this, DynamicActivity.class);
				startActivity(intent);
			}
		});
		
		View viewProFan = inflaterPaper.inflate(R.layout.contact_viewpaper_listview, null);
		mPullToRefreshViewFan = (PullToRefreshView)viewProFan.findViewById(R.id.refreshable_contactlist_view);
		mPullToRefreshViewFan.setOnHeaderRefreshListener(this);
		mPullToRefreshViewFan.setOnFooterRefreshListener(this);
		mPullToRefreshViewFan.setLastUpdated(DateUtil.formatDateYMDHMS(new Date()));
		ListView listViewFan = (ListView) viewProFan.findViewById(R.id.addFriendList);
		fanAdapter = new ConatctListAdapter(this, dataListFan, true, 1);
		listViewFan.setAdapter(fanAdapter);
		viewPaperList.add(viewProFan);
		listViewFan.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Intent intent =new  Intent();
				intent.putExtra("userId", (String) dataListFan.get(position).get("id"));
				intent.putExtra("userName", (String) dataListFan.get(position).get("name"));
				intent.setClass(AddFriendActivity.this, DynamicActivity.class);
				startActivity(intent);
			}
		});
		
		// Must follow the page order above, since refreshIndicator.get(choice) picks the container
		// by tab index.
		refreshIndicator.add(mPullToRefreshViewProfessor);
		refreshIndicator.add(mPullToRefreshViewFriend);
		refreshIndicator.add(mPullToRefreshViewFocus);
		refreshIndicator.add(mPullToRefreshViewFan);
		
		viewPager =(ViewPager) findViewById(R.id.contact_viewpager);     
		// The MyViewPagerAdapter constructor registers itself on viewPager, so viewPager has to be
		// assigned first.
		viewPager.setAdapter(new MyViewPagerAdapter(viewPaperList));
		viewPager.setCurrentItem(0);
		
	}
	
	/**
	 * Appends dataList to the list for the given type code and notifies its adapter. With an empty
	 * list this only refreshes the view. The null check on dataListProfessor stands for all four
	 * lists, which onDestroy nulls together.
	 */
	private void myNotifyDataChange(int choice, List<Map<String, Object>> dataList) {
		if (dataListProfessor == null) {
			return;
		}
		if (choice == 0) {
			dataListProfessor.addAll(dataList);
			professorAdapter.notifyDataSetChanged();
		} else if (choice == 1) {
			dataListFriend.addAll(dataList);
			friendAdapter.notifyDataSetChanged();
		} else if (choice == 2) {
			dataListFocus.addAll(dataList);
			focusAdapter.notifyDataSetChanged();
		} else if (choice == 3) {
			dataListFan.addAll(dataList);
			fanAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Ends the footer animation on the current tab at once, and no further rows are fetched.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		refreshIndicator.get(choice).onFooterRefreshComplete();
	}
	@Override
	public void onHeaderRefresh(final PullToRefreshView view) {
		// Without network the pulled header is closed straight away and nothing reloads.
		if (!CheckUtils.checkNetwork(this)) {
			refreshIndicator.get(choice).onHeaderRefreshComplete();
		} else {
			// After 1500 ms the pulled list is cleared and reloaded. The tab is taken when the
			// pull started, not when the Runnable runs.
			final int pulled = choice;
			refreshIndicator.get(pulled).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dataListProfessor == null) {
						return;
					}
					// choice is switched to the pulled tab only so clearData reads it, then
					// restored, so a tab switched to during the delay stays selected. For example,
					// pull tab 1 and swipe to tab 3: clearData empties tab 1, and choice is 3
					// again.
					int current = choice;
					choice = pulled;
					clearData();
					choice = current;
					// The header closes as soon as the task starts, not when its rows arrive.
					new MyAsyncTaskChangeRecommend(pulled).execute();
				    refreshIndicator.get(pulled).onHeaderRefreshComplete(DateUtil.formatDateYMDHMS(new Date()));
				}
			}, 1500);
		}
	}
	/**
	 * Truncates dp times display density: 45 dp at density 2.75 gives 123.75, so 123 px.
	 */
	private int convertDpToPixel(int dp){
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    int px = (int)(dp * (metrics.density));
	    return px;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.professor_page:
			setIndicator(0);
			viewPager.setCurrentItem(0);
			break;
		case R.id.friends_page:
			setIndicator(1);
			viewPager.setCurrentItem(1);
			break;
		case R.id.focus_page:
			setIndicator(2);
			viewPager.setCurrentItem(2);
			break;
		case R.id.fan_page:
			setIndicator(3);
			viewPager.setCurrentItem(3);
			break;
		case R.id.returnBack:
			finish();
			break;
		case R.id.right_button:
			Intent openCameraIntent = new Intent(this,
					CaptureActivity.class);
			startActivityForResult(openCameraIntent, 0);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked, so any RESULT_OK result is read as a scan carrying a string
		// extra named result.
		if (resultCode == RESULT_OK) {
			String scanResult = data.getExtras().getString("result");
			System.out.println("scanResult:" + scanResult);
			// Text containing userId: anywhere is accepted and every occurrence of that marker is
			// removed, so userId:42 gives user id 42. Anything else, including an empty result,
			// shows a short failure toast, since duration 0 is Toast.LENGTH_SHORT.
			if (!TextUtils.isEmpty(scanResult)
					&& scanResult.indexOf("userId:") >= 0) {
				Intent intent = new Intent();
				intent.putExtra("userId", scanResult.replace("userId:", ""));
				intent.setClass(this, DynamicActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, "扫描失败!", 0).show();
			}
		}
	}
	
	/**
	 * Loads one tab's list. mRecommend, fixed at creation, picks the endpoint, the type parameter,
	 * the response shape and which list receives the rows.
	 */
	protected class MyAsyncTaskChangeRecommend extends
			AsyncTask<Void, Void, Boolean> {
		/**
		 * The type code, also sent as the type query parameter.
		 */
		int mRecommend = 0;
		/**
		 * Written by doInBackground and read by onPostExecute, and non-null there only when
		 * doInBackground returned true.
		 */
		private JSONObject jsonObject = null;

		public MyAsyncTaskChangeRecommend(int recommend) {
			super();
			mRecommend = recommend;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Code 0 uses the experts path, while 1, 2 and 3 share the recommend path and differ
			// only in the type parameter; code 2, for example, requests recommend with type=2. Any
			// other code leaves the base path unchanged.
			String url = "http://www.medapp.example/rest/friend/";
			switch (mRecommend) {
			case 0:
				url += "experts";
				break;
			case 1:
				url += "recommend";
				break;
			case 2:
				url += "recommend";
				break;
			case 3:
				url += "recommend";
				break;
			}
			try {
				String resultData = HttpUtils.executeHttpGet(url, "type="
						+ mRecommend);
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// Only a result field equal to the string 200 counts as success; otherwise
					// nothing is stored or shown.
					if (jsonObject.getString("result").equals("200")) {
						List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
						JSONArray array;
						// For code 0 the rows sit under data.nofocus, and for the other codes data
						// itself is the array. getString returns the array's JSON text, which is
						// parsed again here.
						if (mRecommend == 0) {
							array = new JSONArray(jsonObject.getJSONObject(
									"data").getString("nofocus"));
						} else {
							array = new JSONArray(jsonObject
									.getString("data"));						
						}
						// Each row needs id, name, areaName and faceUrl, and areaName is stored as
						// hospitalName and faceUrl as headImg. A missing key throws JSONException
						// before myNotifyDataChange, so none of the rows are added.
						for (int i = 0; i < array.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							JSONObject jsonObjectTemp = array.getJSONObject(i);
							map.put("id", jsonObjectTemp.getString("id"));
							map.put("name", jsonObjectTemp.getString("name"));
							map.put("hospitalName",
									jsonObjectTemp.getString("areaName"));
							map.put("headImg",
									jsonObjectTemp.getString("faceUrl"));
							list.add(map);
						}
						myNotifyDataChange(mRecommend, list);
						
						// Since indicatorIdList is 0 to 3, this marks tab mRecommend as loaded.
						for (int i = 0; i < indicatorIdList.length; i++) {
							if (mRecommend == indicatorIdList[i]) {
								isRequested[i] = true;
								break;
							}
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
	
	/**
	 * The pages are the fixed views in mListViews, each view serving as its own key. A page
	 * selected by swiping goes through setIndicator just like a label tap.
	 */
	private class MyViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		private List<View> mListViews;  
		
		public MyViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
            viewPager.setOnPageChangeListener(this);
        }
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mListViews.get(position), 0);  
	        return mListViews.get(position);  
		}
		
		@Override
		public int getCount() {
			return mListViews.size();
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return arg0==arg1; 
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		
		@Override
		public void onPageSelected(int arg0) {
			setIndicator(arg0);
		}
		
	}
}
