/*
 * Drives a three-tab social screen: a paged moment feed, a list of groups, and a contacts area
 * whose ViewPager holds four contact lists. Each tab first shows rows cached in DBManager tables.
 * It then refreshes them through AsyncTask subclasses that call HTTP endpoints, parse the JSON
 * reply on the UI thread, append rows to the list an adapter holds and write that list back to the
 * cache. setDisplayMode switches tabs, and setIndicator switches contact pages, mapping a pager
 * position to a server type through indicatorIdList. The shared fields choice, pageNo and
 * contactPageNos carry paging state between the refresh listeners and the tasks, and onDestroy
 * nulls the data lists, which the tasks check before adding rows.
 */
package net.fenlalor.cloudapp.home;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.NoteDetailActivity;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.contact.AddFriendActivity;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.notice.AddGroupActivity;
import net.fenlalor.cloudapp.notice.GroupChatClient;
import net.fenlalor.cloudapp.notice.GroupListAdapter;
import net.fenlalor.cloudapp.notice.NoticeSearchActivity;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.InputTextBox;
import net.fenlalor.cloudapp.view.PullToRefreshView;
import net.fenlalor.cloudapp.view.PullToRefreshView.OnFooterRefreshListener;
import net.fenlalor.cloudapp.view.PullToRefreshView.OnHeaderRefreshListener;
import net.fenlalor.cloudapp.view.XListView;
import net.fenlalor.cloudapp.view.XListView.IXListViewListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, the feed's XListView listener and the pull-to-refresh listener
 * for the group list and all four contact pages, so the header and footer callbacks serve the
 * group view and the current contact page together.
 */
public class MomentFragment extends BackHandledFragment implements OnClickListener, IXListViewListener, OnHeaderRefreshListener, OnFooterRefreshListener {

    /**
     * Static lock taken by insertIntoDB(int), so cache rewrites of the contact table from any
     * instance of this fragment run their delete and insert steps one instance at a time.
     */
    private static Object object = new Object();
    private TextView circleGroup;
    private TextView circleDoing;
    private TextView circleContact;
    private LinearLayout returnBack = null;
    private LinearLayout rightButton = null;
    private TextView title = null;
    /**
     * Static, so once any instance has loaded groups the flag stays false for later instances;
     * setDisplayMode still fetches when groupList is empty, which it is in a new instance.
     */
    private static Boolean needrefreshGroup = true;
    private static Boolean needrefreshContact = true;
    private View rootView = null;
    private View viewGroup;
    private View viewDoing;
    private View viewContact;
    /**
     * Reply of the last feed request: MyAsyncTaskGetContent writes it in the background and reads
     * it in onPostExecute, while the other tasks keep their own reply fields.
     */
    private JSONObject jsonObject = null;
    /**
     * pageSize is also sent with contact requests; pageNo is the next feed page to request and
     * only grows when a page comes back with rows.
     */
    private int pageSize = 15, pageNo = 0; // the feed's page
    /**
     * Indexed by server type 0 to 3 (the value of choice), not by pager position; clearData resets
     * the current type's entry to 0.
     */
    private int[] contactPageNos = new int[4]; // each contact list's page, by type
    private InputTextBox inputTextBox = null;
    private RelativeLayout layoutview = null;

    DBManager dbManager = null;

    /**
     * Instance flag: the first switch to the feed tab fetches from the network, and later switches
     * only fetch when the feed is empty.
     */
    private Boolean needrefreshDoing = true;
    /**
     * 0 is the feed, 1 the groups, anything else the contacts; set by setDisplayMode and read by
     * the right button handler.
     */
    private int currentMode = 0;
    private XListView xListView = null;
    private MomentListAdapter momentAdapter = null;
    /**
     * Compared by reference with momentList after each feed load: initDataFromDB() replaces
     * momentList with a new list from the cache, so when the two differ a new adapter is built
     * around the current list.
     */
    private List<Map<String, String>> momentAdapterList = null; // the list the feed adapter shows
    /**
     * Feed rows as string maps; replaced wholesale by initDataFromDB() and appended to by
     * MyAsyncTaskGetContent.
     */
    private List<Map<String, String>> momentList = new ArrayList<Map<String, String>>();
    /**
     * The same array object is passed to every MomentListAdapter this fragment builds, including
     * the ones built after a feed reload.
     */
    private String circleIdAndCommentId[] = new String[2];
    private Handler mHandler;
    private String[] data = null;
    private ListView listViewGroup;
    private GroupListAdapter groupAdapter;
    private List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
    private PopupWindow popupWindow;
    private View clickOnPopView = null;
    private PopupWindow popupWindow_screen;
    private View clickOnPopView_screen = null;

    private ConatctListAdapter professorAdapter = null;
    private List<Map<String, Object>> dataListProfessor = new ArrayList<Map<String, Object>>();
    private ConatctListAdapter friendAdapter = null;
    private List<Map<String, Object>> dataListFriend = new ArrayList<Map<String, Object>>();
    private ConatctListAdapter focusAdapter = null;
    private List<Map<String, Object>> dataListFocus = new ArrayList<Map<String, Object>>();
    private ConatctListAdapter fanAdapter = null;
    private List<Map<String, Object>> dataListFan = new ArrayList<Map<String, Object>>();

