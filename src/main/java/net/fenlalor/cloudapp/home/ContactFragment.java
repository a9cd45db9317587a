/*
 * Shows a contacts screen with four paged lists (experts, friends, followed, fans). Each list is
 * filled by paged HTTP requests and cached in a local database table. A tab click or a swipe goes
 * through setIndicator. It maps the pager position to a type code via indicatorIdList, stores that
 * code in choice, and loads the list once: from the server when online, from the database
 * otherwise. Search edits and pull gestures start MyAsyncTaskChangeRecommend for the current
 * choice, whose onPostExecute appends rows, advances pageNos and rewrites that type's cached rows.
 * All these paths share choice, pageNos and the four data lists, so a request that should start
 * over from page 0 is preceded by clearData.
 */
package net.fenlalor.cloudapp.home;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.contact.AddFriendActivity;
import net.fenlalor.cloudapp.contact.AddGroupActivity;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.notice.SingleChatActivity;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.PullToRefreshView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *通讯录主页面
 */
@SuppressLint("WrongViewCast")

public class ContactFragment extends Fragment implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{
	
	/**
	 *标题栏相关控件 
	 */
	private Button returnBack = null;      //返回上一页
	private Button titleRightButton = null;  //添加新朋友
	private TextView titleName = null;     //标题文字
	
	/**
	 *页面跳转
	 */
	private Intent intent = null; 
	
	/**
	 *页面包裹体 
	 */
	private View rootView = null;
	
	private PopupWindow popupWindow = null;
	
	/**
	 * 搜索框
	 */
	private EditText searchText = null;
	/**
	 * Only tasks started by the search box are kept here, so each keystroke cancels the previous
	 * search; tasks started by tab switches and pulls are not tracked.
	 */
	private MyAsyncTaskChangeRecommend searchTask = null;  // the latest search request
	
	/**
	 *交互标志 
	 */
	private int choice = 3;  //当前列表的类型
	/**
	 * Page counters, one per type code in pageNos. Each is reset to 0 by clearData for the current
	 * choice and only grows when a response of that type holds at least one row. For example,
	 * after two full pages it is 2, so the next footer refresh of that tab asks for page 2.
	 */
	private int[] pageNos = new int[4];
	/**
	 * Rows asked for per request; sent as pageSize alongside pageNos to page through each list.
	 */
	private int pageSize = 50;
    
	/**
	 * 接收向后台请求到的数据 
	 */
	private ConatctListAdapter professorAdapter = null;  //专家列表
	/**
	 * Holds type 3 rows; row clicks read id and name from it by position, and insertIntoDB writes
	 * it whole to the cache.
	 */
	private List<Map<String,Object>> dataListProfessor = new ArrayList<Map<String,Object>>();
	
	private ConatctListAdapter friendAdapter = null;  //好友列表
	/**
	 * Holds type 0 rows, read the same way by its click listener and insertIntoDB.
	 */
	private List<Map<String,Object>> dataListFriend = new ArrayList<Map<String,Object>>();
	
	private ConatctListAdapter focusAdapter = null;  //关注列表
	/**
	 * Holds type 1 rows.
	 */
	private List<Map<String,Object>> dataListFocus = new ArrayList<Map<String,Object>>();
	
	private ConatctListAdapter fanAdapter = null;  //粉丝列表
	/**
	 * Holds type 2 rows.
	 */
	private List<Map<String,Object>> dataListFan = new ArrayList<Map<String,Object>>();
	/**
	 * Created in onCreateView; backs the table_friends cache used by initDataFromDB and
	 * insertIntoDB.
	 */
	DBManager dbManager = null;
	
	/**
	 * The four page views in pager order (experts, friends, followed, fans); index i here matches
	 * index i in typeList, indicatorIdList and isRequested.
	 */
	private List<View> viewPaperList = new ArrayList<View>();
	private ViewPager viewPager;  //滑动视图的指示板，包含了四个listview
	private List<TextView> typeList ;  //存放菜单
	private PullToRefreshView mPullToRefreshViewProfessor;
	private PullToRefreshView mPullToRefreshViewFriend;
	private PullToRefreshView mPullToRefreshViewFocus;
	private PullToRefreshView mPullToRefreshViewFan;
	/**
	 * Maps a pager or tab position to the type code sent to the server and used by choice.
	 */
	private int[] indicatorIdList = new int[4];
	/**
	 * One flag per pager position; a true flag stops setIndicator from loading that tab again.
	 */
	private Boolean[] isRequested = {false,false,false,false};
	/**
	 * Indexed by type code, not pager position: 0 friends, 1 followed, 2 fans, 3 experts.
	 */
	private List<PullToRefreshView> refreshIndicator = new ArrayList<PullToRefreshView>();  //正在刷新停止的指示板
	/**
	 * Static, so cache rewrites from every instance of this fragment share one lock.
	 */
	private static Object object = new Object();

