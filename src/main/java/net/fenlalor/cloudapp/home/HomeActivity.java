/*
 * Home screen that shows the user's name, avatar and a one-row grid of shortcut entries, and sends
 * taps on them to other screens. The shortcuts live in listDetail. They are loaded first from the
 * local shortcut table, replaced by the server list when the network is up, and written back to
 * the table after each successful fetch or save. A long press switches to edit mode, where the
 * navigation handlers return early; the cancel button returns to normal mode and posts the chosen
 * shortcut ids to the server. The activity also observes a shared receiver whose message and
 * activity counts show or hide two badges.
 */
package net.fenlalor.cloudapp.home;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.AddNewActivity;
import net.fenlalor.cloudapp.cloud.CollectionActivity;
import net.fenlalor.cloudapp.cloud.NoteListActivity;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.lrr.SettingActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.notice.SendHelpActivity;
import net.fenlalor.cloudapp.study.ArticleListActivity;
import net.fenlalor.cloudapp.study.StudyPictureActivity;
import net.fenlalor.cloudapp.study.TypeSelectActivity;
import net.fenlalor.cloudapp.tool.BadgeView;
import net.fenlalor.cloudapp.tool.BroadcastReceiverForUserInfo;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.ConnectionChangeReceiver;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.update.UpdateManager;
import net.fenlalor.cloudapp.view.RoundImageView;
import net.fenlalor.cloudapp.zxing.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主功能页面,放置快捷入口。
 *
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener,
		Observer {
	private BroadcastReceiver noticeServiceReceiver = null;// 接收系统消息服务
	private Intent intent = null;
	private TextView userName = null;// 主页用户名
	private RoundImageView headImage = null;// 主页头像
	private ImageView shortcutAdd = null;// 快捷入口添加
	private BroadcastReceiver mNetworkStateReceiver = null;// 网络状态变化接收器
	/**
	 * Shortcut rows shared by the adapter, the DB helpers and the network tasks; each map carries
	 * type, action, shortcutName and url. The same list object is handed to each new
	 * ShortcutAdapter, so changes to it only need notifyDataSetChanged.
	 */
	private ArrayList<Map<String, Object>> listDetail = new ArrayList<Map<String, Object>>();
	/**
	 * Checked by the item click, head image click and OnClickEvent handlers, which do nothing
	 * while it is "edit".
	 */
	private String currentMode;// 快捷入口设置模式:normal|edit
	private Button editCancel;
	private ShortcutAdapter shortcutAdapter;
	private BadgeView noticeBadge = null;// 咨询通知标记
	private BadgeView momentBadge = null;// 动态通知标记
	private ImageView moment;
	private ImageView notice;

	/**
	 * 快捷入口控件。
	 */
	private GridView shortcutView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// dbManager is not declared here and comes from BaseActivity; it must be set before
		// initDataFromDB runs below.
		dbManager = new DBManager(this, config.DATABASE_VERSION);
		currentMode = "normal";
		// 获取存在sharedpreference中用户相关信息
		SharedPreferences settings = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		UserModel userModel = new UserModel(settings);
		userName = (TextView) findViewById(R.id.userName);
		userName.setText(userModel.getName());
		headImage = (RoundImageView) findViewById(R.id.headImg);
		String headImg = userModel.getHeadImageUrl();
		ImageLoader imageLoader = new ImageLoader(this);
		imageLoader.DisplayImage(headImg, headImage);
		headImage.setOnClickListener(this);
		moment = (ImageView) findViewById(R.id.moment);
		notice = (ImageView) findViewById(R.id.notice);
		momentBadge = CommonUtils.getBadgeViewWithoutNum(this, moment);
		noticeBadge = CommonUtils.getBadgeViewWithoutNum(this, notice);
		shortcutView = (GridView) findViewById(R.id.shortcut_view);
		// The adapter and grid must exist before initDataFromDB, which refreshes both.
		shortcutAdapter = new ShortcutAdapter(this, listDetail, shortcutView,
				false);
		shortcutView.setAdapter(shortcutAdapter);
		shortcutView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning false leaves the long press unconsumed, but since currentMode is
				// already "edit" the item click handler ignores any click that follows.
				currentMode = "edit";
				shortcutAdd.setVisibility(View.GONE);
				editCancel.setVisibility(View.VISIBLE);
				// A new adapter is built rather than changed in place; the last argument is true
				// in edit mode and false in normal mode.
				shortcutAdapter = new ShortcutAdapter(HomeActivity.this,
						listDetail, shortcutView, true);
				shortcutView.setAdapter(shortcutAdapter);
				return false;
			}
		});
		shortcutView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 如果当前模式为"编辑"模式,点击事件无效
				if ("edit".equals(currentMode)) {
					return;
				}
				// The type value may be a String (from the server task) or whatever the DB
				// returns, so it goes through toString before parsing; a non-numeric value throws
				// here.
				int selectType = Integer.parseInt(listDetail.get(position)
						.get("type").toString());
				Intent intent = new Intent();
				switch (selectType) {
				case 1:// 求救
					SharedPreferences settings = getSharedPreferences(
							"userInfo", Context.MODE_PRIVATE);
					UserModel userModel = new UserModel(settings);
					// Without a hospital name the help screen is not opened and a dialog is shown
					// instead.
					if (TextUtils.isEmpty(userModel.getHospitalName())) {
						CommonUtils.showPrivateInfoDialog(HomeActivity.this);
					} else {
						intent.setClass(HomeActivity.this,
								SendHelpActivity.class);
						startActivity(intent);
					}
					break;
				case 2:// 笔记
					intent.setClass(HomeActivity.this, NoteListActivity.class);
					startActivity(intent);
					break;
				case 3:// 学习
					intent.setClass(HomeActivity.this,
							StudyPictureActivity.class);
					intent.putExtra("type", "1");
					startActivity(intent);
					break;
				case 4:// 扫描二维码
					intent.setClass(HomeActivity.this, CaptureActivity.class);
					// Request code 30 is matched in onActivityResult to read the scan result.
					startActivityForResult(intent, 30);
					break;
				case 5:// 文章列表
					intent.setClass(HomeActivity.this, ArticleListActivity.class);
					intent.putExtra("pageType", "article");
					startActivity(intent);
					break;
				case 6:// 会话
					intent.putExtra("defaultFragement", "notice");
					intent.putExtra("fromType", "shortCut");
					intent.setClass(HomeActivity.this, MainActivity.class);
					startActivity(intent);
					break;
				case 7:// 类型选择
					intent.setClass(HomeActivity.this, TypeSelectActivity.class);
					intent.putExtra("mode", "1");
					startActivity(intent);
					break;
				case 8:// 收藏页面
					intent.setClass(HomeActivity.this, CollectionActivity.class);
					startActivity(intent);
					break;
				case 9:// 新建
					intent.setClass(HomeActivity.this, AddNewActivity.class);
					startActivity(intent);
					break;
				default:
					break;
				}
			}

		});
		// Assigned after the grid listeners are set, but before onCreate returns, so the listeners
		// never see these as null.
		shortcutAdd = (ImageView) findViewById(R.id.shortcut_add);
		shortcutAdd.setOnClickListener(this);
		editCancel = (Button) findViewById(R.id.edit_cancel);
		editCancel.setOnClickListener(this);
		// Cached rows are shown first; MyAsyncTask later replaces them if the fetch succeeds.
		initDataFromDB();
		if (CheckUtils.checkNetwork(this)) {
			// 获取远程数据库快捷入口并更新界面
			new MyAsyncTask().execute();
		}

		// 网络状态变化接收器
		mNetworkStateReceiver = new ConnectionChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		// Unregistered in onDestroy.
		registerReceiver(mNetworkStateReceiver, filter);
		// The singleton is both the Observable that calls update() and the receiver for the alert
		// action registered below.
		BroadcastReceiverForUserInfo.getInstance().addObserver(this);
		// 监听服务返回的广播
		IntentFilter noticefilter = new IntentFilter();
		noticefilter.addAction("net.fenlalor.alert");
		noticeServiceReceiver = BroadcastReceiverForUserInfo.getInstance();
		registerReceiver(noticeServiceReceiver, noticefilter);
		// 刷新消息数据
		BroadcastReceiverForUserInfo.getInstance().refreshData();
		// 进行软件更新。
		UpdateManager updateManager = new UpdateManager(this);
		updateManager.checkUpdate();

		// 清除所有notification
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
		// Clears every notification this app has posted each time the screen is created.
		mNotificationManager.cancelAll();
		// 调试模式
		MobclickAgent.setDebugMode(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Click handler for the tab entries; the view's tag must hold a number string. Tags 0 to 5 map
	 * to a fragment name passed to MainActivity, e.g. tag "3" opens it on "moment". Any other
	 * number leaves the name null, but MainActivity is still started.
	 */
	public void OnClickEvent(View v) {
		// 如果当前模式为"编辑"模式,点击事件无效
		if ("edit".equals(currentMode)) {
			return;
		}
		String currentTabStr = (String) v.getTag();
		String targerTable = null;
		switch (Integer.parseInt(currentTabStr)) {
		case 0:
			targerTable = "square";
			break;
		case 1:
			targerTable = "equip";
			break;
		case 2:
			targerTable = "study";
			break;
		case 3:
			targerTable = "moment";
			break;
		case 4:
			targerTable = "cloud";
			break;
		case 5:
			targerTable = "notice";
			break;
		default:
			break;
		}
		intent = new Intent();
		intent.putExtra("defaultFragement", targerTable);
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Each unregister has its own try block so a failure on the first does not skip the second
		// or the observer removal.
		try {
			if (mNetworkStateReceiver != null)
				unregisterReceiver(mNetworkStateReceiver);
		} catch (Exception e) {

		}
		try {
			if (noticeServiceReceiver != null) {
				unregisterReceiver(noticeServiceReceiver);
			}
		} catch (Exception e) {

		}
		// Must match the addObserver call in onCreate, or the singleton keeps a reference to this
		// activity.
		BroadcastReceiverForUserInfo.getInstance().deleteObserver(this);
		if (listDetail != null) {
			listDetail.clear();
			// A later onPostExecute of either task touches listDetail; the save task works on its
			// own copy for this reason.
			listDetail = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.headImg:
				// 如果当前模式为"编辑"模式,点击事件无效
				if ("edit".equals(currentMode)) {
					return;
				}
				intent = new Intent();
				// The current shortcuts are passed so the settings screen knows which ones already
				// exist; the result comes back under request code 10.
				intent.putExtra("existedShortcut", listDetail);
				intent.setClass(this, SettingActivity.class);
				startActivityForResult(intent, 10);
				break;
			case R.id.edit_cancel:
				// 快捷入口编辑完毕,切换成"普通"模式,更新view,将设置保存到网络和DB中
				currentMode = "normal";
				editCancel.setVisibility(View.GONE);
				shortcutAdd.setVisibility(View.VISIBLE);
				shortcutAdapter = new ShortcutAdapter(HomeActivity.this,
						listDetail, shortcutView, false);
				shortcutView.setAdapter(shortcutAdapter);
				// The task gets a copy so its background loop reads a list that onDestroy cannot
				// clear or null out midway.
				new SetMyShortcutTask(new ArrayList<Map<String, Object>>(listDetail)).execute();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("returncode", "resultcode" + resultCode + " requestCode"
				+ requestCode);
		if (resultCode == RESULT_OK) {
			if (requestCode == 10) {// 更新个人资料
				// 更新页面的头像
				if (data.getStringExtra("url") != null) {
					String headImg = data.getStringExtra("url");
					ImageLoader imageLoader = new ImageLoader(this);
					imageLoader.DisplayImage(headImg, headImage);
				}
				// 更新页面的用户名称
				userName.setText(data.getStringExtra("userName"));
				// 更新列表
				if (data.getSerializableExtra("selectedList") != null) {
					// The field now points to a new list, so a new adapter is needed; the old one
					// still holds the previous list. The grid gets one column per shortcut, as
					// elsewhere.
					listDetail = (ArrayList<Map<String, Object>>) data
							.getSerializableExtra("selectedList");
					shortcutView.setNumColumns(listDetail.size());
					shortcutAdapter = new ShortcutAdapter(HomeActivity.this,
							listDetail, shortcutView, false);
					shortcutView.setAdapter(shortcutAdapter);
				}
			} else if (requestCode == 20) {

			} else if (requestCode == 30) {// 返回二维码扫描结果
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				// Only results containing "userId:" open a profile; for "userId:42" every
				// occurrence of the prefix is removed and "42" is passed as the userId extra.
				if (!TextUtils.isEmpty(scanResult)
						&& scanResult.indexOf("userId:") >= 0) {
					Intent intent = new Intent();
					intent.putExtra("userId",
							scanResult.replace("userId:", ""));
					intent.setClass(HomeActivity.this, DynamicActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(HomeActivity.this, "扫描失败!",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// The map must hold both messageNum and doingNum; a count above zero shows its badge and
		// zero or less hides it.
		if (data != null) {
			@SuppressWarnings("unchecked")
			Map<String, Integer> infoMap = (Map<String, Integer>) data;
			Integer messageNum = infoMap.get("messageNum");
			Integer doingNum = infoMap.get("doingNum");

			if (messageNum > 0) {
				noticeBadge.show();
			} else {
				noticeBadge.hide();
			}
			if (doingNum > 0) {
				momentBadge.show();
			} else {
				momentBadge.hide();
			}
		}
	}

	/**
	 * 从数据库获取快捷入口。
	 */
	private void initDataFromDB() {
		// An empty filter map is passed to query, and the rows replace the list contents in place
		// so the adapter keeps the same list.
		Map<String, String> filterMap = new HashMap<String, String>();
		ArrayList<String> orderList = new ArrayList<String>();
		String tableName = "table_shortcut_list";
		List<Map<String, Object>> tempList = dbManager.query(tableName,
				filterMap);
		listDetail.clear();
		listDetail.addAll(tempList);
		// All shortcuts sit on one row: five entries give five columns.
		shortcutView.setNumColumns(listDetail.size());
		shortcutAdapter.notifyDataSetChanged();
	}

	/**
	 * 将快捷入口保存在数据库中。
	 */
	private void insertIntoDB() {
		Map<String, String> filterMap = new HashMap<String, String>();
		String tableName = "table_shortcut_list";
		// The delete uses an empty filter before the insert, so the table is rewritten from
		// listDetail.
		dbManager.delete(tableName, filterMap);
		// The isExisted key is removed in place from the shared maps before the rows are written.
		for (Map<String, Object> map : listDetail) map.remove("isExisted");
		dbManager.insert(tableName, listDetail);
	}

	/**
	 * 获取手机设备号。
	 */
	public static String getDeviceInfo(Context context) {
		try {
			org.json.JSONObject json = new org.json.JSONObject();
			android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			String device_id = tm.getDeviceId();

			android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);

			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}

			if (TextUtils.isEmpty(device_id)) {
				device_id = android.provider.Settings.Secure.getString(
						context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			}

			json.put("device_id", device_id);

			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 使用异步任务从网络获取快捷入口并更新界面。
	 */
	private class MyAsyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Filled on the worker thread and read in onPostExecute, which runs on the UI thread.
		 */
		private JSONObject jsonObject = null;

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				String resultData = HttpUtils
						.executeHttpGet("http://www.medapp.example/rest/user/myshortcut",
								"");
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed request or unparsable reply yields false, and onPostExecute then leaves
				// the cached shortcuts as they are.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Only a reply whose result field is "200" replaces the list; any other reply, or
				// an exception below, is logged and ignored.
				if (result && jsonObject != null
						&& jsonObject.getString("result").equals("200")) {
					// 获取data列表数组
					JSONArray jsonArray = new JSONArray(
							jsonObject.getString("data"));
					listDetail.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						// The jsonObject field is reused for each array element, so after the loop
						// it no longer holds the whole reply.
						jsonObject = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						// The server id is stored as a String under type, which the item click
						// handler later parses as an int.
						map.put("type",
								jsonObject.getString("id"));
						map.put("action",
								jsonObject.getString("shortcutAction"));
						map.put("shortcutName",
								jsonObject.getString("shortcutName"));
						map.put("url",
								jsonObject.getString("shortcutThumbnail"));
						listDetail.add(map);
					}
					shortcutView.setNumColumns(listDetail.size());
					shortcutAdapter.notifyDataSetChanged();
					// The fetched list is persisted so the next start shows it before the network
					// returns.
					insertIntoDB();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新个人快捷入口。
	 */
	private class SetMyShortcutTask extends AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject;
		/**
		 * Shadows the activity's field; this is the copy handed in by the cancel button.
		 */
		private List<Map<String, Object>> listDetail = null;

		public SetMyShortcutTask(List<Map<String, Object>> listDetail) {
			super();
			this.listDetail = listDetail;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				if (listDetail == null) {
					// 在保存前listDetail值已被清空
					return false;
				}
				String myShortcutIds = "";
				for (Map<String, Object> map : listDetail) {
					// For types 2, 5 and 9 this builds "2,5,9,", and the trailing comma is trimmed
					// to "2,5,9"; an empty list stays empty and posts "ids=".
					myShortcutIds = myShortcutIds
							+ map.get("type") + ",";
				}
				if (!TextUtils.isEmpty(myShortcutIds)) {
					// 去除最后的逗号
					myShortcutIds = myShortcutIds.substring(0,
							myShortcutIds.length() - 1);
				}
				String resultData = HttpUtils.executeHttpPost(
						"http://www.medapp.example/rest/user/setmyshortcut", "ids=" + myShortcutIds);
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					if (jsonObject != null
							&& "200".equals(jsonObject.getString("result"))) {
						Toast.makeText(
								HomeActivity.this,
								"保存常用功能成功.", Toast.LENGTH_SHORT).show();
						// Saves the activity's listDetail, not this task's copy, to the local
						// table.
						insertIntoDB();
					} else {
						Toast.makeText(HomeActivity.this, "保存常用功能失败!",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(HomeActivity.this, "保存常用功能失败!",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
