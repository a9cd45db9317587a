/*
 * Lets the user pick a friend or a group and sends them a chat message over XMPP. The message is
 * either the forwarded text or picture passed in the intent or, when a shareId extra is present, a
 * link message for that share. Two tabs switch between a friend list and a group list, and
 * setDisplayMode shows one, restyles the tab headers and starts that list's fetch task whenever
 * the list is empty and no fetch of it is pending. Each task GETs JSON on a background thread,
 * turns the rows into maps in onPostExecute and refreshes its adapter. Tapping a row calls sendTo,
 * which builds a ChatBean, wraps it in a StreamXMLBean, converts it to XML and sends it, and then
 * the activity finishes.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.ConatctListAdapter;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.XmppTool;
import net.fenlalor.xml.bean.ChatBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendToActivity extends BaseActivity implements View.OnClickListener {
	private TextView title = null;
	private LinearLayout moreBtn = null;
	private TextView friendTag;
	private TextView groupTag;
	private ListView friendList;
	private ListView groupList;

	/**
	 * Both lists are shared with their adapters. The tasks append to them, and onDestroy clears
	 * and nulls them, which is why the tasks check for null before adding.
	 */
	private List<Map<String, Object>> friendDataList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> groupDataList = new ArrayList<Map<String, Object>>();

	private ConatctListAdapter friendListAdapter;
	private GroupListAdapter groupListAdapter;

	/**
	 * Kept so that setDisplayMode can see whether a fetch is still pending or running and not
	 * start a second one.
	 */
	private MyAsyncTaskGetFriendList friendTask;
	private MyAsyncTaskGetGroupList groupTask;

	private static final int MODE_FRIEND = 0;
	private static final int MODE_GROUP = 1;
	private int currentMode = MODE_FRIEND;

	private String content;
	private String thumbUrl;
	private String url;

	/**
	 * Defaults to 0 when the extra is absent. It is compared with the MessageContentType values
	 * below and put into the message in sendTo.
	 */
	private int contentType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_to);

		Intent intent = getIntent();

		contentType = intent.getIntExtra("contentType", 0);
		// Only the TEXT and PICTURE branches keep extras, and the LINK branch keeps nothing.
		// sendTo reads content, thumbUrl and url from the intent again itself.
		if (contentType == GlobalConst.MessageContentType.TEXT.getValue()) { // 文本
			content = intent.getStringExtra("content");
		} else if (contentType == GlobalConst.MessageContentType.PICTURE
				.getValue()) { // 图片
			thumbUrl = intent.getStringExtra("thumbUrl");
			url = intent.getStringExtra("url");
		} else if (contentType == GlobalConst.MessageContentType.LINK.getValue()) { // LINK

		}

		initView();
	}

	protected void onDestroy() {
		super.onDestroy();

		if (friendDataList != null) {
			friendDataList.clear();
			friendDataList = null;
		}

		if (groupDataList != null) {
			groupDataList.clear();
			groupDataList = null;
		}
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title_value);
		title.setText("发送到");

		moreBtn = (LinearLayout) findViewById(R.id.right_button);
		moreBtn.setOnClickListener(this);
		((Button) moreBtn.getChildAt(0)).setText("取消");
		((Button) moreBtn.getChildAt(0))
				.setBackgroundResource(android.R.color.transparent);
		moreBtn.setVisibility(View.VISIBLE);

		friendList = (ListView) findViewById(R.id.friend_list);
		friendListAdapter = new ConatctListAdapter(this, friendDataList, false,
				0);
		friendList.setAdapter(friendListAdapter);
		friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Concatenating with "" turns a missing key into the text "null" rather than a
				// null reference. finish runs whether or not sending succeeded.
				sendTo("" + friendDataList.get(position).get("id"), "" + friendDataList.get(position).get("name"), false);
				finish();
			}
		});

		groupList = (ListView) findViewById(R.id.group_list);
		groupListAdapter = new GroupListAdapter(this, groupDataList);
		groupList.setAdapter(groupListAdapter);
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Group rows keep their id under "groupID", the key MyAsyncTaskGetGroupList fills.
				sendTo("" + groupDataList.get(position).get("groupID"), "" + groupDataList.get(position).get("name"), true);
				finish();
			}
		});

		friendTag = (TextView) findViewById(R.id.friend);
		friendTag.setOnClickListener(this);
		groupTag = (TextView) findViewById(R.id.group);
		groupTag.setOnClickListener(this);

		// Opening on the friend tab starts the first friend fetch.
		setDisplayMode(MODE_FRIEND);
	}

	private void setDisplayMode(int mode) {
		currentMode = mode;
		if (mode == MODE_FRIEND) {
			friendTag
					.setBackgroundResource(R.drawable.left_border_selected);
			friendTag.setTextColor(getResources().getColor(R.color.white));
			groupTag
					.setBackgroundResource(R.drawable.right_border_normal);
			groupTag.setTextColor(getResources().getColor(R.color.blue));

			// A fetch starts only when the list is empty and any earlier task has FINISHED, so
			// repeated tab taps start at most one request at a time. A new task object is built
			// each time because an AsyncTask can execute only once. An empty reply leaves the list
			// empty, so the next tap fetches again.
			if ((friendDataList == null || friendDataList.size() == 0)
					&& (friendTask == null || friendTask.getStatus() == AsyncTask.Status.FINISHED)) {
				friendTask = new MyAsyncTaskGetFriendList();
				friendTask.execute();
			}

			friendList.setVisibility(View.VISIBLE);
			groupList.setVisibility(View.GONE);
		} else {
			friendTag
					.setBackgroundResource(R.drawable.left_border_normal);
			friendTag.setTextColor(getResources().getColor(R.color.blue));
			groupTag
					.setBackgroundResource(R.drawable.right_border_selected);
			groupTag.setTextColor(getResources().getColor(R.color.white));

			if ((groupDataList == null || groupDataList.size() == 0)
					&& (groupTask == null || groupTask.getStatus() == AsyncTask.Status.FINISHED)) {
				groupTask = new MyAsyncTaskGetGroupList();
				groupTask.execute();
			}

			friendList.setVisibility(View.GONE);
			groupList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 把转发的消息或分享(shareId/shareType, 作为链接消息)发给好友或群
	 */
	private void sendTo(String to, String toName, boolean group) {
		// The sender name and head image come from the userInfo preferences, and the sender id and
		// session code come from GlobalConst.
		UserModel user = new UserModel(getSharedPreferences("userInfo", MODE_PRIVATE));
		Intent intent = getIntent();
		// shareId picks the kind of message: when present a link to the share is sent, and when
		// absent the forwarded content is.
		String shareId = intent.getStringExtra("shareId");
		ChatBean chat = new ChatBean();
		chat.setType((group ? GlobalConst.MessageType.GROUP : GlobalConst.MessageType.CHAT).getValue());
		chat.setFrom(GlobalConst.userId);
		chat.setFromName(user.getName());
		chat.setFromFaceUrl(user.getHeadImageUrl());
		chat.setTo(to);
		chat.setToName(toName);
		chat.setTime(DateUtil.getCurrentTime());
		chat.setSessionCode(GlobalConst.code);
		chat.setDirection(GlobalConst.MessageDirection.OUT.getValue());
		if (shareId != null) {
			chat.setContentType(GlobalConst.MessageContentType.LINK.getValue());
			String title = intent.getStringExtra("shareTitle");
			// A missing shareTitle falls back to a fixed label.
			chat.setContent(title == null ? "分享" : title);
			// For shareType "x" and shareId "17" the urls value is "x:17", and a missing shareType
			// gives "null:17".
			chat.setUrls(intent.getStringExtra("shareType") + ":" + shareId);
		} else {
			chat.setContentType(contentType);
			chat.setContent(intent.getStringExtra("content"));
			chat.setThumbnails(intent.getStringExtra("thumbUrl"));
			chat.setUrls(intent.getStringExtra("url"));
		}
		StreamXMLBean xml = new StreamXMLBean();
		xml.setChat(chat);
		try {
			// The JID is the target id at MESSAGE_CENTER_IP, with a broadcast. prefix for groups:
			// id 42 gives 42@ plus that value for a friend and 42@broadcast. plus that value for a
			// group. The listener passed is null, so no replies are handled here.
			XmppTool.getChatManager().createChat(to + "@" + (group ? "broadcast." : "")
					+ net.fenlalor.cloudapp.config.config.MESSAGE_CENTER_IP, null).sendMessage(XStreamUtil.convertBeanToXML(xml));
			Toast.makeText(this, "已发送", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_button:
			finish();
			break;
		case R.id.friend:
			setDisplayMode(MODE_FRIEND);
			break;
		case R.id.group:
			setDisplayMode(MODE_GROUP);
			break;
		default:
			break;
		}
	}

	protected class MyAsyncTaskGetFriendList extends
			AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The query asks for pageNo 0 with pageSize 500 and an empty searchKey, so only
				// that one page is loaded.
				String resultData = HttpUtils.executeHttpGet(
						"http://www.medportal.example/rest/friend/list/",
						"type=0&pageNo=0&pageSize=500&searchKey=");
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				return false;
			}

			return true;
		}

		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// The friend array sits one level deeper than the group array, under data and
					// then data again.
					if (jsonObject.getString("result").equals("200")) {
						JSONArray dataList = new JSONArray(jsonObject
								.getJSONObject("data").getString("data"));
						for (int i = 0; i < dataList.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							JSONObject jsonObjectTemp = dataList
									.getJSONObject(i);
							map.put("id", jsonObjectTemp.getString("id"));
							map.put("name", jsonObjectTemp.getString("name"));
							// The row's areaName is stored under the hospitalName key.
							map.put("hospitalName",
									jsonObjectTemp.getString("areaName"));
							map.put("headImg",
									jsonObjectTemp.getString("faceUrl"));
							// Rows are added one at a time, so a JSONException partway through
							// keeps the rows added before it.
							if (friendDataList != null) {
								friendDataList.add(map);
							}
						}

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even after a failure or a result other than "200", so the list shows whatever
			// was added.
			friendListAdapter.notifyDataSetChanged();
		}
	}

	protected class MyAsyncTaskGetGroupList extends
			AsyncTask<Void, Void, Boolean> {
		private JSONObject json;

		@Override
		protected Boolean doInBackground(Void... params) {
			String resultData = HttpUtils.executeHttpGet(
					"http://www.medportal.example/rest/group/list", "");
			Boolean result = true;
			try {
				// Only a JSONException from parsing turns the result into false.
				json = new JSONObject(resultData);

			} catch (JSONException e) {
				result = false;
			}

			return result;
		}

		protected void onPostExecute(Boolean result) {
			// On false nothing is refreshed, while the friend task refreshes either way.
			if (result) {
				try {
					if (json.getString("result").equals("200")) {
						JSONArray dataList = new JSONArray(
								json.getString("data"));
						for (int i = 0; i < dataList.length(); i++) {
							Map<String, Object> detail = new HashMap<String, Object>();
							JSONObject temp = dataList.getJSONObject(i);
							// The click handler reads the id under this "groupID" key, not "id".
							detail.put("groupID", temp.getString("id"));
							detail.put("headImg", temp.getString("coverUrl"));
							detail.put("members", temp.getString("members"));
							detail.put("name", temp.getString("groupName"));
							detail.put("groupdesc", temp.getString("groupdesc"));
							// groupDataList is null after onDestroy, so rows that arrive late are
							// dropped.
							if (groupDataList != null) {
								groupDataList.add(detail);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				groupListAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}
}