    private ViewPager viewPager = null;
    private List<View> viewPaperList = new ArrayList<View>();
    private List<TextView> typeList = null;
    /**
     * Maps pager position to server type: position 0 (professor) is type 3, 1 (friends) type 0, 2
     * (focus) type 1, 3 (fan) type 2. Example: selecting position 2 sets choice to 1.
     */
    private int[] indicatorIdList = { 3, 0, 1, 2 };
    /**
     * Indexed by pager position; true once a page has been loaded, so returning to it reuses the
     * list instead of fetching again.
     */
    private Boolean[] isRequested = { false, false, false, false };
    /**
     * Filled in initViewPaper in server-type order (friend, focus, fan, professor), so
     * refreshIndicator.get(choice) returns the pull view of the visible page.
     */
    private List<PullToRefreshView> refreshIndicator = new ArrayList<PullToRefreshView>();

    private PullToRefreshView mPullToRefreshViewProfessor;
    private PullToRefreshView mPullToRefreshViewFriend;
    private PullToRefreshView mPullToRefreshViewFocus;
    private PullToRefreshView mPullToRefreshViewFan;
    private PullToRefreshView mGroupRefreshView;

    /**
     * Server type of the visible contact page; starts at 3 and is set by setIndicator from
     * indicatorIdList. clearData, the refresh callbacks and the search watcher all act on this
     * type.
     */
    private int choice = 3;
    private EditText searchText = null;
    /**
     * Kept so the next edit of the search box can cancel the request still in flight before
     * starting another.
     */
    private MyAsyncTaskChangeRecommend searchTask = null;
    private String isFocus = null;
    /**
     * Request code for the add-friend screen; onActivityResult doesn't check request codes.
     */
    private static int REQUEST_CONTACT = 3;
    private boolean focusState = false;
    