	/**
	 * Title:ContactFragment
	 * Description:默认构造函数
	 */
	public ContactFragment(){
		// Position 0 gives 3, position 1 gives 0 (the array default), 2 gives 1 and 3 gives 2;
		// swiping to the second page therefore sends type=0.
		indicatorIdList[0] = 3;    //0，1，2，3四个菜单写死
		indicatorIdList[2] = 1;
		indicatorIdList[3] = 2;
		 
	}
	
	
	/**
	 * Title:ContactFragment
	 * Description:创建页面视图
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		rootView = inflater.inflate(R.layout.fragement_contact, container,false);
		// Built here because it needs the host activity as its context.
		dbManager = new DBManager(getActivity(),config.DATABASE_VERSION);
		
		// initView reads rootView, so the inflate has to come first; it also starts the first load
		// of the experts tab.
		initView(); //初始化所要显示的空间
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// Lists are cleared and set to null; the null checks in myNotifyDataChange and
		// onPostExecute let tasks that finish after this skip their updates.
		super.onDestroy();
		if (dataListProfessor!=null) {
			dataListProfessor.clear();
			dataListProfessor = null;
		}
		if (dataListFriend!=null) {
			dataListFriend.clear();
			dataListFriend = null;
		}
		if (dataListFocus!=null) {
			dataListFocus.clear();
			dataListFocus = null;
		}
		if (dataListFan!=null) {
			dataListFan.clear();
			dataListFan = null;
		}
		if (viewPaperList!=null) {
			viewPaperList.clear();
			viewPaperList = null;
		}
		if (typeList!=null) {
			typeList.clear();
			typeList = null;
		}
	}
	
	
	/**
	 * Title:initView
	 * Description:显示出所有相关的控件（根据所需相关的id）
	 */
	public void initView(){
		//标题栏相关的控件
		returnBack = (Button) rootView.findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);   //设置按钮是否显示,VISIBLE表示可见的
		
		titleName = (TextView) rootView.findViewById(R.id.title_value);  //标题栏中的标题
		titleName.setText("通讯录");	
		
		titleRightButton = (Button) rootView.findViewById(R.id.right_button);
		titleRightButton.setBackgroundColor(0);                 //背景设为透明
		titleRightButton.setText("添加");
		titleRightButton.setTextColor(Color.WHITE);
		titleRightButton.setVisibility(View.VISIBLE);             //设置按钮是否显示
		titleRightButton.setOnClickListener(this);	
		
