/*
 * Runs a three-tab message center: recent messages (mode 0), joined groups (mode 1) and help
 * requests (mode 2). Each tab first fills its shared list from a local database table, then, if
 * flagged or empty and the network is up, an AsyncTask fetches JSON from the server, rebuilds the
 * same list in place on the main thread, notifies the adapter and rewrites the table. A broadcast
 * receiver registered on the application context pushes incoming chat, help and friend XML
 * messages to the top of the recent list. Replies from a professor start a reminder thread that
 * beeps while the app is hidden or the screen is off. Taps open chat screens with request codes
 * whose results patch the row at currentPosition.
 */
package net.fenlalor.cloudapp.home;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.config.GlobalConst.MessageCenterEnum;
import net.fenlalor.cloudapp.config.GlobalConst.TagRefTypeEnum;
import net.fenlalor.cloudapp.config.GlobalConst.UserRole;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.notice.AddGroupActivity;
import net.fenlalor.cloudapp.notice.GroupChatClient;
import net.fenlalor.cloudapp.notice.GroupListAdapter;
import net.fenlalor.cloudapp.notice.HelpChatActivity;
import net.fenlalor.cloudapp.notice.HelpListAdapter;
import net.fenlalor.cloudapp.notice.MomentSingleActivity;
import net.fenlalor.cloudapp.notice.NoticeSearchActivity;
import net.fenlalor.cloudapp.notice.SendHelpActivity;
import net.fenlalor.cloudapp.notice.SingleChatActivity;
import net.fenlalor.cloudapp.swipelistview.BaseSwipeListViewListener;
import net.fenlalor.cloudapp.swipelistview.SwipeListView;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.PullToRefreshView;
import net.fenlalor.cloudapp.view.XListView;
import net.fenlalor.cloudapp.zxing.control.BeepManager;
import net.fenlalor.xml.bean.AddFriendBean;
import net.fenlalor.xml.bean.ChatBean;
import net.fenlalor.xml.bean.HelpBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心界面，上面的Tab在这个类中动态改变
 */