    public static MomentFragment newInstance() {
        MomentFragment fragment = new MomentFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // handler and dbManager are created before initView, because initView reads the cache and
        // may start tasks and delayed runnables. When online, the server is then told the moment
        // screen was visited.
        rootView = inflater.inflate(R.layout.fragement_moment, container, false);
        mHandler = new Handler();
        dbManager = new DBManager(getActivity(), config.DATABASE_VERSION);
        initView();
        if (CheckUtils.checkNetwork(getActivity())) {
            new MyAsyncTaskUpdateVisitTime().execute();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity.needRefreshMoment is a flag set from outside: when true, the feed restarts
        // from page 0 with a clearing reload and the visit is reported again, then the flag is
        // reset so later resumes don't refetch.
        if (MainActivity.needRefreshMoment) {
            pageNo = 0;
            new MyAsyncTaskGetContent(true).execute();
            new MyAsyncTaskUpdateVisitTime().execute();
            MainActivity.setNeedRefreshMoment(false);
        }
    }

    @Override
    public void onDestroy() {
        // Clears and nulls the lists; tasks that finish afterwards check momentList, groupList and
        // the contact lists for null before adding rows, and onHeaderRefresh checks
        // refreshIndicator.
        super.onDestroy();
        if (momentList != null) {
            momentList.clear();
            momentList = null;
        }
        if (groupList != null) {
            groupList.clear();
            groupList = null;
        }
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

        if (viewPaperList != null) {
            viewPaperList.clear();
            viewPaperList = null;
        }
        if (typeList != null) {
            typeList.clear();
            typeList = null;
        }
        if (refreshIndicator != null) {
            refreshIndicator.clear();
            refreshIndicator = null;
        }
    }

    private void initView() {
        // Wires the title bar, comment input box, feed, group list and contact views, then selects
        // the focus page (position 2, type 1) and finally the tab given by the showMode argument,
        // 0 when absent.
        returnBack = (LinearLayout) rootView.findViewById(R.id.returnBack);
        returnBack.setOnClickListener(this);
        returnBack.setVisibility(View.VISIBLE);

        rightButton = (LinearLayout) rootView.findViewById(R.id.right_button);
        ((ImageView) rightButton.getChildAt(0)).setBackgroundResource(R.drawable.icon_add_moment);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);
        // clickOnPopView is the anchor for the group menu that showPopWindow opens.
        clickOnPopView = rightButton;
        title = (TextView) rootView.findViewById(R.id.title_value);
        title.setText(R.string.momentBlock);

        layoutview = (RelativeLayout) rootView.findViewById(R.id.layoutview);
        layoutview.setOnClickListener(this);

        inputTextBox = new InputTextBox(getActivity(), rootView);
        inputTextBox.getNewCommentBtn().setOnClickListener(this);

        // Loads the cached feed before the adapter below is built, so the feed first shows cached
        // rows.
        initDataFromDB();

        // 第一个item：分享动态
        circleDoing = (TextView) rootView.findViewById(R.id.doing);
        circleDoing.setOnClickListener(this);
        viewDoing = rootView.findViewById(R.id.circle_view_doing);

        xListView = (XListView) rootView.findViewById(R.id.refreshable_momentlist_view);
        xListView.setXListViewListener(this);
        xListView.setPullLoadEnable(true);
        xListView.setPullRefreshEnable(true);
        // momentAdapterList is still null here, so the first successful feed load replaces this
        // adapter with one built around the then current momentList.
        momentAdapter = new MomentListAdapter(getActivity(), momentList, inputTextBox, circleIdAndCommentId);
        xListView.setAdapter(momentAdapter);
        // 第二个item：圈子
        circleGroup = (TextView) rootView.findViewById(R.id.group);
        circleGroup.setOnClickListener(MomentFragment.this);
        listViewGroup = (ListView) rootView.findViewById(R.id.listview_group);
        groupAdapter = new GroupListAdapter(getActivity(), groupList);
        listViewGroup.setAdapter(groupAdapter);
        viewGroup = rootView.findViewById(R.id.circle_view_group);
        mGroupRefreshView = (PullToRefreshView) rootView.findViewById(R.id.group_refresh_view);
        mGroupRefreshView.setOnHeaderRefreshListener(MomentFragment.this);
        mGroupRefreshView.setOnFooterRefreshListener(MomentFragment.this);
        mGroupRefreshView.setLastUpdated(new Date().toLocaleString());
        listViewGroup.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes groupList directly, so groupList must be the same list the
                // adapter shows; the group's id and name go to the chat screen.
                Intent intent = new Intent(getActivity(), GroupChatClient.class);
                intent.putExtra("groupId", groupList.get(position).get("groupID").toString());
                intent.putExtra("groupName", groupList.get(position).get("name").toString());
                startActivity(intent);
            }
        });
        // 第三个item：联系人
        circleContact = (TextView) rootView.findViewById(R.id.contact);
        circleContact.setOnClickListener(this);
        viewContact = rootView.findViewById(R.id.circle_view_contact);
        /**
         * 编辑框输入搜索
         */
        searchText = (EditText) viewContact.findViewById(R.id.search_value);
        searchText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit restarts the current page's list: the previous search is cancelled,
                // the list and its page counter are cleared, and page 0 of type choice is
                // requested with the new text as searchKey.
                if (searchTask != null) {
                    searchTask.cancel(true);
                }
                clearData();
                searchTask = new MyAsyncTaskChangeRecommend(choice);
                searchTask.execute();
            }
        });
        // typeList is built in pager order (professor, friends, focus, fan), which setIndicator
        // relies on when it highlights the tab at a given position.
        typeList = new ArrayList<TextView>();
        TextView professor = (TextView) viewContact.findViewById(R.id.professor_page);
        professor.setOnClickListener(this);
        typeList.add(professor);
        TextView friends = (TextView) viewContact.findViewById(R.id.friends_page);
        friends.setOnClickListener(this);
        typeList.add(friends);
        TextView focus = (TextView) viewContact.findViewById(R.id.focus_page);
        focus.setOnClickListener(this);
        typeList.add(focus);
        TextView fan = (TextView) viewContact.findViewById(R.id.fan_page);
        fan.setOnClickListener(this);
        typeList.add(fan);
        // initViewPaper must run before setIndicator, which uses the adapters and lists it
        // creates.
        initViewPaper();
        // Opens on the focus page: online this loads type 1 from the server, offline from the
        // cache.
        setIndicator(2);
        int showMode = 0;
        Bundle bundle = getArguments();
        if (bundle != null) {
            showMode = bundle.getInt("showMode", 0);
        }
        // setDisplayMode treats any value other than 0 and 1 as the contacts tab.
        setDisplayMode(showMode);
    }

    private void onLoad() {
        // Ends both XListView spinners and stamps the refresh time; MyAsyncTaskGetContent calls it
        // after every result, failures included.
        xListView.stopRefresh();
        xListView.stopLoadMore();
        xListView.setRefreshTime(DateUtil.formatDateYMDHMS(new Date()));
    }

    @Override
    public void onRefresh() {
        // Pull-down on the feed: after a 1.5 s delay, restarts from page 0 with a clearing load
        // and reports the visit again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageNo = 0;
                new MyAsyncTaskGetContent(true).execute();
                new MyAsyncTaskUpdateVisitTime().execute();
            }
        }, 1500);
    }

    @Override
    public void onLoadMore() {
        // Pull-up on the feed: after 1.5 s, requests page pageNo and appends its rows without
        // clearing.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new MyAsyncTaskGetContent(false).execute();
            }
        }, 1500);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Any pull-down, whether on the group list or a contact page, refreshes both the group
        // list and the current contact page, since the view argument isn't consulted. Offline,
        // both headers are closed at once.
        if (refreshIndicator != null) {
            if (!CheckUtils.checkNetwork(getActivity())) {
                mGroupRefreshView.onHeaderRefreshComplete();
                refreshIndicator.get(choice).onHeaderRefreshComplete();
                return;
            }
            mGroupRefreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new MyAsyncTaskGetGroupList(true).execute();
                    // The header closes as soon as the task is started, not when its reply
                    // arrives.
                    mGroupRefreshView.onHeaderRefreshComplete(DateUtil.formatDateYMDHMS(new Date()));
                }
            }, 1500);
            refreshIndicator.get(choice).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // clearData resets contactPageNos[choice] to 0, so the reload requests the
                    // first page again.
                    clearData();
                    new MyAsyncTaskChangeRecommend(choice).execute();
                    refreshIndicator.get(choice).onHeaderRefreshComplete(DateUtil.formatDateYMDHMS(new Date()));
                }
            }, 1500);
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // The group list has no paging, so its footer closes at once. The current contact page
        // appends its next page after 1.5 s, requesting contactPageNos[choice] without clearing.
        mGroupRefreshView.onFooterRefreshComplete();
        if (!CheckUtils.checkNetwork(getActivity())) {
            refreshIndicator.get(choice).onFooterRefreshComplete();
            return;
        }
        refreshIndicator.get(choice).postDelayed(new Runnable() {
            @Override
            public void run() {
                new MyAsyncTaskChangeRecommend(choice).execute();
                refreshIndicator.get(choice).onFooterRefreshComplete();
            }
        }, 1500);
    }

    private void setDisplayMode(int mode) {
        // Styles the three tab labels, shows the matching container and sets the title and
        // right-button icon. Each branch first reloads momentList from the cache. The feed and
        // group branches then fetch from the network when their flag is set or their list is
        // empty, while the contact pages load through setIndicator instead.
        currentMode = mode;
        if (mode == 0) {
            // 显示朋友圈
            circleDoing.setBackgroundResource(R.drawable.left_border_selected);
            circleDoing.setTextColor(getResources().getColor(R.color.white));
            circleGroup.setBackgroundResource(R.drawable.border_normal);
            circleGroup.setTextColor(getResources().getColor(R.color.blue));
            circleContact.setBackgroundResource(R.drawable.right_border_normal);
            circleContact.setTextColor(getResources().getColor(R.color.blue));
            initDataFromDB();
            if ((needrefreshDoing || momentList == null || momentList.size() == 0) && CheckUtils.checkNetwork(getActivity())) {
                // The flag is cleared before the request returns, so a failed fetch is only
                // retried on a later switch if the feed is empty.
                needrefreshDoing = false;
                new MyAsyncTaskGetContent(true).execute();
            }
            viewDoing.setVisibility(View.VISIBLE);
            viewGroup.setVisibility(View.GONE);
            viewContact.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(MomentFragment.this);
            ((ImageView) rightButton.getChildAt(0)).setBackgroundResource(R.drawable.icon_add_moment);
            title.setText(R.string.doingBlock);
        } else if (mode == 1) {
            // 显示圈子
            circleDoing.setBackgroundResource(R.drawable.left_border_normal);
            circleDoing.setTextColor(getResources().getColor(R.color.blue));
            circleGroup.setBackgroundResource(R.drawable.border_selected);
            circleGroup.setTextColor(getResources().getColor(R.color.white));
            circleContact.setBackgroundResource(R.drawable.right_border_normal);
            circleContact.setTextColor(getResources().getColor(R.color.blue));
            initDataFromDB();
            if ((needrefreshGroup || groupList == null || groupList.size() == 0) && CheckUtils.checkNetwork(getActivity())) {
                // MyAsyncTaskGetGroupList also sets this flag to false once its reply parses.
                needrefreshGroup = false;
                new MyAsyncTaskGetGroupList(true).execute();
            }
            viewDoing.setVisibility(View.GONE);
            viewGroup.setVisibility(View.VISIBLE);
            viewContact.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(MomentFragment.this);
            ((ImageView) rightButton.getChildAt(0)).setBackgroundResource(R.drawable.icon_more);
            title.setText(R.string.groupBlock);
        } else {
            // 显示联系人
            circleDoing.setBackgroundResource(R.drawable.left_border_normal);
            circleDoing.setTextColor(getResources().getColor(R.color.blue));
            circleGroup.setBackgroundResource(R.drawable.border_normal);
            circleGroup.setTextColor(getResources().getColor(R.color.blue));
            circleContact.setBackgroundResource(R.drawable.right_border_selected);
            circleContact.setTextColor(getResources().getColor(R.color.white));
            initDataFromDB();
            viewDoing.setVisibility(View.GONE);
            viewGroup.setVisibility(View.GONE);
            viewContact.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(MomentFragment.this);
            ((ImageView) rightButton.getChildAt(0)).setBackgroundResource(R.drawable.add_white);
            title.setText(R.string.contactBlock);
        }
    }

    @Override
    public void onClick(View v) {
        // A tab tap calls setIndicator and then moves the pager. When the page changes,
        // onPageSelected calls setIndicator again, and since isRequested is already true no second
        // request starts.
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
        case R.id.layoutview:
            inputTextBox.hideInputTextBox();
            break;
        case R.id.returnBack:
            getActivity().finish();
            break;
        case R.id.group:
            setDisplayMode(1);
            break;
        case R.id.right_button:
            // The right button's action follows currentMode: a new note in the feed tab, the group
            // menu in the group tab, the add-friend screen in the contacts tab.
            if (currentMode == 0) {
                Intent intent = new Intent(rootView.getContext(), NoteDetailActivity.class);
                intent.putExtra("fromPage", "add");
                startActivityForResult(intent, 1);
            } else if (currentMode == 1) {
                showPopWindow();
            } else {
                Intent intent = new Intent(rootView.getContext(), AddFriendActivity.class);
                startActivityForResult(intent, REQUEST_CONTACT);
            }
            break;
        case R.id.doing:
            setDisplayMode(0);
            break;
        case R.id.contact:
            setDisplayMode(2);
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles every request code: when the returned intent carries a positive noteId, that
        // note is shared to the feed, which then reloads.
        if (data != null) {
            String noteId = data.getStringExtra("noteId");
            if (noteId != null && Long.valueOf(noteId) > 0) {
                new MyAsyncTaskShareMoment(noteId).execute();
            }
        }
    }

    // 点击右上角弹出动作菜单
    private void showPopWindow() {
        // 一个自定义的布局，作为显示的内容
        View popupWindow_view = getActivity().getLayoutInflater().inflate(R.layout.popwindow_with_image, null, false);
        // 创建一个PopupWindow
        // 参数1：contentView 指定PopupWindow的内容
        // 参数2：width 指定PopupWindow的width
        // 参数3：height 指定PopupWindow的height

        popupWindow = new PopupWindow(popupWindow_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        // 显示的动画
        popupWindow.setAnimationStyle(R.style.AnimationFade);
        // Drops the menu below the right button with an x offset of -150 px and a y offset of
        // CommonUtils.dip2px of 20; update() applies the focus and touch settings made after
        // showing.
        popupWindow.showAsDropDown(clickOnPopView, -150, CommonUtils.dip2px(popupWindow_view.getContext(), 20));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        // Touches that reach the menu's root view dismiss it; returning false leaves the event
        // unconsumed.
        popupWindow_view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });
        // 设置PopupWindow的View可点击
        popupWindow_view.setFocusable(true);
        popupWindow_view.setFocusableInTouchMode(true);
        popupWindow_view.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back dismisses the menu, and nulling popupWindow keeps the touch handler from
                // dismissing it a second time.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });
        // 自定义view添加点击事件
        View view1 = popupWindow_view.findViewById(R.id.view_1);
        view1.setVisibility(View.VISIBLE);
        ImageView image_1 = (ImageView) popupWindow_view.findViewById(R.id.image_1);
        image_1.setBackgroundResource(R.drawable.icon_add_group);
        TextView name_1 = (TextView) popupWindow_view.findViewById(R.id.name_1);
        name_1.setText("创建群");
        view1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddGroupActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
        View view2 = popupWindow_view.findViewById(R.id.view_2);
        view2.setVisibility(View.VISIBLE);
        ImageView image_2 = (ImageView) popupWindow_view.findViewById(R.id.image_2);
        image_2.setBackgroundResource(R.drawable.icon_search_group);
        TextView name_2 = (TextView) popupWindow_view.findViewById(R.id.name_2);
        name_2.setText("查找群");
        view2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NoticeSearchActivity.class);
                // currentMode is 1 here, since the menu only opens from the group tab.
                intent.putExtra("type", currentMode);
                intent.putExtra("groupMode", "searchNewGroup");
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
    }
    
    private void initDataFromDB() {
        // Replaces momentList with a new list read from table_moment with empty params; the feed
        // adapter is not handed the new list here, so it changes only at the next feed load.
        Map<String, String> params = new HashMap<String, String>();
        momentList = dbManager.query2("table_moment", params);
    }

    private void insertIntoDB() {
        // Deletes from table_moment with empty params, then inserts the whole momentList, so what
        // is written is every page loaded since the last clearing reload, not just the newest
        // page.
        Map<String, String> params = new HashMap<String, String>();
        dbManager.delete("table_moment", params);
        dbManager.insert2("table_moment", momentList);
    }
    
    private void initViewPaper() {
        // Inflates one pull-to-refresh list per contact type in pager order (professor, friends,
        // focus, fan). Each list has its own data list and adapter, and each view is added to
        // viewPaperList for the pager.
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View viewProfessor = inflater.inflate(R.layout.contact_viewpaper_listview, null);
        mPullToRefreshViewProfessor = (PullToRefreshView) viewProfessor.findViewById(R.id.refreshable_contactlist_view);
        mPullToRefreshViewProfessor.setOnHeaderRefreshListener(this);
        mPullToRefreshViewProfessor.setOnFooterRefreshListener(this);
        mPullToRefreshViewProfessor.setLastUpdated(DateUtil.formatDateYMDHMS(new Date()));
        ListView listViewProfessor = (ListView) viewProfessor.findViewById(R.id.addFriendList);
        professorAdapter = new ConatctListAdapter(getActivity(), dataListProfessor, true, 0);
		listViewProfessor.setAdapter(professorAdapter);
		viewPaperList.add(viewProfessor);
		listViewProfessor.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the tapped user's dynamic page with the row's id and name; each of the
				// four lists has the same handler over its own data list.
				Intent intent = new Intent();
				intent.putExtra("userId",(String) dataListProfessor.get(position).get("id"));
				intent.putExtra("userName", (String) dataListProfessor.get(position).get("name"));
				intent.setClass(getActivity(),DynamicActivity.class);
				getActivity().startActivity(intent);
			}
		});

        View viewProFriend = inflater.inflate(R.layout.contact_viewpaper_listview, null);
        mPullToRefreshViewFriend = (PullToRefreshView) viewProFriend.findViewById(R.id.refreshable_contactlist_view);
        mPullToRefreshViewFriend.setOnHeaderRefreshListener(this);
        mPullToRefreshViewFriend.setOnFooterRefreshListener(this);
        mPullToRefreshViewFriend.setLastUpdated(DateUtil.formatDateYMDHMS(new Date()));
        ListView listViewFriend = (ListView) viewProFriend.findViewById(R.id.addFriendList);
        friendAdapter = new ConatctListAdapter(getActivity(), dataListFriend, false, 0);
		listViewFriend.setAdapter(friendAdapter);
		viewPaperList.add(viewProFriend);
		listViewFriend.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("userId",(String) dataListFriend.get(position).get("id"));
				intent.putExtra("userName", (String) dataListFriend.get(position).get("name"));
				intent.setClass(getActivity(),DynamicActivity.class);
				getActivity().startActivity(intent);
			}
		});

        View viewProFocus = inflater.inflate(R.layout.contact_viewpaper_listview, null);
        mPullToRefreshViewFocus = (PullToRefreshView) viewProFocus.findViewById(R.id.refreshable_contactlist_view);
        mPullToRefreshViewFocus.setOnHeaderRefreshListener(this);
        mPullToRefreshViewFocus.setOnFooterRefreshListener(this);
        mPullToRefreshViewFocus.setLastUpdated(DateUtil.formatDateYMDHMS(new Date()));
        ListView listViewFocus = (ListView) viewProFocus.findViewById(R.id.addFriendList);
        focusAdapter = new ConatctListAdapter(getActivity(), dataListFocus, false, 0);
		listViewFocus.setAdapter(focusAdapter);
		viewPaperList.add(viewProFocus);
		listViewFocus.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("userId",(String) dataListFocus.get(position).get("id"));
				intent.putExtra("userName", (String) dataListFocus.get(position).get("name"));
				intent.setClass(getActivity(),DynamicActivity.class);
				getActivity().startActivity(intent);
			}
		});

        View viewProFan = inflater.inflate(R.layout.contact_viewpaper_listview, null);
        mPullToRefreshViewFan = (PullToRefreshView) viewProFan.findViewById(R.id.refreshable_contactlist_view);
        mPullToRefreshViewFan.setOnHeaderRefreshListener(this);
        mPullToRefreshViewFan.setOnFooterRefreshListener(this);
        mPullToRefreshViewFan.setLastUpdated(DateUtil.formatDateYMDHMS(new Date()));
        ListView listViewFan = (ListView) viewProFan.findViewById(R.id.addFriendList);
        fanAdapter = new ConatctListAdapter(getActivity(), dataListFan, true, 1);
        listViewFan.setAdapter(fanAdapter);
		viewPaperList.add(viewProFan);
		listViewFan.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("userId",(String) dataListFan.get(position).get("id"));
				intent.putExtra("userName", (String) dataListFan.get(position).get("name"));
				intent.setClass(getActivity(),DynamicActivity.class);
				getActivity().startActivity(intent);
			}
		});

        // Added in server-type order 0 to 3, unlike viewPaperList's pager order, so that
        // refreshIndicator.get(choice) matches the visible page.
        refreshIndicator.add(mPullToRefreshViewFriend);
        refreshIndicator.add(mPullToRefreshViewFocus);
        refreshIndicator.add(mPullToRefreshViewFan);
        refreshIndicator.add(mPullToRefreshViewProfessor);

        viewPager = (ViewPager) rootView.findViewById(R.id.contact_viewpager);
        viewPager.setAdapter(new MyViewPagerAdapter(viewPaperList));
        // Starts on position 2, the focus page, matching the setIndicator(2) call in initView.
        viewPager.setCurrentItem(2);
    }

    private void setIndicator(int index) {
        // index is a pager position, and choice becomes its server type. Only the first visit to a
        // page loads data: from the server when online, after clearing the list, or from the cache
        // when offline. The selected tab is drawn blue at 17 sp and the others black at 14 sp.
        choice = indicatorIdList[index];
        if (typeList != null) {
            for (int i = 0; i < typeList.size(); i++) {
                if (i == index) {
                    // show new data
                    if (!isRequested[index]) {
                        if (CheckUtils.checkNetwork(getActivity())) {
                            clearData();
                            new MyAsyncTaskChangeRecommend(choice).execute();
                        } else
                            initDataFromDB(choice);
                    }
                    typeList.get(i).setTextColor(getResources().getColor(R.color.blue));
                    typeList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                } else {
                    typeList.get(i).setTextColor(getResources().getColor(R.color.black));
                    typeList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            }
        }
        // Set even when the load came from the cache, so an offline first visit isn't fetched
        // again on a later visit; pulls and searches still reload it.
        isRequested[index] = true;
    }
    
    private void initDataFromDB(int type) {
        // clearData empties the list of choice, not of type; callers set choice to type first, as
        // setIndicator does. The cached rows for that type are then appended and shown.
        clearData();
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", String.valueOf(type));
        myNotifyDataChange(type, dbManager.query("table_friends", params));
    }

    private void insertIntoDB(int choice) {
        // Deletes the cached rows of this type and inserts that type's whole current list.
        // Example: after two pages of 15 rows for type 0, all 30 rows of dataListFriend replace
        // the stored friend rows. The parameter shadows the choice field.
        Map<String, String> params = new HashMap<String, String>();
        synchronized (object) {
            params.put("type", String.valueOf(choice));
            dbManager.delete("table_friends", params);
            if (choice == 3) {
                dbManager.insert("table_friends", dataListProfessor);
            } else if (choice == 0) {
                dbManager.insert("table_friends", dataListFriend);
            } else if (choice == 1) {
                dbManager.insert("table_friends", dataListFocus);
            } else if (choice == 2) {
                dbManager.insert("table_friends", dataListFan);
            }
        }
    }

    private void myNotifyDataChange(int choice, List<Map<String, Object>> dataList) {
        // Appends rows to the list of the given server type and refreshes that list's adapter;
        // lists nulled by onDestroy are skipped, and types outside 0 to 3 change nothing.
        if (choice == 3) {
            if (dataListProfessor != null) {
                dataListProfessor.addAll(dataList);
                professorAdapter.notifyDataSetChanged();
            }
        } else if (choice == 0) {
            if (dataListFriend != null) {
                dataListFriend.addAll(dataList);
                friendAdapter.notifyDataSetChanged();
            }
        } else if (choice == 1) {
            if (dataListFocus != null) {
                dataListFocus.addAll(dataList);
                focusAdapter.notifyDataSetChanged();
            }
        } else if (choice == 2) {
            if (dataListFan != null) {
                dataListFan.addAll(dataList);
                fanAdapter.notifyDataSetChanged();
            }
        }
    }

    private void clearData() {
        // Resets the page counter and empties the list for the current choice only; a caller that
        // targets another type must set choice first.
        contactPageNos[choice] = 0;
        if (choice == 3) {
            if (dataListProfessor != null) {
                dataListProfessor.clear();
            }
        } else if (choice == 0) {
            if (dataListFriend != null) {
                dataListFriend.clear();
            }
        } else if (choice == 1) {
            if (dataListFocus != null) {
                dataListFocus.clear();
            }
        } else if (choice == 2) {
            if (dataListFan != null) {
                dataListFan.clear();
            }
        }
    }

    /**
     * Loads one page of contacts of one server type, filtered by the search box text, and appends
     * it to that type's list.
     */
    protected class MyAsyncTaskChangeRecommend extends AsyncTask<Void, Void, Boolean> {
        private int mRecommend = 0;
        private JSONObject jsonObject = null;
        
        /**
         * recommend is the server type 0 to 3, and it also indexes contactPageNos.
         */
        public MyAsyncTaskChangeRecommend(int recommend) {
            this.mRecommend = recommend;
        }
        
        @Override
		protected Boolean doInBackground(Void... params) {
			try {
				String url = "http://www.medcircle.example/rest/friend/list/";
                // Example: for type 1 with contactPageNos[1] equal to 2, the query is
                // type=1&pageNo=2&pageSize=15 followed by searchKey, the search text URL-encoded
                // as UTF-8.
                String resultData = HttpUtils.executeHttpGet(url, "type="
                        + mRecommend + "&pageNo=" + contactPageNos[mRecommend] + "&pageSize=" + pageSize
                        + "&searchKey=" + URLEncoder.encode(searchText.getText().toString(), "UTF-8"));
				// Any failure in the request, encoding or parse returns false, and onPostExecute
				// then leaves the list unchanged.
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
            try {
                if (result) {
                    // Only result "200" is used; the rows sit in data.data as a string that is
                    // parsed again as a JSON array.
                    if (jsonObject.getString("result").equals("200")) {
                        JSONArray data = new JSONArray(jsonObject.getJSONObject("data").getString("data"));
                        // 如果有返回值，则当前的页码才会后移。
                        if (data.length() > 0) {
                            contactPageNos[mRecommend] ++;
                        }
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        for (int i = 0; i < data.length(); i++) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            JSONObject jsonObjectTemp = data.getJSONObject(i);
                            map.put("id", jsonObjectTemp.getString("id"));
                            map.put("name", jsonObjectTemp.getString("name"));
                            map.put("hospitalName", jsonObjectTemp.getString("areaName"));
                            map.put("headImg", jsonObjectTemp.getString("faceUrl"));
                            map.put("type", mRecommend);
                            list.add(map);
                        }
                        myNotifyDataChange(mRecommend, list);
                        // The cache is rewritten right after the append, so what is stored is the
                        // list just shown for this type.
                        insertIntoDB(mRecommend);
                        // Marks the page whose server type matches as loaded. Example: a type 3
                        // reply marks position 0; return only ends the search loop.
                        for (int i = 0; i < indicatorIdList.length; i++) {
                            if (mRecommend == indicatorIdList[i]) {
                                isRequested[i] = true;
                                return;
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
     * Pages over the fixed list of four contact views. It registers itself as the pager's page
     * listener, so viewPager must be assigned before it is built.
     */
    private class MyViewPagerAdapter extends PagerAdapter implements OnPageChangeListener {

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
            // Views come from the list built in initViewPaper rather than being inflated per
            // position.
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the view itself.
            return view == object;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Swiping keeps the tab highlight, choice and first-visit loading in step with the
            // visible page.
            setIndicator(position);
        }
    }
    
    /**
     * Loads one feed page: needClear restarts from page 0 and replaces the list, otherwise the
     * rows are appended.
     */
    protected class MyAsyncTaskGetContent extends AsyncTask<Void, Void, Boolean> {

        private Boolean needClear = false;

        public MyAsyncTaskGetContent(Boolean needClear) {
            this.needClear = needClear;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Resetting here covers the clearing loads started from setDisplayMode and
                // MyAsyncTaskShareMoment, which don't reset pageNo themselves.
                if (needClear)
                    pageNo = 0;
                String url = "http://www.medcircle.example/rest/circle/list";
                // Example: after two pages that returned rows pageNo is 2, so load-more sends
                // pageSize=15&pageNo=2; a page that returns no rows leaves pageNo unchanged, and
                // the next load-more asks for the same page again.
                String resultData = HttpUtils.executeHttpGet(url, "pageSize=" + pageSize + "&pageNo=" + pageNo);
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
            try {
                if (result) {
                    Log.i(this.getClass().getName(), jsonObject.toString());
                    if (jsonObject.getString("result").equals("200")) {
                        // The list is cleared only after a 200 reply, so a failed refresh leaves
                        // the old rows on screen.
                        if (needClear) {
                            if (momentList != null)
                                momentList.clear();
                        }
                        JSONObject page = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = new JSONArray(page.getString("data"));
                        // 如果后台返回数据的个数大于0个，则当前的页数才会按顺序而增加。
                        if (jsonArray.length() > 0) {
                            pageNo ++;
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Map<String, String> map = new HashMap<String, String>();
                            JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                            map.put("originalId", jsonObjectTemp.getString("originalId"));
                            map.put("circleId", jsonObjectTemp.getString("id"));
                            map.put("userId", jsonObjectTemp.getString("userId"));
                            map.put("name", jsonObjectTemp.getString("name"));
                            map.put("delHtmlTagContent", jsonObjectTemp.getString("delHtmlTagContent"));
                            map.put("convertTime", jsonObjectTemp.getString("time"));
                            map.put("convertContent", jsonObjectTemp.getString("appoint"));
                            map.put("headImgSrc", jsonObjectTemp.getString("faceUrl"));
                            map.put("imgSrc", jsonObjectTemp.getString("imgSrc"));
                            map.put("isZan", jsonObjectTemp.getString("praise"));
                            map.put("isFavorite",jsonObjectTemp.getString("collection"));
                            map.put("zanCount", jsonObjectTemp.getString("praiseNum"));
                            map.put("zanUsername", jsonObjectTemp.getString("praiseUsers"));
                            map.put("comments", jsonObjectTemp.getString("comments"));
                            map.put("typeName",jsonObjectTemp.getString("typeName"));
                            map.put("commentUserId",jsonObjectTemp.getString("userId"));
                            if (momentList != null)
                                momentList.add(map);
                        }
                        // After initView or setDisplayMode has reloaded momentList from the cache,
                        // the adapter holds the old list, so a new adapter is set; otherwise the
                        // current one is notified.
                        if (momentAdapterList != momentList) {
                            momentAdapter = new MomentListAdapter(getActivity(), momentList, inputTextBox, circleIdAndCommentId);
                            xListView.setAdapter(momentAdapter);
                            momentAdapterList = momentList;
                        } else {
                            momentAdapter.notifyDataSetChanged();
                        }
                        // The feed cache is rewritten from the full list after every successful
                        // page.
                        insertIntoDB();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs for every outcome, so the XListView spinners stop even when the request failed.
            onLoad();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Fetches the whole group list in one request, with no page or search parameters.
     */
    protected class MyAsyncTaskGetGroupList extends AsyncTask<Void, Void, Boolean> {

        private JSONObject json;
        private Boolean needClear = false;

        public MyAsyncTaskGetGroupList(Boolean needClear) {
            this.needClear = needClear;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = "http://www.medcircle.example/rest/group/list";
            String param = "";
            // The request sits outside the try, so only the JSON parse decides the result.
            String resultData = HttpUtils.executeHttpGet(url, param);
            try {
                json = new JSONObject(resultData);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {

                    if (json.getString("result").equals("200")) {
                        // Unlike the feed and contact replies, data here is the array string
                        // itself, with no nested data object.
                        JSONArray data = new JSONArray(json.getString("data"));
                        synchronized (MomentFragment.this) {

                            // needClear replaces the list; without it the rows are appended.
                            if (needClear) {
                                if (groupList != null)
                                    groupList.clear();
                            }
                            for (int i = 0; i < data.length(); i++) {
                                Map<String, Object> detail = new HashMap<String, Object>();
                                JSONObject temp = data.getJSONObject(i);
                                detail.put("groupID", temp.getString("id"));
                                detail.put("headImg", temp.getString("coverUrl"));
                                detail.put("members", temp.getString("members"));
                                detail.put("name", temp.getString("groupName"));
                                detail.put("groupdesc", temp.getString("groupdesc"));
                                if (groupList != null)
                                    groupList.add(detail);
                            }
                            insertIntoDB();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs whenever the reply parsed as JSON, even when result isn't 200 or a row
                // failed to parse partway through.
                groupAdapter.notifyDataSetChanged();
                needrefreshGroup = false;
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Shares a note to the feed by its id, then reloads the feed from page 0.
     */
    protected class MyAsyncTaskShareMoment extends AsyncTask<Void, Void, Boolean> {
        
        private String noteId;
        private JSONObject jsonObject = null;
        
        public MyAsyncTaskShareMoment(String noteId) {
            this.noteId = noteId;
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = "http://www.medcircle.example/rest/circle/shareCircle";
                // shareType is the NOTE value of GlobalConst.TagRefTypeEnum, shareId the note id
                // from the editor, and shareContent is sent empty.
                String resultData = HttpUtils.executeHttpPost(url, "shareType=" + GlobalConst.TagRefTypeEnum.NOTE.getValue() + "&shareId="
                        + noteId + "&shareContent=");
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
            try {
                if (result) {
                    if (jsonObject.getString("result").equals("200")) {
                        Toast.makeText(rootView.getContext(), "发表成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(rootView.getContext(), "发表失败", Toast.LENGTH_SHORT).show();
                    }
                    // The feed reloads after any parsed reply, success or not, but not when the
                    // request or the parse failed.
                    new MyAsyncTaskGetContent(true).execute();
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
     * Reports a visit to the moment screen, then broadcasts the net.fenlalor.alert action.
     */
    protected class MyAsyncTaskUpdateVisitTime extends AsyncTask<Void, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = "http://www.medcircle.example/rest/circle/visit";
                // The reply is ignored; the broadcast is sent whenever the post call returns
                // without throwing.
                HttpUtils.executeHttpPost(url, "");
                Intent intent = new Intent();
                intent.setAction("net.fenlalor.alert");
                rootView.getContext().sendBroadcast(intent);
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
        }
    }
    
    @Override
    protected boolean onBackPressed() {
        // Consumes back only while the comment box's new-comment button is shown, and hides the
        // box; otherwise returns false so the host handles back.
        boolean flag = false;
        if (inputTextBox.getNewCommentBtn().isShown()) {
            inputTextBox.hideInputTextBox();
            flag = true;
        }
        return flag;
    }
}