		//搜索框
		searchText = (EditText)rootView.findViewById(R.id.search_value);
		searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a stale
				// search result is not appended.
				if (searchTask != null) {
					searchTask.cancel(true);
				}
				// Resets the current list and its page to 0, so results for the new text replace
				// the old ones. The search text is read inside doInBackground, so later pulls on
				// any tab also filter by it.
				clearData();
				searchTask = new MyAsyncTaskChangeRecommend(choice);
				searchTask.execute();
			}
		});
		//菜单
		typeList = new ArrayList<TextView>();   
		// Tabs are added in pager order so their index in typeList equals the position used by
		// setIndicator and onClick.
		TextView professor_page = (TextView) rootView.findViewById(R.id.professor_page);
		professor_page.setOnClickListener(this);
		typeList.add(professor_page);
		TextView friends_page = (TextView)rootView.findViewById(R.id.friends_page);
		friends_page.setOnClickListener(this);
		typeList.add(friends_page);
		TextView focus_page = (TextView) rootView.findViewById(R.id.focus_page);
		focus_page.setOnClickListener(this);
		typeList.add(focus_page);
		TextView fan_page = (TextView) rootView.findViewById(R.id.fan_page);
		fan_page.setOnClickListener(this);
		typeList.add(fan_page);
		
		//初始化viewpaper
		initViewPaper();
		
		// Selects the experts tab (type 3) and starts its first load once the pager and lists
		// exist.
		setIndicator(0);    
	}
	
	private void setIndicator(int postion){
		 // For example postion 2 sets choice to 1, the followed list; later refreshes and searches
		 // use this choice.
		 choice = indicatorIdList[postion];    //把页面改为新的页面后就剋重新请求到相关的数据
		 for (int i = 0; i < typeList.size(); i++) {
		 		if (i == postion){	
		 			//没有请求过该菜单的内容才发送请求
		 			if (!isRequested[postion]) {
		 				// Online: a fresh server load from page 0. Offline: the rows cached under
		 				// this type are shown, with no server call.
		 				if (CheckUtils.checkNetwork(getActivity())) {
		 					clearData();
			 				new MyAsyncTaskChangeRecommend(choice).execute();
						}else {
							initDataFromDB(choice);
						}
					}		 		
		 			// The selected tab is shown blue at 17 sp, every other tab black at 14 sp.
		 			typeList.get(i).setTextColor(getResources().getColor(R.color.blue));
		 			typeList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		 		}else {
		 			typeList.get(i).setTextColor(getResources().getColor(R.color.black));
		 			typeList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				}
		 }
		 // Set before any response arrives, so when a tab click's setCurrentItem leads to
		 // onPageSelected for the same position, no second request starts. An offline cache load
		 // also counts, so switching back later does not reach the server; a pull refresh does.
		 isRequested[postion] = true;
		 
	}
	
	/**
	 * Builds four pages from one layout, each with its own pull view, adapter and data list, then
	 * hands them to the pager.
	 */
	private void initViewPaper() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		/**
		 * 专家列表
		 */
		View professor_View = inflater.inflate(R.layout.contact_viewpaper_listview, null);
		mPullToRefreshViewProfessor = (PullToRefreshView) professor_View.findViewById(R.id.refreshable_contactlist_view);
		mPullToRefreshViewProfessor.setOnHeaderRefreshListener(this);
		mPullToRefreshViewProfessor.setOnFooterRefreshListener(this);
		// The creation time becomes the first "last updated" label.
		mPullToRefreshViewProfessor.setLastUpdated(DateUtil.formatDateYMDHMS(new java.util.Date()));
		 
		ListView professor_listview = (ListView) professor_View.findViewById(R.id.addFriendList);   //从布局文件中创建实例
		professorAdapter = new ConatctListAdapter(getActivity(),dataListProfessor,false,0);
		professor_listview.setAdapter(professorAdapter);
		viewPaperList.add(professor_View);
		professor_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent();
				// The click position is used directly as an index into dataListProfessor to open
				// DynamicActivity for that user.
				intent.putExtra("userId", (String)dataListProfessor.get(position).get("id"));
				intent.putExtra("userName", (String)dataListProfessor.get(position).get("name"));
				intent.setClass(getActivity(), DynamicActivity.class);
				getActivity().startActivity(intent);
			}
		});
		/**
		 * 朋友列表
		 */
		View friend_View = inflater.inflate(R.layout.contact_viewpaper_listview, null);
		mPullToRefreshViewFriend = (PullToRefreshView) friend_View.findViewById(R.id.refreshable_contactlist_view);
		mPullToRefreshViewFriend.setOnHeaderRefreshListener(this);
		mPullToRefreshViewFriend.setOnFooterRefreshListener(this);
		mPullToRefreshViewFriend.setLastUpdated(DateUtil.formatDateYMDHMS(new java.util.Date()));
		
		ListView friend_listview = (ListView) friend_View.findViewById(R.id.addFriendList);
		friendAdapter = new ConatctListAdapter(getActivity(),dataListFriend,false,0);
		friend_listview.setAdapter(friendAdapter);
		viewPaperList.add(friend_View);
		friend_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("userId", (String)dataListFriend.get(position).get("id"));
				intent.putExtra("userName", (String)dataListFriend.get(position).get("name"));
				intent.setClass(getActivity(), DynamicActivity.class);
				getActivity().startActivity(intent);
			}
		});

		/**
		 * 我的关注列表
		 */
		View focus_View = inflater.inflate(R.layout.contact_viewpaper_listview, null);
		mPullToRefreshViewFocus = (PullToRefreshView) focus_View.findViewById(R.id.refreshable_contactlist_view);
		mPullToRefreshViewFocus.setOnHeaderRefreshListener(this);
		mPullToRefreshViewFocus.setOnFooterRefreshListener(this);
		mPullToRefreshViewFocus.setLastUpdated(DateUtil.formatDateYMDHMS(new java.util.Date()));
		
		ListView focus_listview = (ListView) focus_View.findViewById(R.id.addFriendList);
		focusAdapter = new ConatctListAdapter(getActivity(),dataListFocus,false,0);
		focus_listview.setAdapter(focusAdapter);
		viewPaperList.add(focus_View);
		focus_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("userId", (String)dataListFocus.get(position).get("id"));
				intent.putExtra("userName", (String)dataListFocus.get(position).get("name"));
				intent.setClass(getActivity(), DynamicActivity.class);
				getActivity().startActivity(intent);
			}
		
		});
		
		/**
		 * 我的粉丝列表
		 */
		View fan_View = inflater.inflate(R.layout.contact_viewpaper_listview, null);
		mPullToRefreshViewFan = (PullToRefreshView) fan_View.findViewById(R.id.refreshable_contactlist_view);
		mPullToRefreshViewFan.setOnHeaderRefreshListener(this);
		mPullToRefreshViewFan.setOnFooterRefreshListener(this);
		mPullToRefreshViewFan.setLastUpdated(DateUtil.formatDateYMDHMS(new java.util.Date()));
		
		ListView fan_listview = (ListView)fan_View.findViewById(R.id.addFriendList);
		// Only the fan adapter is built with true as its third argument.
		fanAdapter = new ConatctListAdapter(getActivity(),dataListFan,true,0);
		fan_listview.setAdapter(fanAdapter);
		viewPaperList.add(fan_View);
		fan_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("userId", (String)dataListFan.get(position).get("id"));
				intent.putExtra("userName", (String)dataListFan.get(position).get("name"));
				intent.setClass(getActivity(), DynamicActivity.class);
				getActivity().startActivity(intent);
			}
		});
		// Added in type-code order (0, 1, 2, 3), unlike viewPaperList, so
		// refreshIndicator.get(choice) returns the pull view of the current list.
		refreshIndicator.add(mPullToRefreshViewFriend);
		refreshIndicator.add(mPullToRefreshViewFocus);
		refreshIndicator.add(mPullToRefreshViewFan);
		refreshIndicator.add(mPullToRefreshViewProfessor);
		viewPager = (ViewPager) rootView.findViewById(R.id.contact_viewpager);
		// The adapter's constructor registers itself on viewPager, so viewPager has to be found
		// first.
		MyViewPagerAdapter ma = new MyViewPagerAdapter(viewPaperList);
		viewPager.setAdapter(ma);    //设置适配器
		viewPager.setCurrentItem(0);   //默认显示第一个listview
	}
	
	//在该类中可找到对应的数据列表，所以直接从list里面拿数据并且跳转
	private void openChat(List<Map<String,Object>> detailList,int position){
		// Starts SingleChatActivity with the id, name and headImg of the row at position; position
		// must be a valid index into detailList.
		Intent intent = new Intent(); 
		intent.putExtra("toUser", (String)detailList.get(position).get("id"));
		intent.putExtra("toUserName", (String)detailList.get(position).get("name"));
		intent.putExtra("toUserFaceUrl", (String)detailList.get(position).get("headImg"));
		intent.setClass(rootView.getContext(), SingleChatActivity.class);
		rootView.getContext().startActivity(intent);
	}
		
	//初始化或者刷新后数据来源于不同的地方
	private void myNotifyDataChange(int choice,List<Map<String,Object>> dataList){
		// Appends instead of replacing, so paged results accumulate until clearData empties the
		// list. A choice outside 0 to 3 changes nothing.
		if( choice == 3){
			if (dataListProfessor != null){
				dataListProfessor.addAll(dataList);
				professorAdapter.notifyDataSetChanged();
			}
		}
		else if(choice == 0){    //朋友列表
			if (dataListFriend != null) {
				dataListFriend.addAll(dataList);
				friendAdapter.notifyDataSetChanged();
			}
		}
		else if(choice == 1){     //关注列表
			if (dataListFocus != null) {
				dataListFocus.addAll(dataList);
				focusAdapter.notifyDataSetChanged();
			}
		}
		else  if(choice == 2){
			if (dataListFan != null) {
				dataListFan.addAll(dataList);
				fanAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void initDataFromDB(int type) {
		// clearData works on choice, not type; setIndicator sets choice to this same type before
		// calling here.
		clearData();
		Map<String, String> m  = new HashMap<String, String>();
		m.put("type", String.valueOf(type));
		List<Map<String,Object>> dataList = dbManager.query("table_friends", m);
		myNotifyDataChange(type, dataList);
	}
	
	/**
	 * Replaces every cached row of this type with the whole in-memory list, not just the latest
	 * page. After page 0 (50 rows) and page 1 (20 rows), the table holds those 70 rows for the
	 * type.
	 */
	private void insertIntoDB(int type) {
		Map<String, String> m = new HashMap<String, String>();
		// The delete and insert run under one lock so two writers using it cannot interleave their
		// rows.
		synchronized (object) {
			m.put("type", String.valueOf(type));
			dbManager.delete("table_friends",m);//删除该类型的记录	
			if(type == 3){
				dbManager.insert("table_friends", dataListProfessor);
			}else if (type == 0) {  
				dbManager.insert("table_friends", dataListFriend);
			}else if (type == 1) {
				dbManager.insert("table_friends", dataListFocus);//插入数据库
			}else if (type == 2) {
				dbManager.insert("table_friends", dataListFan);//插入数据库
			}
		}
	}

	
	//显示上一组，下一组数据
	@Override
	public void onFooterRefresh(final PullToRefreshView view) {
		// Offline: the footer animation ends at once. Online: after 1500 ms the next page is
		// fetched for whatever choice is current by then. pageNos[choice] was advanced by the last
		// non-empty response, so the list continues. The footer is marked done as soon as the task
		// starts, not when it finishes.
		if (!CheckUtils.checkNetwork(getActivity())) {
			refreshIndicator.get(choice).onFooterRefreshComplete();
		}else {
			// The pull view comes from refreshIndicator by choice, not from the view argument.
			refreshIndicator.get(choice).postDelayed(new Runnable() {

				@Override
				public void run() {
					MyAsyncTaskChangeRecommend myAsyncTaskUpdate = new MyAsyncTaskChangeRecommend(choice);  //当刷新停止的时候，内容更改
					myAsyncTaskUpdate.execute();
					refreshIndicator.get(choice).onFooterRefreshComplete();
				}
			}, 1500);
		}
	}

	@Override
	public void onHeaderRefresh(final PullToRefreshView view) {
		if (!CheckUtils.checkNetwork(getActivity())) {
			refreshIndicator.get(choice).onHeaderRefreshComplete();
		}else {
			refreshIndicator.get(choice).postDelayed(new Runnable() {
	
				@Override
				public void run() {
					// Unlike the footer path, this resets the page to 0 and empties the list, so
					// the list reloads from its first page. Completion stamps the current time as
					// the new label.
					clearData();
					MyAsyncTaskChangeRecommend myAsyncTaskUpdate = new MyAsyncTaskChangeRecommend(choice);
					myAsyncTaskUpdate.execute();
					refreshIndicator.get(choice).onHeaderRefreshComplete(DateUtil.formatDateYMDHMS(new java.util.Date()));
				}
			}, 1500);
		}		
	}
		
	/**
	 * Loads one page of one list type. mRecommend is fixed at construction, so a task keeps its
	 * type even if choice changes before it finishes.
	 */
	protected class MyAsyncTaskChangeRecommend extends AsyncTask<Void,Void,Boolean>{
		private int mRecommend = 0;
		private JSONObject jsonObject = null;
		public MyAsyncTaskChangeRecommend(int recommend) {
			mRecommend = recommend;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String resultData;
			try {
				// The page number and search text are read on the background thread when the URL
				// query is built. For example, type 3 at page 0 with search text "a b" sends
				// type=3&pageNo=0&pageSize=50&searchKey=a+b.
				resultData = HttpUtils.executeHttpGet(
						"http://www.app-server.example/rest/friend/list/",
						"type=" + mRecommend + "&pageNo=" + pageNos[mRecommend] + "&pageSize="
								+ pageSize + "&searchKey=" + URLEncoder.encode(searchText.getText().toString(), "UTF-8"));
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				// Any failure, network or JSON, returns false; onPostExecute then leaves the list,
				// page and cache untouched.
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
			try {
				if (result) {
					// Only a result of "200" is used; the rows sit under data.data as a string
					// that is parsed a second time into a JSON array.
					String resultStr= jsonObject.getString("result");
					if(resultStr.equals("200")){  //查询成功之后从json数据里面提取出来放进去
						JSONArray jsonArray = new JSONArray(jsonObject.getJSONObject("data").getString("data"));
						// The page advances only on a non-empty response, so a footer pull past
						// the end keeps asking for the same page.
						if(jsonArray.length() > 0){
							pageNos[mRecommend]++;
						}
						List<Map<String, Object>> dataList=new ArrayList<Map<String,Object>>();
						for(int i=0;i<jsonArray.length();i++){
							Map<String, Object> dataMap = new HashMap<String, Object>();
							JSONObject jb=jsonArray.getJSONObject(i);
							dataMap.put("id", jb.getString("id"));
							dataMap.put("name",jb.getString("name"));
							// The server's areaName is stored under key hospitalName and faceUrl
							// under headImg; type records which list the row belongs to in the
							// cache.
							dataMap.put("hospitalName",jb.getString("areaName"));
							dataMap.put("headImg", jb.getString("faceUrl"));
							dataMap.put("type", mRecommend);
							dataList.add(dataMap);
						}
						myNotifyDataChange(mRecommend, dataList); //每当推荐数据有所改变时，相应的内容也要改变
						// All lists are null after onDestroy.
						if (dataListProfessor != null) {
							// The cache is written after the append, so it receives the merged
							// list.
							insertIntoDB(mRecommend);
						}
						//已经见过了的设置成true
						for (int i = 0; i < indicatorIdList.length; i++) {
							if(mRecommend == indicatorIdList[i]){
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
	
	
	@Override
	public void onClick(View v) {
		// Tab clicks call setIndicator before setCurrentItem; any onPageSelected that follows for
		// the same position finds the tab marked requested and only restyles it.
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
			// Closes the host activity.
			getActivity().finish();
			break;			
		case R.id.right_button:
			//跳转到添加好友页面
			this.intent = new Intent();
			intent.setClass(getActivity(), AddFriendActivity.class);
			startActivity(this.intent);			
			break;
		case R.id.addFriend:
			popupWindow.dismiss();
			//跳转到添加好友页面
			this.intent = new Intent();
			intent.setClass(getActivity(), AddFriendActivity.class);
			startActivity(this.intent);
			break;
		case R.id.addGroup:
			popupWindow.dismiss();
			//跳转到添加群组页面
			this.intent = new Intent();
			intent.setClass(getActivity(), AddGroupActivity.class);
			startActivity(this.intent);
			break;
		default:
			break;
		}	
	}
	
    /**
     * Serves the four prebuilt page views by position and, as the pager's page listener, routes
     * swipes into setIndicator.
     */
    private class MyViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{
		private List<View> mListViews;
		public MyViewPagerAdapter(List<View> mListViews){
			this.mListViews = mListViews;
			// Uses the outer viewPager field, so it has to be set before this adapter is built.
			viewPager.setOnPageChangeListener(this);
		}
		@Override   
	    public void destroyItem(ViewGroup container, int position, Object object){   
			container.removeView(mListViews.get(position));
		}			
		@Override   
	    public Object instantiateItem(ViewGroup container, int position) {      
			// Views are never recreated: the same view is added back on each call, and destroyItem
			// removes it.
			container.addView(mListViews.get(position), 0);   
			return mListViews.get(position);   
	    }
	    
		@Override
		public int getCount() {
			return mListViews.size();
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {			
			// instantiateItem returns the view itself as the page key, so an identity check is
			// enough.
			return arg0 == arg1;
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		@Override
		public void onPageSelected(int arg0) {
			// Swiping goes through the same setIndicator as a tab click, so a swipe also loads a
			// tab on its first visit.
			setIndicator(arg0);
		}
		}
	public void showMenu(){
	}
	
	/**
	 * Clears only the list and the page counter of the current choice.
	 */
	private void clearData(){
		// With choice 1, for example, only dataListFocus and pageNos[1] are reset.
		pageNos[choice] = 0;
		if (choice == 3) {
			dataListProfessor.clear();
		}else if (choice == 0) {
			dataListFriend.clear();
		}else if (choice == 1) {
			dataListFocus.clear();
		}else if (choice == 2) {
			dataListFan.clear();
		}
	}
	
	
}