public class NoticeFragment extends BackHandledFragment implements
		View.OnClickListener, XListView.IXListViewListener,
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	
	/**
	 * Registered in onCreateView and unregistered in onDestroyView; it is nulled after
	 * unregistering so a second onDestroyView does not unregister it twice.
	 */
	private BroadcastReceiver noticeServiceReceiver = null;
	private LinearLayout returnBack = null;
	private LinearLayout titleRightButton = null;
	private TextView title = null;
	private Intent intent = null;
	/**
	 * Written from the background threads of the mark and clear tasks with each server reply they
	 * parse.
	 */
	private JSONObject jsonObject = null;
	private List<Map<String, Object>> list = null;
	private String[] data = null;
	private MyAsyncTaskGetContent mTaskGetContent = null;
	/**
	 * The three backing lists are handed to their adapters in initView, so every later update must
	 * clear and refill these same objects rather than assign new lists. onDestroy sets them to
	 * null, which is why the fetch tasks check for null before adding rows.
	 */
	private List<Map<String, Object>> normalList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> helpList = new ArrayList<Map<String, Object>>();
	private int myTag = 0;

	// 显示模式：0为消息，1为群列表，2为求助
	private int currentMode = 0;

	private NoticeListAdapter normalAdapter;
	private GroupListAdapter groupAdapter;

	private TextView noticeNormal, noticeGroup, noticeHelp;
	private View viewNormal, viewGroup, viewHelp;

	// 普通的消息
	private SwipeListView listViewNormal;
	// 群的消息
	private ListView listViewGroup;
	// 求助的消息
	private SwipeListView listViewHelp;
	private HelpListAdapter helpAdapter;

	// 群组右上的更多功能
	private PopupWindow popupWindow, popupWindow_screen;
	private View clickOnPopView = null, clickOnPopView_screen = null;
	private List<Map<String, String>> listGetTag = new ArrayList<Map<String, String>>();
	private Button btnSelection;

	private PullToRefreshView mGroupRefreshView;
	private Handler mHandler;

	// 加载本地数据库
	DBManager dbManager = null;
	// 分页
	private int pageNo = 0, pageSize = 15;
	/**
	 * Help category sent as "type" in the help request and written into each help row, so the help
	 * table holds one slice per category.
	 */
	private int curHelpType = 0;
	
	/**
	 * Per-instance flags: each tab fetches from the server the first time it is shown, and after
	 * that only when its list is empty or a refresh is pulled.
	 */
	private Boolean needrefreshNormal = true;
	private Boolean needrefreshHelp = true;
	
	/**
	 * Static, so it outlives this fragment; setting it true makes the next switch to the group tab
	 * refetch. The group task clears it after a successful parse.
	 */
	public static Boolean needRefresh = false;
	/**
	 * Static, so the automatic group fetch happens only once per process unless needRefresh is set
	 * or the list is empty.
	 */
	private static Boolean needrefreshGroup = true;

	// 老师回复时的提醒线程
	private MyThread myThread;

	/**
	 * Positions of unread rows as counted in the last server response; moveItem walks through
	 * them.
	 */
	private ArrayList<Integer> unRead = new ArrayList<Integer>();
	/**
	 * Static so the static MyThread can play sounds without a reference to this fragment.
	 */
	static BeepManager beepManager = null;
	private View searchBarView;
	private EditText searchText;
	// 跳转到的未读项下标及未读数量
	private static int jumpItem = -1, unReadSize = -1;
	/**
	 * Static context read by MyThread for system services; it is refreshed on every onCreateView.
	 */
	private static Context mContext;

	public String TAG = "NoticeFragment";

	public static NoticeFragment newInstance() {
		NoticeFragment fragment = new NoticeFragment();
		return fragment;
	}

	private View rootView;

	/**
	 * Order matters: dbManager must exist before initView, because initView ends in
	 * setDisplayMode, which reads the database and may start a fetch. The receiver is registered
	 * on the application context, so onDestroyView must unregister it on that same context.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		rootView = inflater.inflate(R.layout.fragement_notice, container, false);
		mHandler = new Handler();
		dbManager = new DBManager(getActivity(), config.DATABASE_VERSION);
		initView();
		beepManager = new BeepManager(getActivity());
		beepManager.setVibrate(true);
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.fenlalor.chat");
		noticeServiceReceiver = new MessageReceiver();
		getActivity().getApplicationContext().registerReceiver(
				noticeServiceReceiver, filter);
		return rootView;
	}

	/**
	 * Clearing focus lets the next tap on the search field gain focus again and fire the listener
	 * that opens the search screen.
	 */
	@Override
	public void onResume() {
		// 清空搜索条的焦点
		searchText.clearFocus();
		// 从MainActivity跳转时
		if (MainActivity.needRefresNotice) {
			// A zero delay queues the fetch on the list view's message queue, so it runs after
			// onResume returns.
			listViewNormal.postDelayed(new Runnable() {
				@Override
				public void run() {
					new MyAsyncTaskGetContent(true, myTag).execute();
				}
			}, 0);
			// Consumes the one-shot request from MainActivity so later resumes do not refetch.
			MainActivity.needRefresNotice = false;

		}
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		if (noticeServiceReceiver != null) {
			getActivity().getApplicationContext().unregisterReceiver(
					noticeServiceReceiver);
			noticeServiceReceiver = null;
		}
		super.onDestroyView();
	}

	/**
	 * Empties and drops the lists; tasks that finish after this see null and skip adding rows.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (list != null) {
			list.clear();
			list = null;
		}
		if (normalList != null) {
			normalList.clear();
			normalList = null;
		}
		if (groupList != null) {
			groupList.clear();
			groupList = null;
		}
		if (helpList != null) {
			helpList.clear();
			helpList = null;
		}
		if (listGetTag != null) {
			listGetTag.clear();
			listGetTag = null;
		}
	}

	private void initView() {
		returnBack = (LinearLayout) rootView.findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);

		title = (TextView) rootView.findViewById(R.id.title_value);
		title.setText("消息中心");

		titleRightButton = (LinearLayout) rootView
				.findViewById(R.id.right_button);
		// Anchor for the group and clear-messages popups.
		clickOnPopView = titleRightButton;
		clickOnPopView_screen = btnSelection;

		btnSelection = (Button) rootView.findViewById(R.id.btn_selection);
		btnSelection.setOnClickListener(this);
		// The filter popup anchor must be read after btnSelection is looked up.
		clickOnPopView_screen = btnSelection;

		searchBarView = rootView.findViewById(R.id.searchBarLayout);
		searchText = (EditText) rootView.findViewById(R.id.search_value);
		// Gaining focus opens the search screen; currentMode is passed as "type" so the search
		// knows which tab it came from.
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					Intent intent = new Intent();
					intent.putExtra("type", currentMode);
					intent.setClass(getActivity(), NoticeSearchActivity.class);
					startActivity(intent);
				}

			}
		});

		// 普通的消息
		noticeNormal = (TextView) rootView.findViewById(R.id.notice);
		noticeNormal.setOnClickListener(this);

		listViewNormal = (SwipeListView) rootView
				.findViewById(R.id.listview_normal);
		listViewNormal.setXListViewListener(this);
		listViewNormal.setPullLoadEnable(false);// 设置加载更多不可使用
		listViewNormal.setPullRefreshEnable(true);// 设置刷新可使用

		viewNormal = rootView.findViewById(R.id.notice_view_normal);

		// 测量屏幕宽度，设置listView的展开缩进距离
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		// The swipe offset is the screen width minus 70dp; for example a 1080-pixel width at
		// density 3.0 gives 1080 - 210 = 870 pixels.
		listViewNormal.setOffsetLeft(width - convertDpToPixel(70));

		// 设置信息Item选择事件，并执行跳转操作
		listViewNormal.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				// Position 0 is the list header, so the first data row arrives as 1 and maps to
				// index 0; taps on the header or past the data are ignored.
				int index = position - 1;// 回调从1开始
				if (index >= normalList.size() || index < 0) {
					return;
				}
				// Remembered so onActivityResult knows which row to update when the opened chat
				// returns.
				currentPosition = index;
				Map<String, Object> detail = normalList.get(index);
				// Concatenating with "" accepts the value whether it was stored as an Integer by
				// the fetch or as a String by the database.
				int type = Integer.parseInt("" + detail.get("type"));

				// For help rows messageCode holds the help code; for group rows it holds the group
				// id.
				String messageCode = "" + detail.get("messageCode"); // 消息code，求助时为helpcode
				String messageIds = "" + detail.get("messageId");
				if (type == MessageCenterEnum.DIALOG.getValue()) {
					// The server is told the message was read only when the row is still marked
					// "0".
					if ("0".equals((String) (detail.get("isRead")))) {
						new MyAsyncMarkMessage(messageIds).execute();
					}
					// 跳转到聊天界面
					Intent intent = new Intent();
					intent.putExtra("toUser", detail.get("fromUserId").toString());
					intent.putExtra("toUserName", detail.get("fromUserName")
							.toString());
					intent.putExtra("messageCode", messageCode);
					try {
						intent.putExtra("toUserFaceUrl", detail.get("fromFaceUrl")
								.toString());
					} catch (Exception e) {
					}

					intent.setClass(getActivity(), SingleChatActivity.class);
					// Request code 10 makes onActivityResult copy back the last message text and
					// time.
					startActivityForResult(intent, 10);
				} else if (type == MessageCenterEnum.HELP.getValue()) {
					if ("0".equals((String) (detail.get("isRead")))) {
						new MyAsyncMarkMessage(messageIds).execute();
					}
					// 跳转
					Intent intent = new Intent();
					intent.putExtra("chatType", 2);
					intent.putExtra("helpCode", messageCode);
					intent.setClass(getActivity(), HelpChatActivity.class);
					// Request code 20 makes onActivityResult either drop the row (help deleted) or
					// update its last-reply fields.
					startActivityForResult(intent, 20);
				} else if (type == MessageCenterEnum.GROUP.getValue()) {
					// Group rows are not marked by message id; the group's visit is recorded
					// instead, using the group id kept in messageCode.
					new MyAsyncMarkGroupVisitMessage(messageCode).execute();
					Intent intent = new Intent();
					intent.putExtra("groupId", "" + detail.get("groupId"));
					intent.putExtra("groupName", "" + detail.get("groupName"));
					intent.setClass(getActivity(), GroupChatClient.class);
					// Request code 30 is handled the same way as 10.
					startActivityForResult(intent, 30);
				} else if (type == MessageCenterEnum.ADDFRIEND.getValue()) {
					if ("0".equals((String) (detail.get("isRead")))) {
						new MyAsyncMarkMessage(messageIds).execute();
					}
					// 跳转
					Intent intent = new Intent();
					intent.putExtra("userId", "" + detail.get("fromUserId"));
					// A friend request opens the sender's profile page and expects no result.
					intent.setClass(getActivity(), DynamicActivity.class);
					startActivity(intent);
				} else if (type == MessageCenterEnum.SYSTEM.getValue()) {
					// Only format 2 system messages that refer to a circle open a screen; other
					// system rows are only marked read locally below.
					int fomatter = Integer.parseInt("" + detail.get("fomatter"));
					if (fomatter == 2) {
						// 判断引用类型
						int refType = Integer.parseInt("" + detail.get("refType"));
						if (refType == TagRefTypeEnum.CIRCLE.getValue()) {
							// 跳转
							long id = Long.parseLong("" + detail.get("refId"));
							if ("0".equals((String) (detail.get("isRead")))) {
								new MyAsyncMarkMessage(messageIds).execute();
							}
							intent = new Intent();
							intent.putExtra("circleId", id);
							intent.setClass(getActivity(), MomentSingleActivity.class);
							getActivity().startActivity(intent);
						}
					}
				}
				// 将该项设为已读
				normalList.get(index).put("isRead", "1");
				normalAdapter.notifyDataSetChanged();
				super.onClickFrontView(index);
			}

			@Override
			public void onClickBackView(int position) {
				listViewNormal.closeOpenedItems();
			}

			// Positions arrive largest first, so each removal leaves the indexes still to be
			// removed unchanged.
			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				for (int position : reverseSortedPositions) {
					normalAdapter.remove(position);
				}
			}
		});
		// 群群组
		noticeGroup = (TextView) rootView.findViewById(R.id.group);
		noticeGroup.setOnClickListener(this);

		listViewGroup = (ListView) rootView.findViewById(R.id.listview_group);
		viewGroup = rootView.findViewById(R.id.notice_view_group);

		mGroupRefreshView = (PullToRefreshView) rootView
				.findViewById(R.id.group_refresh_view);
		mGroupRefreshView.setOnHeaderRefreshListener(this);
		mGroupRefreshView.setOnFooterRefreshListener(this);
		mGroupRefreshView.setLastUpdated(new Date().toLocaleString());

		// Plain ListView without a header, so position indexes groupList directly; "groupID" and
		// "name" come from the group fetch or its cached rows.
		listViewGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getActivity(), GroupChatClient.class);
				intent.putExtra("groupId", groupList.get(position).get("groupID")
						.toString());
				intent.putExtra("groupName", groupList.get(position).get("name")
						.toString());
				startActivity(intent);
			}
		});

		// 相关的求助问题
		noticeHelp = (TextView) rootView.findViewById(R.id.help);
		noticeHelp.setOnClickListener(this);

		listViewHelp = (SwipeListView) rootView.findViewById(R.id.listview_help);
		listViewHelp.setXListViewListener(this);

		// Unlike the message list, the help list allows load-more, which requests the next pageNo.
		listViewHelp.setPullLoadEnable(true);// 设置加载更多可使用
		listViewHelp.setPullRefreshEnable(true);// 设置刷新可使用

		viewHelp = rootView.findViewById(R.id.notice_view_help);

		listViewHelp.setOffsetLeft(width - convertDpToPixel(70));

		// 设置求助Item选择事件
		listViewHelp.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				// Same header offset as the message list: position 1 is helpList index 0.
				int index = position - 1;// 回调从1开始
				if (index >= helpList.size() || index < 0) {
					return;
				}
				// 跳转
				Intent intent = new Intent();
				intent.putExtra("chatType", 2);
				intent.putExtra("helpCode", helpList.get(index).get("helpCode")
						.toString());
				intent.setClass(getActivity(), HelpChatActivity.class);
				// Uses the same request code 20 as help rows on the message tab.
				startActivityForResult(intent, 20);
				super.onClickFrontView(index);
			}

			@Override
			public void onClickBackView(int position) {
				listViewHelp.closeOpenedItems();
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				for (int position : reverseSortedPositions) {
					helpAdapter.remove(position);
				}
			}
		});

		// 数据绑定
		normalAdapter = new NoticeListAdapter(getActivity(), normalList,
				listViewNormal, false, myTag);
		listViewNormal.setAdapter(normalAdapter);

		helpAdapter = new HelpListAdapter(getActivity(), helpList, listViewHelp);
		listViewHelp.setAdapter(helpAdapter);

		groupAdapter = new GroupListAdapter(getActivity(), groupList);
		listViewGroup.setAdapter(groupAdapter);

		// 从MainActivity跳转过来时，显示相应的消息
		Bundle b = getArguments();
		int i = 0;
		if (b != null)
			i = b.getInt("showMode", 0);
		// 模式切换
		setDisplayMode(i);
	}

	/**
	 * Truncates toward zero; 70dp at density 2.75 is 192.5, returned as 192.
	 */
	private int convertDpToPixel(int dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float pixels = dp * metrics.density;
		return (int) pixels;
	}

	/**
	 * Offline, the header spinner stops at once. Online, after 1.5 seconds the group fetch is
	 * started and the header is marked complete right away, without waiting for the fetch to
	 * finish.
	 */
	public void onHeaderRefresh(final PullToRefreshView view) {
		if (!CheckUtils.checkNetwork(getActivity())) {
			mGroupRefreshView.onHeaderRefreshComplete();
		} else {
			mGroupRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					new MyAsyncTaskGetGroupList(true).execute();

					mGroupRefreshView.onHeaderRefreshComplete(DateUtil
							.formatDateYMDHMS(new Date()));
				}
			}, 1500);
		}
	}

	/**
	 * 上拉加载，直接结束
	 */
	public void onFooterRefresh(final PullToRefreshView view) {
		// The group list has no paging, so pulling up just ends the footer animation.
		mGroupRefreshView.onFooterRefreshComplete();
	}

	/**
	 * Stops the spinners only of the current tab's list; the group tab uses its own
	 * PullToRefreshView.
	 */
	private void onLoad() {
		if (currentMode == 0) {
			listViewNormal.stopRefresh();
			listViewNormal.stopLoadMore();
			listViewNormal.setRefreshTime(DateUtil
					.formatDateYMDHMS(new Date()));
		} else if (currentMode == 2) {
			listViewHelp.stopRefresh();
			listViewHelp.stopLoadMore();
			listViewHelp.setRefreshTime(DateUtil.formatDateYMDHMS(new Date()));
		}

	}

	/**
	 * Pull-down on the message or help list. On the message tab the whole list is refetched and
	 * replaced; on the help tab pageNo goes back to 0 and the first page replaces the list. The
	 * group tab does not use this path.
	 */
	@Override
	public void onRefresh() {
		Log.i("devlog", TAG + "---onRefresh---");
		if (!CheckUtils.checkNetwork(getActivity())) {
			Log.i("devlog", TAG + "---onRefresh---onLoad");
			onLoad();
		} else {
			if (currentMode == 0) {
				listViewNormal.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.i("devlog", TAG + "---onRefresh---MyAsyncTaskGetContent");
						new MyAsyncTaskGetContent(true, myTag).execute();
					}
				}, 0);

			} else if (currentMode == 2) {
				listViewHelp.postDelayed(new Runnable() {
					@Override
					public void run() {
						pageNo = 0;
						// 开始加载数据 - 求助
						new MyAsyncTaskGetHelpList(curHelpType, true).execute();
					}
				}, 0);
			}
		}
	}

	/**
	 * Load-more fetches with needClear false, so the result rows are appended after the current
	 * ones; the help fetch uses the pageNo left by the last load.
	 */
	@Override
	public void onLoadMore() {
		if (!CheckUtils.checkNetwork(getActivity())) {
			onLoad();
		} else {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (currentMode == 0) {
						new MyAsyncTaskGetContent(false, myTag).execute();
					} else if (currentMode == 2) {
						// 开始加载数据 - 求助
						new MyAsyncTaskGetHelpList(curHelpType, false).execute();
					}
				}
			}, 0);
		}

	}

	/**
	 * 切换显示模式：0消息，1群组，2求助
	 * 
	 * @param mode
	 */
	private void setDisplayMode(int mode) {
		currentMode = mode;
		if (mode == 0) {
			noticeNormal.setBackgroundResource(R.drawable.left_border_selected);
			noticeNormal.setTextColor(getResources().getColor(R.color.white));
			noticeGroup.setBackgroundResource(R.drawable.border_normal);
			noticeGroup.setTextColor(getResources().getColor(R.color.blue));
			noticeHelp.setBackgroundResource(R.drawable.right_border_normal);
			noticeHelp.setTextColor(getResources().getColor(R.color.blue));
			// 加载数据库内容
			initDataFromDB();
			// needrefreshNormal is cleared before the task runs, so a failing fetch is not retried
			// on the next tab switch unless the list is empty.
			if ((needrefreshNormal || normalList == null || normalList.size() == 0) && CheckUtils.checkNetwork(getActivity())) {
				needrefreshNormal = false;
				// 开始加载数据
				new MyAsyncTaskGetContent(true, myTag).execute();
			}

			viewNormal.setVisibility(View.VISIBLE);
			viewGroup.setVisibility(View.GONE);
			viewHelp.setVisibility(View.GONE);

			titleRightButton.setVisibility(View.VISIBLE);
			titleRightButton.setOnClickListener(this);
			titleRightButton.getChildAt(0)
					.setBackgroundResource(R.drawable.icon_more);

			// The search bar and filter button are hidden on the message tab and left as they were
			// on the other tabs.
			searchBarView.setVisibility(View.GONE);
			btnSelection.setVisibility(View.GONE);
		} else if (mode == 1) {
			noticeNormal.setBackgroundResource(R.drawable.left_border_normal);
			noticeNormal.setTextColor(getResources().getColor(R.color.blue));
			noticeGroup.setBackgroundResource(R.drawable.border_selected);
			noticeGroup.setTextColor(getResources().getColor(R.color.white));
			noticeHelp.setBackgroundResource(R.drawable.right_border_normal);
			noticeHelp.setTextColor(getResources().getColor(R.color.blue));

			// 加载数据库内容
			initDataFromDB();
			// needRefresh is checked along with the static flag so other screens can force the
			// group list to reload.
			if ((needRefresh || needrefreshGroup || groupList == null || groupList.size() == 0) && CheckUtils.checkNetwork(getActivity())) {
				needrefreshGroup = false;
				pageNo = 0;
				// 开始加载数据 - 群组
				new MyAsyncTaskGetGroupList(true).execute();
			}

			viewNormal.setVisibility(View.GONE);
			viewGroup.setVisibility(View.VISIBLE);
			viewHelp.setVisibility(View.GONE);

			titleRightButton.setVisibility(View.VISIBLE);
			titleRightButton.setOnClickListener(this);
			titleRightButton.getChildAt(0)
					.setBackgroundResource(R.drawable.icon_more);

		} else {
			noticeNormal.setBackgroundResource(R.drawable.left_border_normal);
			noticeNormal.setTextColor(getResources().getColor(R.color.blue));

			noticeGroup.setBackgroundResource(R.drawable.border_normal);
			noticeGroup.setTextColor(getResources().getColor(R.color.blue));

			noticeHelp
					.setBackgroundResource(R.drawable.right_border_selected);
			noticeHelp.setTextColor(getResources().getColor(R.color.white));

			// 加载数据库内容
			initDataFromDB();
			if ((needrefreshHelp || helpList == null || helpList.size() == 0) && CheckUtils.checkNetwork(getActivity())) {
				needrefreshHelp = false;
				// The help list always restarts from the first page when refetched on a tab
				// switch.
				pageNo = 0;
				// 开始加载数据 - 求助
				new MyAsyncTaskGetHelpList(curHelpType,true).execute();
			}
			viewNormal.setVisibility(View.GONE);
			viewGroup.setVisibility(View.GONE);
			viewHelp.setVisibility(View.VISIBLE);

			titleRightButton.setVisibility(View.VISIBLE);
			titleRightButton.setOnClickListener(this);
			titleRightButton.getChildAt(0)
					.setBackgroundResource(R.drawable.add_white);

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			getActivity().finish();
			break;
		case R.id.notice:
			setDisplayMode(0);
			break;
		case R.id.group:
			setDisplayMode(1);
			break;
		case R.id.help:
			setDisplayMode(2);
			break;
		case R.id.right_button:
			// Posting help requires a hospital name in the stored user profile; without it a
			// dialog is shown and the switch is left with break.
			if (currentMode == 2) {
				// 检查用户信息是否完整，如果不完整，弹出提示对话框
				SharedPreferences settings = getActivity()
						.getSharedPreferences("userInfo", 0);
				UserModel u = new UserModel(settings);

				if (TextUtils.isEmpty(u.getHospitalName())) {
					CommonUtils.showPrivateInfoDialog(getActivity());
					break;
				}
				Intent intent = new Intent(getActivity(), SendHelpActivity.class);
				startActivity(intent);
			} else if (currentMode == 1) { // 群中的弹出窗
				showPopWindow();
			} else if (currentMode == 0) { // 消息中的弹出窗 - 清空消息
				showClearMessagePopWindow();
			}
			break;
		case R.id.btn_selection:
			showDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * 创建群组的弹出窗口
	 */
	private void showPopWindow() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View popupWindow_view = inflater.inflate(
				R.layout.popwindow_with_image, null, false);
		popupWindow = new PopupWindow(popupWindow_view,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.AnimationFade);
		popupWindow.showAsDropDown(clickOnPopView, -150,
				CommonUtils.dip2px(popupWindow_view.getContext(), 20));
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();

		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((popupWindow != null) && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});

		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);

		popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int i = keyCode;
				if (i == KeyEvent.KEYCODE_BACK) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
					}
				}
				return false;
			}
		});

		View view1 = popupWindow_view.findViewById(R.id.view_1);
		view1.setVisibility(View.VISIBLE);
		ImageView view2 = (ImageView) popupWindow_view.findViewById(R.id.image_1);
		view2.setBackgroundResource(R.drawable.icon_add_group);
		TextView text3 = (TextView) popupWindow_view.findViewById(R.id.name_1);
		text3.setText("创建群");
		// Opens group creation, then closes the popup.
		view1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(getActivity(), AddGroupActivity.class);
				startActivity(intent);
				popupWindow.dismiss();
			}
		});

		View view3 = popupWindow_view.findViewById(R.id.view_2);
		view3.setVisibility(View.VISIBLE);
		ImageView view4 = (ImageView) popupWindow_view.findViewById(R.id.image_2);
		view4.setBackgroundResource(R.drawable.icon_search_group);
		TextView text4 = (TextView) popupWindow_view.findViewById(R.id.name_2);
		text4.setText("查找群");
		// Opens the search screen in new-group mode, tagged with the current tab.
		view3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(getActivity(), NoticeSearchActivity.class);
				intent.putExtra("type", currentMode);
				intent.putExtra("groupMode", "searchNewGroup");
				startActivity(intent);
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * 清空消息的弹出窗口
	 */
	private void showClearMessagePopWindow() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View popupWindow_view = inflater.inflate(
				R.layout.popwindow_with_image, null, false);
		popupWindow = new PopupWindow(popupWindow_view,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.AnimationFade);
		popupWindow.showAsDropDown(clickOnPopView, -150,
				CommonUtils.dip2px(popupWindow_view.getContext(), 20));
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();

		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((popupWindow != null) && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});

		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);

		popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int i = keyCode;
				if (i == KeyEvent.KEYCODE_BACK) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
					}
				}
				return false;
			}
		});

		View view1 = popupWindow_view.findViewById(R.id.view_1);
		view1.setVisibility(View.VISIBLE);
		ImageView view2 = (ImageView) popupWindow_view.findViewById(R.id.image_1);
		TextView text3 = (TextView) popupWindow_view.findViewById(R.id.name_1);
		text3.setText("清空已读");
		view1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发出清空请求
				new MyAsyncClearMessage(true).execute();
				popupWindow.dismiss();
			}
		});

		View view3 = popupWindow_view.findViewById(R.id.view_2);
		view3.setVisibility(View.GONE);
	}

	/**
	 * 筛选功能的实现
	 */
	private void showDialog() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View popupWindow_view = inflater.inflate(R.layout.popwindow_screen,
				null, false);
		popupWindow_screen = CommonUtils.showPopwindowList(popupWindow_view,
				clickOnPopView_screen);
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((popupWindow_screen != null)
						&& popupWindow_screen.isShowing()) {
					popupWindow_screen.dismiss();
					popupWindow_screen = null;
				}
				return false;
			}
		});
		listGetTag.clear();
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", "0");
		map.put("name", "全部");
		listGetTag.add(map);

		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("id", "1");
		map1.put("name", "系统信息");
		listGetTag.add(map1);
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("id", "2");
		map2.put("name", "个人私信");
		listGetTag.add(map2);
		Map<String, String> map3 = new HashMap<String, String>();
		map3.put("id", "3");
		map3.put("name", "短消息");
		listGetTag.add(map3);

		Map<String, String> map4 = new HashMap<String, String>();
		map4.put("id", "4");
		map4.put("name", "求助消息");
		listGetTag.add(map4);
		ListView mListView = (ListView) popupWindow_view
				.findViewById(R.id.studyPictureTagListView);
		ScreenNoticeAdapter moreAdapter = new ScreenNoticeAdapter(
				getActivity(), listGetTag);
		mListView.setAdapter(moreAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				popupWindow_screen.dismiss();
			}
		});
	}

	/**
	 * Only RESULT_OK results are applied, and each branch edits the row at currentPosition in
	 * normalList.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			/**
			 * 普通聊天和群会话返回，更新聊天记录和时间
			 */
			if (requestCode == 10 || requestCode == 30) {
				// 普通聊天
				String messageContent = data.getStringExtra("messageContent");
				String time = data.getStringExtra("time");
				if (normalList != null) {
					// The size check stops a get on an empty list.
					if(normalList.size() > 0 && normalList.get(currentPosition) != null)
					{
						normalList.get(currentPosition)
						.put("message", messageContent);
						
						normalList.get(currentPosition).put("dateTime", time);
						normalList.get(currentPosition).put("isRead", "1");
						normalAdapter.notifyDataSetChanged();
					}
				}
			}

			/**
			 * 讨论界面的返回，更新对应列表信息
			 */
			if (requestCode == 20) {
				System.out.println("currentPosition:" + currentPosition);
				String deleted = data.getStringExtra("deleted");
				final String hc = data.getStringExtra("helpCode");

				// 当前帮助已删除
				if ("1".equals(deleted)) {
					// 发送删除请求
					new NoticeListAdapter.MyAsyncTaskRemoveMessage(hc).execute();
					if (currentPosition >= 0 && currentPosition < normalList.size() && hc != null
							&& hc.equals("" + normalList.get(currentPosition).get("messageCode"))) {
						normalList.remove(currentPosition);
						normalAdapter.notifyDataSetChanged();
					}
				} else {
					// 当前帮助未被删除，刷新主界面
					String messageContent = data.getStringExtra("messageContent");
					String fromUserName = data.getStringExtra("fromUserName");
					String time = data.getStringExtra("time");

					if (normalList != null) {
						if (normalList.size() > 0 && normalList.get(currentPosition) != null) {
							normalList.get(currentPosition).put("lastReplyUserName",fromUserName);
							normalList.get(currentPosition).put("lastReplyMessage", messageContent);
							
							normalList.get(currentPosition).put("dateTime", time);
							normalList.get(currentPosition).put("dateTime", time);
							normalList.get(currentPosition).put("isRead", "1");
							normalAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 从本地数据库中获取数据
	 */
	private void initDataFromDB() {
		Map<String, String> params = new HashMap<String, String>();
		List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
		if (currentMode == 0) {

			tempList = dbManager.query("table_recent_message", params);
			normalList.clear();
			normalList.addAll(tempList);
			normalAdapter.notifyDataSetChanged();

		} else if (currentMode == 1) {
			tempList = dbManager.query("table_group_list", params);
			groupList.clear();
			groupList.addAll(tempList);
			groupAdapter.notifyDataSetChanged();
		} else if (currentMode == 2) {
			params.put("type", curHelpType + "");
			tempList = dbManager.query("table_help_list", params);
			helpList.clear();
			helpList.addAll(tempList);
			helpAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Rewrites the current tab's cache by delete-then-insert. For help only rows of the current
	 * category are deleted, so cached pages of other categories remain.
	 */
	private void insertIntoDB() {
		// 数据库插入操作
		Map<String, String> params = new HashMap<String, String>();
		if (currentMode == 0) {
			// 先删除，再插入更新
			dbManager.delete("table_recent_message", params);
			dbManager.insert("table_recent_message", normalList);

		} else if (currentMode == 1) {
			dbManager.delete("table_group_list", params);
			dbManager.insert("table_group_list", groupList);
		} else if (currentMode == 2) {
			// 删除对应类型的数据，再插入更新
			params.put("type", curHelpType + "");
			dbManager.delete("table_help_list", params);
			dbManager.insert("table_help_list", helpList);
		}

	}

	// 响应后退键事件
	@Override
	protected boolean onBackPressed() {
		return false;
	}

	/**
	 * 通知铃声
	 */
	public MediaPlayer ring() throws Exception, IOException {
		// 若无声音，也会有短暂震动
		Vibrator vib = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);

		long[] pattern = { 100, 400, 100, 400, 100, 400, 100, 400, 100, 400,
				100, 400 };
		vib.vibrate(pattern, -1);

		// 默认闹钟铃声
		Uri ringTone = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM);
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(getActivity(), ringTone);

		AudioManager volMgr = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);

		// 通知音量,若为0，保留震动
		if (volMgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
			// 使用通知音频流播放
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mp.setLooping(false);
			mp.prepare();
			mp.start();
		}
		return mp;
	}

	/**
	 * 消息广播接收者
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("msg");
			if (!TextUtils.isEmpty(message)) {
				Log.i("devlog", TAG + "---onReceive---" + message);
				StreamXMLBean xmlBean = XStreamUtil
						.convertXMLtoBean(message);
				int type;
				ChatBean chatBean = xmlBean.getChat();
				HelpBean helpBean = xmlBean.getHelp();
				AddFriendBean friendBean = xmlBean.getFriend();
				if (chatBean != null) {
					if (chatBean.getType() != 1) {
						// 普通聊天
						type = MessageCenterEnum.DIALOG.getValue();
						if (normalAdapter != null) {
							normalAdapter.addFirst(type, chatBean);
						}
					}
				} else if (helpBean != null) {
					// 来自求助
					type = MessageCenterEnum.HELP.getValue();
					if (normalAdapter != null) {
						normalAdapter.addFirst(type, helpBean);
					}

					// 若是老师响应，发出声音，延迟发出声音,但最后只能是最后一人播放完成
					if (helpBean.getReplyToRole() == UserRole.PROFESSOR
							.getValue()) {
						try {
							// Each professor reply starts a fresh reminder; setting flag on the
							// previous thread makes it return at its next loop check, which may
							// come only after its current sleep.
							if (myThread == null) {
								myThread = new MyThread();
								myThread.start();
							} else {
								myThread.flag = true;
								myThread = new MyThread();
								myThread.start();
							}
						} catch (Exception e) {
						}
						
					}
				} else if (friendBean != null) {
					// 添加好友消息
					type = MessageCenterEnum.ADDFRIEND.getValue();
					if (normalAdapter != null) {
						normalAdapter.addFirst(type, friendBean);
					}

				}
			}
		}
	}

	/**
	 * 清空已读消息记录
	 */
	private class MyAsyncClearMessage extends AsyncTask<Void, Void, Boolean> {
		private boolean isRead;

		public MyAsyncClearMessage(boolean isread) {
			this.isRead = isread;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = true;
			try {
				String resultData = HttpUtils.executeHttpPost(
						"http://www.appserver.example/rest/message/deleteAll", "isRead=" + isRead);
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// 重新刷新消息列表
			new MyAsyncTaskGetContent(true, myTag).execute();
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * 用于标记群已访问
	 */
	private class MyAsyncMarkGroupVisitMessage extends
			AsyncTask<Void, Void, Boolean> {
		private String groupId;

		public MyAsyncMarkGroupVisitMessage(String gid) {
			groupId = gid;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = true;
			try {
				String resultData = HttpUtils.executeHttpPost(
						"http://www.appserver.example/rest/group/updatevisit", "groupId=" + groupId);
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * 用于使消息变为已读
	 */
	private class MyAsyncMarkMessage extends AsyncTask<Void, Void, Boolean> {
		private String messageIds;

		public MyAsyncMarkMessage(String mIds) {
			messageIds = mIds;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = true;
			try {
				String resultData = HttpUtils.executeHttpPost(
						"http://www.appserver.example/rest/message/readstatus", "id=" + messageIds);
				Log.i("devlog", "标记消息已读 resultData---" + resultData);
				jsonObject = new JSONObject(resultData);

				// 发出广播更新状态
				Intent it = new Intent();
				it.setAction("net.fenlalor.alert");
				getActivity().sendBroadcast(it);
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * 对应“消息列表”界面的获取网络内容线程
	 */
	protected class MyAsyncTaskGetContent extends
			AsyncTask<Void, Void, Boolean> {
		private Boolean needClear = false;
		private JSONObject json;

		public MyAsyncTaskGetContent(Boolean needClear, int badType) {
			this.needClear = needClear;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = true;
			String resultData = HttpUtils.executeHttpGet(
					"http://www.appserver.example/rest/message/list", "");
			try {
				json = new JSONObject(resultData);
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					if (json.getString("result").equals("200")) {
						JSONArray jArray = new JSONArray(
								json.getString("data"));
						// Builds rows and notifies the adapter while holding the fragment lock,
						// the same lock the other fetch tasks take.
						synchronized (NoticeFragment.this) {
							if (needClear && normalList != null) {
								normalList.clear();
								
							}
							// Each fetch restarts unread tracking, so moveItem begins again at the
							// first unread row.
							if (unRead != null) {
								unRead.clear();
								jumpItem = 0;
							}
							for (int i = 0; i < jArray.length(); i++) {
								Map<String, Object> detail = new HashMap<String, Object>();
								JSONObject temp = jArray.getJSONObject(i);

								// The "message" field is itself a JSON string and is parsed a
								// second time.
								JSONObject jl = new JSONObject(temp.get("message").toString());

								int type = Integer.parseInt("" + temp.get("type"));
								detail.put("messageId", temp.get("id"));
								detail.put("type", type);
								detail.put("isRead", temp.getString("isRead"));
								System.out.println("type:" + type + ", isRead:" + temp.get("isRead"));
								// 未读消息的数组下标
								if (temp.get("isRead").equals(0)) {
									// Stores the index within this response; it matches the
									// normalList index only when the list was cleared first.
									unRead.add(i);
								}
								// 若是一般消息
								if (type == MessageCenterEnum.DIALOG.getValue()) {
									detail.put("messageCode", temp.get("messageCode"));
									detail.put("message", jl.get("content"));
									detail.put("fromUserId", jl.get("userId"));
									detail.put("fromUserName", jl.get("userName"));
									try {
										detail.put("fromFaceUrl", jl.get("faceUrl"));
									} catch (Exception e) {
									}
									detail.put("refType", jl.get("refType"));
									detail.put("direction", jl.get("direction"));
								} else if (type == MessageCenterEnum.HELP.getValue()) {
									detail.put("messageCode",
											jl.get("helpcode"));
									detail.put("helptitle", jl.get("title"));
									detail.put("fromUserId",
											jl.get("sendUser"));
									detail.put("fromUserName",
											jl.get("sendUserName"));
									detail.put("fromFaceUrl",
											jl.get("sendFaceUrl"));
									detail.put("lastReplyUserName",
											jl.get("lastAnswerUserName"));
									detail.put("lastReplyMessage",
											jl.get("lastAnswerContent"));
								} else if (type == MessageCenterEnum.GROUP.getValue()) {
									detail.put("messageCode", jl.get("groupId"));
									detail.put("groupId", jl.get("groupId"));
									detail.put("groupName", jl.get("groupName"));
									detail.put("groupFaceUrl", jl.get("groupFaceUrl"));
									detail.put("message", jl.get("content"));
								} else if (type == MessageCenterEnum.ADDFRIEND.getValue()) {
									detail.put("messageCode",
											temp.get("messageCode"));
									detail.put("fromUserId", jl.get("from"));
									detail.put("fromUserName",
											jl.get("fromName"));
									detail.put("fromFaceUrl",
											jl.get("fromFaceUrl"));
								} else {
									// 判断格式
									int fomatter = Integer.parseInt("" + temp.get("fomatter"));
									detail.put("fomatter", fomatter);
									if (fomatter == 0) {
										// fomatter 0类型，加群信息字段赋值
										detail.put("approveUserName",
												jl.get("approveUserName"));
										detail.put("groupId",
												jl.get("groupId"));
										detail.put("groupName",
												jl.get("groupName"));
										detail.put("joinUserId",
												jl.get("joinUserId"));
										detail.put("joinUserName",
												jl.get("joinUserName"));
										detail.put("joinUserFace",
												jl.get("joinUserFaceUrl"));
										detail.put("status",
												jl.get("status"));
										detail.put("messageCode",
												temp.get("messageCode"));
									} else if (fomatter == 1) {
										// 格式1，无字段赋值
									} else {
										// 其他格式，普通类型字段赋值
										detail.put("messageCode", temp.get("messageCode"));
										detail.put("message",
												jl.get("content"));
										detail.put("fromUserId",
												jl.get("fromUserId"));
										detail.put("fromUserName",
												jl.get("fromUserName"));
										detail.put("refId",
												jl.get("refId"));
										detail.put("refType",
												jl.get("refType"));
										detail.put("refText",
												jl.get("refText"));
										detail.put("refTypeName",
												jl.get("refTypeName"));
										detail.put("toUserId",
												jl.get("toUserId"));
										detail.put("toUserName",
												jl.get("toUserName"));
									}
								}
								// Every row gets a dateTime, whatever its type.
								detail.put("dateTime", temp.get("sendTime"));

								if (normalList != null) {
									normalList.add(detail);
								}
							}
							
							// 记录未读数量
							unReadSize = unRead.size();

							normalAdapter.notifyDataSetChanged();
						}

						// The cache is replaced only after a 200 result, so a failed fetch leaves
						// the last stored messages in place.
						onLoad();
						// 先删除，再插入更新
						Map<String, String> params = new HashMap<String, String>();
						dbManager.delete("table_recent_message", params);
						dbManager.insert("table_recent_message", normalList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs on every outcome so a failed or rejected fetch still stops the spinners.
			listViewNormal.stopRefresh();
			listViewNormal.stopLoadMore();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * 对应“群列表”界面的获取网络内容线程
	 * 
	 * @abstract this method is used to get list data
	 */
	protected class MyAsyncTaskGetGroupList extends
			AsyncTask<Void, Void, Boolean> {
		private JSONObject json;

		// UI需要的内容
		private Boolean needClear = false;

		public MyAsyncTaskGetGroupList(Boolean needClear) {
			this.needClear = needClear;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = true;
			String resultData = HttpUtils.executeHttpGet(
					"http://www.appserver.example/rest/group/list", "");
			try {
				json = new JSONObject(resultData);
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					if (json.getString("result").equals("200")) {
						JSONArray jArray = new JSONArray(json.getString("data"));
						synchronized (NoticeFragment.this) {
							if (needClear && groupList != null) {
								groupList.clear();
							}
							for (int i = 0; i < jArray.length(); i++) {
								Map<String, Object> detail = new HashMap<String, Object>();
								JSONObject temp = jArray.getJSONObject(i);
								detail.put("groupID", temp.getString("id"));
								detail.put("headImg", temp.getString("coverUrl"));
								detail.put("members", temp.getString("members"));
								detail.put("name", temp.getString("groupName"));
								detail.put("groupdesc",temp.getString("groupdesc"));
								if (groupList != null) {
									groupList.add(detail);
								}
							}
							// insertIntoDB picks its table from currentMode when this finishes,
							// not from the task.
							insertIntoDB();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The adapter refresh and clearing needRefresh happen whenever the reply parsed,
				// even if its result code was not 200.
				groupAdapter.notifyDataSetChanged();
				needRefresh = false;
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 对应“求助列表”界面的获取网络内容线程
	 * 
	 * @abstract this method is used to get list data
	 * 
	 */
	protected class MyAsyncTaskGetHelpList extends
			AsyncTask<Void, Void, Boolean> {
		private JSONObject json = new JSONObject();

		private String searchKey = "";
		private int type = 0;

		// UI需要的内容
		private Boolean needClear = false;

		public MyAsyncTaskGetHelpList(int type, Boolean needClear) {
			this.type = type;
			this.needClear = needClear;
		}

		public MyAsyncTaskGetHelpList(Boolean needClear) {
			this.needClear = needClear;
		}

		public MyAsyncTaskGetHelpList(String searchKey, int type,Boolean needClear) {
			this.type = type;
			this.searchKey = searchKey;
			this.needClear = needClear;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = true;
			String resultData = HttpUtils.executeHttpGet(
					"http://www.appserver.example/rest/help/list", "type=" + type + "&searchKey="
							+ searchKey + "&pageNo=" + pageNo + "&pageSize="
							+ pageSize);
			try {
				json = new JSONObject(resultData);
			} catch (Exception e) {
				e.printStackTrace();
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					if (json.getString("result").equals("200")) {
						synchronized (NoticeFragment.this) {
							JSONObject pageJsonObject = json
									.getJSONObject("data");
							JSONArray jsonArray = new JSONArray(pageJsonObject
									.getString("data"));
							// pageNo advances only on a non-empty page: from 0, a page of 15 rows
							// sets it to 1, so the next load-more asks for page 1; an empty page
							// leaves it unchanged.
							if (jsonArray.length() > 0)
								pageNo++;
							// Clearing happens after the page parsed, so a bad reply never empties
							// the visible list.
							if (needClear && helpList != null) {
								helpList.clear();
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = jsonArray.getJSONObject(i);
								Map<String, Object> detail = new HashMap<String, Object>();
								detail.put("fromUserName",
										temp.getString("sendUserName"));
								detail.put("fromUserId",
										temp.getString("sendUser"));
								detail.put("helpTitle", temp.getString("title"));
								detail.put("helpContent", temp.getString("words"));
								detail.put("thumbnailUrls",
										temp.getString("imageThumbnails"));
								detail.put("originalUrls",
										temp.getString("imageUrls"));
								detail.put("helpStatus",
										temp.getString("status"));
								detail.put("headImg",
										temp.getString("sendFaceUrl"));
								detail.put("helpId", temp.getString("id"));
								detail.put("helpCode",
										temp.getString("helpcode"));
								// Rows are tagged with curHelpType rather than this task's type,
								// so insertIntoDB's delete by curHelpType matches the rows it
								// writes.
								detail.put("type", curHelpType + "");
								if (helpList != null) {
									helpList.add(detail);
								}
							}
							helpAdapter.notifyDataSetChanged();
							onLoad();
							// Like the group task, the table written depends on currentMode at
							// completion.
							insertIntoDB();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 提醒线程：不在前台或屏幕关闭时，声音震动提醒，最多5次
	 * 
	 */
	static class MyThread extends Thread {
		public Boolean flag = false;

		@Override
		public synchronized void run() {
			super.run();
			// 每次提醒次数递增，间隔递增
			for (int i = 0; i < 5; i++) {
				if (!flag
						&& (!isRunningForeground() || !isScreenOn())) {
					for (int j = 0; j <= i; j++)
						beepManager.playBeepSoundAndVibrate();
					try {
						Thread.sleep(i * 10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else
					return;
			}
		}

		/**
		 * True when the top activity of the most recent task belongs to this app's package.
		 */
		private boolean isRunningForeground() {
			ActivityManager am = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			// 获取最近启动的任务，注意：数量1，一个任务可能会有多个Activity
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			String currentPackageName = cn.getPackageName();
			if (!TextUtils.isEmpty(currentPackageName)
					&& currentPackageName.equals(mContext.getPackageName())) {
				return true;
			}
			return false;
		}

		private boolean isScreenOn() {
			PowerManager pm = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();

			return isScreenOn;
		}
	}

	/**
	 * Index in normalList of the last row tapped on the message tab; onActivityResult edits that
	 * row.
	 */
	private int currentPosition;

	/**
	 * Scrolls to the next unread row and wraps around. With unRead = [2, 5, 9]: jumpItem 0 selects
	 * 3, 1 selects 6, 2 selects 10, then 3 wraps to 0. Before any fetch both values are -1: -1 %
	 * -1 gives 0 and the unReadSize > 0 check stops the jump.
	 */
	public void moveItem() {
		// 无未读时，不需要移动
		if (unReadSize == 0) {
			return;
		}
		if (jumpItem >=  unReadSize)
			jumpItem = jumpItem % unReadSize;
		// 若存在未读，定位到下一个未读项
		if (unRead != null && unReadSize > 0) {
			// +1 skips the list header row.
			listViewNormal.setSelection(unRead.get(jumpItem) + 1);
			jumpItem++;
		}
	}
}
