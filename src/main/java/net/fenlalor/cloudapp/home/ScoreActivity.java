/*
 * Shows the user's credit total and three pages: a list of credits obtained, a list of credits
 * spent, and a static rules page. Both lists are loaded page by page from the server. Tab clicks
 * and pager selection go through setIndicator, which sets the shared choice and empties the chosen
 * list. setDisplayMode then restyles the tabs and starts a MyAsyTaskGetScore fetch, whose command
 * picks the endpoint and the list that receives rows. Pulling down reloads a list from page 0 and
 * pulling up asks for the next page, and the two lists share pageNo and pageSize. A share button
 * opens a one-key share sheet whose links carry userId.
 */
package net.fenlalor.cloudapp.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.PlatformListFakeActivity;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.MyViewPager;
import net.fenlalor.cloudapp.view.PullToRefreshView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的积分界面
 * 
 * @Description 该类实现我的积分功能
 */
public class ScoreActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	private TextView title, obtain, expense, rule;
	private Button returnBack;
	private ImageView rightButton;
	/**
	 * Tab labels in pager order (obtain, expense, rule), so one position index picks both the
	 * label and the page.
	 */
	private List<TextView> typeList;

	private MyViewPager viewPager;// 页卡内容

	private PullToRefreshView mPullToRefreshViewObtain;
	private PullToRefreshView mPullToRefreshViewExpense;

	// page标识
	private int pageSize = 15;// 每页获取的积分列表数目
	/**
	 * Both lists share this counter. Every tab switch runs clearData, which resets it to 0, and
	 * each non-empty page from the server for the list on show advances it by one.
	 */
	private int pageNo = 0;// 从第0页开始获取
	/**
	 * Maps a tab position to the value stored in choice. The mapping is the identity, so 0, 1 and
	 * 2 stand for obtained, spent and rules.
	 */
	private int[] indicatorIdList = new int[] { 0, 1, 2 };// indicator的标识
	/**
	 * Read by clearData, the refresh handlers and the fetch task to know which list is on show; 2
	 * is the rules page, which has no list. setIndicator(0) in initView overwrites the default.
	 */
	private int choice = 2;// 当前选择显示的list，默认为2
	private int currentMode = -1;

	// list组件
	private List<View> viewPaperList = new ArrayList<View>();
	/**
	 * Holds only the two pull-to-refresh views, at index 0 and 1, so refresh callbacks find the
	 * view for the list on show by choice.
	 */
	private List<PullToRefreshView> refreshIndicator = new ArrayList<PullToRefreshView>();// ListView页卡标识
	private CreditListAdapter obtainAdapter = null, expenseAdapter = null;

	//外部
	private String totalCredit = null;
	/**
	 * Goes unchanged into every share link as the promotion parameter.
	 */
	private String userId = null;

	/**
	 * Rows for the obtained list, each a map of time, rulename and credit strings; passed to
	 * obtainAdapter when it is built.
	 */
	private List<Map<String, String>> dataListObtain = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> dataListExpense = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Either extra may be absent; initView turns a missing or empty total into "0".
		totalCredit = this.getIntent().getStringExtra("totalCredit");
		userId=this.getIntent().getStringExtra("userId");
		setContentView(R.layout.activity_score);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Lists are cleared and set to null here; onPostExecute checks the two data lists for
		// null, so a fetch that ends after destruction returns without touching the views.
		if (dataListObtain != null) {
			dataListObtain.clear();
			dataListObtain = null;
		}

		if (dataListExpense != null) {
			dataListExpense.clear();
			dataListExpense = null;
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

	/**
	 * Order matters: initViewPaper must run before setIndicator and setDisplayMode, because
	 * clearData calls notifyDataSetChanged on the adapters it creates. setIndicator(0) must also
	 * precede setDisplayMode(0), since clearData picks the list to empty from choice.
	 */
	private void initView() {
		title = (TextView) findViewById(R.id.title_value);
		// A null or empty total becomes "0", so the title reads 积分(0).
		if(totalCredit == null || totalCredit.equals("")){
			totalCredit = "0";
		}
		title.setText("积分(" + totalCredit + ")");

		obtain = (TextView) findViewById(R.id.obtain);
		expense = (TextView) findViewById(R.id.expense);
		rule = (TextView) findViewById(R.id.rule);
		returnBack = (Button) findViewById(R.id.returnBack);
		rightButton = (ImageView) findViewById(R.id.right_button);

		// 获取控件
		viewPager = (MyViewPager) findViewById(R.id.score_viewpager);

		// 设置不能手动滑动
		viewPager.setNoScroll(true);

		typeList = new ArrayList<TextView>();

		typeList.add(obtain);
		typeList.add(expense);
		typeList.add(rule);

		obtain.setOnClickListener(this);
		expense.setOnClickListener(this);
		rule.setOnClickListener(this);

		returnBack.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		// 初始化视窗
		initViewPaper();

		// 设置indicator
		setIndicator(0);

		// 默认显示获得积分
		setDisplayMode(0);
	}

	/**
	 * index:当前索引
	 * **/
	private void setIndicator(int index) {
		choice = indicatorIdList[index];// 设置当前的choice值
		// The selected label is emptied and restyled (blue, 17sp) only when the network check
		// passes; every other label is reset to black 14sp. With no connection, the selected list
		// and its old styling stay as they were.
		for (int i = 0; i < typeList.size(); i++) {
			if (i == index) {
				// 判断网络是否连接，如果连接上，则清空信息
				if (CheckUtils.checkNetwork(ScoreActivity.this)) {
					clearData();
					typeList.get(i).setTextColor(
							getResources().getColor(R.color.blue));
					typeList.get(i).setTextSize(
							TypedValue.COMPLEX_UNIT_SP, 17.0F);
				}
			} else {
				typeList.get(i).setTextColor(
						getResources().getColor(R.color.black));
				typeList.get(i).setTextSize(
						TypedValue.COMPLEX_UNIT_SP, 14.0F);
			}
		}
	}

	/**
	 * Resets the shared page counter for every choice, but empties only the list named by choice,
	 * so for choice 2 only pageNo changes. Needs both adapters to exist.
	 */
	private void clearData() {
		pageNo = 0;
		if (choice == 0)// 获得积分
		{
			dataListObtain.clear();
			obtainAdapter.notifyDataSetChanged();
		} else if (choice == 1)// 消费积分
		{
			dataListExpense.clear();
			expenseAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化视窗
	 */
	private void initViewPaper() {
		// The same layout is inflated twice, so each list page gets its own header,
		// pull-to-refresh view and ListView, found by identical ids.
		LayoutInflater inflater = getLayoutInflater();

		// 获得积分ListView
		View viewObtain = inflater.inflate(R.layout.credit_viewpaper_listview,
				null);
		RelativeLayout title_credit = (RelativeLayout) viewObtain
				.findViewById(R.id.title_credit);
		title_credit.setBackgroundColor(0xfff5f5f5);
		mPullToRefreshViewObtain = (PullToRefreshView) viewObtain
				.findViewById(R.id.refreshable_creditlist_view);
		// Both refresh listeners point at this activity, which tells the pages apart by choice,
		// not by the view argument.
		if (mPullToRefreshViewObtain != null) {
			mPullToRefreshViewObtain.setOnHeaderRefreshListener(this);
			mPullToRefreshViewObtain.setOnFooterRefreshListener(this);
		}
		ListView listViewObtain = (ListView) viewObtain.findViewById(R.id.creditList);
		obtainAdapter = new CreditListAdapter(this, dataListObtain);
		listViewObtain.setAdapter(obtainAdapter);
		viewPaperList.add(viewObtain);

		// 消费记录ListView
		View viewExpense = inflater.inflate(R.layout.credit_viewpaper_listview,
				null);
		RelativeLayout title_credit2 = (RelativeLayout) viewExpense
				.findViewById(R.id.title_credit);
		title_credit2.setBackgroundColor(0xfff5f5f5);
		mPullToRefreshViewExpense = (PullToRefreshView) viewExpense
				.findViewById(R.id.refreshable_creditlist_view);
		if (mPullToRefreshViewExpense != null) {
			mPullToRefreshViewExpense.setOnHeaderRefreshListener(this);
			mPullToRefreshViewExpense.setOnFooterRefreshListener(this);
		}
		ListView listviewExpense = (ListView) viewExpense.findViewById(R.id.creditList);
		expenseAdapter = new CreditListAdapter(this, dataListExpense);
		listviewExpense.setAdapter(expenseAdapter);
		viewPaperList.add(viewExpense);

		// 积分规则view
		View viewRule = inflater.inflate(R.layout.credit_rule, null);
		viewPaperList.add(viewRule);
		
		//add to the indicator
		refreshIndicator.add(mPullToRefreshViewObtain);
		// Only the two list pages are added, so index 2 (rules) has no refresh view.
		refreshIndicator.add(mPullToRefreshViewExpense);

		// Page order in viewPaperList matches the tab positions: obtained, spent, rules.
		viewPager.setAdapter(new MyViewPagerAdapter(viewPaperList));
		viewPager.setCurrentItem(0);
	}

	private class MyViewPagerAdapter extends PagerAdapter implements
			ViewPager.OnPageChangeListener {
		private List<View> mListViews;

		private int temp = -1;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
			// The adapter registers itself as the page listener, so each page selection runs
			// setIndicator for that position.
			viewPager.setOnPageChangeListener(this);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page's own view is returned as its key, which isViewFromObject compares by
			// identity.
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			setIndicator(position);// 设置indicator
		}
	}

	/**
	 * 根据其ID选择不同操作
	 * 
	 * @param v
	 *            ：当前点击的控件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.right_button: {
			showShare();// 弹出分享窗口
		}
			break;
		// Each tab runs setIndicator first, so choice is set before setDisplayMode clears and
		// fetches. Swiping is turned off, so these clicks move the pager.
		case R.id.obtain:
			setIndicator(0);
			viewPager.setCurrentItem(0);
			setDisplayMode(0);
			break;
		case R.id.expense:
			setIndicator(1);
			viewPager.setCurrentItem(1);
			setDisplayMode(1);
			break;
		case R.id.rule:
			setIndicator(2);
			viewPager.setCurrentItem(2);
			setDisplayMode(2);
			break;
		}
	}

	/**
	 * 继续加载ListView控件
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 判断网络是否正常连接，如果不正常，则直接结束刷新
		if (!CheckUtils.checkNetwork(ScoreActivity.this)) {
			// With no connection, the footer spinner of the list on show is closed at once.
			refreshIndicator.get(choice).onFooterRefreshComplete();
		} else {
			final PullToRefreshView target = refreshIndicator.get(choice);
			// After 1500 ms this fetches with pageNo as it stands and choice as it is when the
			// delay ends. The footer is completed as soon as the task starts, not when its rows
			// arrive; for example, after pages 0 and 1 have loaded, it asks for pageNo 2.
			target.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (choice == 0)// 获得积分
					{
						new MyAsyTaskGetScore("obtain").execute();
					} else if (choice == 1) {
						new MyAsyTaskGetScore("consume").execute();
					}
					target.onFooterRefreshComplete();
				}
			}, 1500);
		}
	}

	/**
	 * 刷新ListView
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// 判断网络是否正常连接，如果不正常，则直接结束刷新
		if (!CheckUtils.checkNetwork(ScoreActivity.this)) {
			refreshIndicator.get(choice).onHeaderRefreshComplete();
		} else {
			final PullToRefreshView target = refreshIndicator.get(choice);
			// choice is captured so the delayed reload is skipped if the user switches tabs within
			// the 1500 ms. The header is completed in every case, stamped with the current time.
			final int current = choice;
			target.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 判断网络是否连接，如果连接上，则刷新
					if (choice == current && CheckUtils.checkNetwork(ScoreActivity.this)) {
						// clearData resets pageNo to 0, so the next task fetches the first page
						// into the emptied list.
						clearData();
						if (choice == 0)// 获得积分
						{
							new MyAsyTaskGetScore("obtain").execute();
						} else if (choice == 1) {
							new MyAsyTaskGetScore("consume").execute();
						}
					}
					target
							.onHeaderRefreshComplete(
									DateUtil.formatDateYMDHMS(new Date()));
				}
			}, 1500);
		}
	}

	/**
	 * 设置显示模式，0：获得 1：消费 2：规则
	 */
	private void setDisplayMode(int mode) {
		currentMode = mode;

		// clearData works on choice, not mode, so callers must set choice through setIndicator
		// first.
		clearData();// 清空数据

		// Mode 2, the rules page, only restyles the tabs and fetches nothing.
		switch (mode) {
		case 0:
			obtain.setBackgroundResource(R.drawable.left_border_selected);
			expense.setBackgroundResource(R.drawable.border_normal);
			rule.setBackgroundResource(R.drawable.right_border_normal);
			obtain.setTextColor(getResources().getColor(R.color.white));
			expense.setTextColor(getResources().getColor(R.color.blue));
			rule.setTextColor(getResources().getColor(R.color.blue));

			// 异步访问获得积分数据
			new MyAsyTaskGetScore("obtain").execute();
			break;
		case 1:
			obtain.setBackgroundResource(R.drawable.left_border_normal);
			expense.setBackgroundResource(R.drawable.border_selected);
			rule.setBackgroundResource(R.drawable.right_border_normal);
			obtain.setTextColor(getResources().getColor(R.color.blue));
			expense.setTextColor(getResources().getColor(R.color.white));
			rule.setTextColor(getResources().getColor(R.color.blue));

			// 异步访问消费积分数据
			new MyAsyTaskGetScore("consume").execute();
			break;
		case 2:
			obtain.setBackgroundResource(R.drawable.left_border_normal);
			expense.setBackgroundResource(R.drawable.border_normal);
			rule.setBackgroundResource(R.drawable.right_border_selected);
			obtain.setTextColor(getResources().getColor(R.color.blue));
			expense.setTextColor(getResources().getColor(R.color.blue));
			rule.setTextColor(getResources().getColor(R.color.white));
			break;
		}
	}


	private void showShare() {
        // ShareSDK is initialised each time the share sheet is opened, before the OnekeyShare is
        // built.
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
         // title标题
         oks.setTitle("邀请好友");
         // titleUrl是标题的网络链接
         oks.setTitleUrl("http://www.healthportal.example/clinic/default/pages/home/index.jsp?promotion=" + userId);
        
         // text是分享文本
         oks.setText("邀请好友");
         // url是分享的链接
         oks.setUrl("http://www.healthportal.example/clinic/default/pages/home/index.jsp?promotion=" + userId);
         // site是分享此内容的网站名称
         oks.setSite(getString(R.string.app_name));
         // siteUrl是分享此内容的网站地址
		 oks.setSiteUrl("http://www.healthportal.example");
        
        oks.setSilent(false);//是否直接调用分享，不弹出编辑
		// Acts only on the first checked platform, and only when that is the Wechat platform: it
		// then shares a webpage titled 云诊平台 with userId as the promotion parameter. A null or
		// empty selection returns without sharing.
		oks.setOnShareButtonClickListener(new PlatformListFakeActivity.OnShareButtonClickListener() {
			@Override
			public void onClick(View v, List<Object> checkPlatforms) {
				if (checkPlatforms == null || checkPlatforms.size() <= 0) {
					return;
				}

				Object checkPlatform = checkPlatforms.get(0);
				Platform plat;

				// 根据当前点击平台分享不同内容
				if (checkPlatform instanceof Wechat) {// 当前点击的是微信
					Wechat.ShareParams sp = new Wechat.ShareParams();
					sp.title = "云诊平台";
					sp.shareType = Wechat.SHARE_WEBPAGE;
					sp.url = "http://www.healthportal.example/clinic/default/pages/home/index.jsp?promotion=" + userId;

					plat = ShareSDK.getPlatform(ScoreActivity.this, Wechat.NAME);
					plat.share(sp);
				} 
			}
		});
        oks.show(this);
	}
	
	/**
	 * One task per request. It reads the shared pageNo and pageSize when doInBackground runs, and
	 * its command ("obtain" or "consume") picks the endpoint path, the list that receives rows and
	 * the adapter to refresh.
	 */
	protected class MyAsyTaskGetScore extends AsyncTask<Void, Void, Boolean> {

		private String mCommand = null;
		private JSONObject jsonObject;

		public MyAsyTaskGetScore(String command) {
			mCommand = command;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The command is appended to the credit endpoint path, and pageNo and pageSize go in
			// the query string.
			String resultData = HttpUtils.executeHttpGet("http://www.healthportal.example/rest/credit/"
					+ mCommand, "pageNo=" + pageNo + "&pageSize=" + pageSize);

			try {
				// Any parse failure returns false and leaves jsonObject unset.
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;

		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			// The lists are null only after onDestroy, so a late task stops here.
			if (dataListObtain == null || dataListExpense == null) {
				return;
			}

			boolean bRes = result;

			try {
				// The false result is checked first, so an unset jsonObject is never read. Replies
				// without result "200" are dropped without changing any list.
				if (!bRes || !jsonObject.getString("result").equals("200"))//获取消息失败
				{
					return;
				} else {
					// The rows sit under data.data, which is read as a string and parsed again as
					// an array.
					JSONArray jsonArray = new JSONArray(jsonObject.getJSONObject(
							"data").getString("data"));
					
					// Advances one page per non-empty reply for the list on show. For example,
					// after pages 0 and 1 return rows, the next request asks for pageNo 2.
					if (jsonArray.length() > 0 && mCommand.equals(choice == 0 ? "obtain" : "consume")) {
						pageNo++;
					}
					
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each row keeps only time, rulename and credit as strings. A missing key
						// throws JSONException, which ends the loop but keeps the rows already
						// added.
						Map<String, String> map = new HashMap<String, String>();
						JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
						
						//添加积分模块字段
						map.put("time", jsonObjectTemp.get("time").toString());
						map.put("rulename",
								jsonObjectTemp.get("rulename").toString());
						map.put("credit", jsonObjectTemp.get("credit")
								.toString());

						if (mCommand.equals("obtain")) {
							dataListObtain.add(map);
						} else if (mCommand.equals("consume")) {
							dataListExpense.add(map);
						}
					}

					// Only the adapter for the command's list is notified.
					if(mCommand.equals("obtain"))
					{
						obtainAdapter.notifyDataSetChanged();
					}
					else if(mCommand.equals("consume"))
					{
						expenseAdapter.notifyDataSetChanged();
					}
				}

			}

			catch (JSONException e) {
				// On a parse error the matching adapter is still notified, so rows added before
				// the error are shown.
				e.printStackTrace();
				if (mCommand.equals("obtain")) {
					obtainAdapter.notifyDataSetChanged();
				} else if (mCommand.equals("consume")) {
					expenseAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
