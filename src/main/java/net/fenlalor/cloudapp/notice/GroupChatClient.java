/*
 * Group chat screen that shows one group's messages and sends new ones. At start it fills
 * messageList from the local message table, then fetches history pages over HTTP and prepends
 * them. Text, voice and picture messages are wrapped in a StreamXMLBean, serialized to XML and
 * sent over XMPP; incoming XML arrives through onMessageReceive. messageList backs the adapter and
 * is mirrored into the database, either wholesale after a history page or one row per sent
 * message. pageNo is the next history page to request and grows only when a page returns data.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.TaskCallback;
import net.fenlalor.cloudapp.tool.XmppTool;
import net.fenlalor.cloudapp.view.PullToLoadMoreView;
import net.fenlalor.cloudapp.view.RecordButton;
import net.fenlalor.xml.bean.ChatBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.jivesoftware.smack.Chat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊界面。
 */
public class GroupChatClient extends NoticeBaseChatActivity implements
		View.OnClickListener, PullToLoadMoreView.OnHeaderRefreshListener,
		PullToLoadMoreView.OnFooterRefreshListener {

	private ListView mMsgListView;
	/**
	 * Backing list shared by the adapter, the history task, the send paths and the database
	 * helpers; every change is followed by notifyDataSetChanged.
	 */
	private List<ChatBean> messageList = new ArrayList<>();
	private LinearLayout moreBtn;
	public static final int REQUEST_CODE_DETAIL = 30;
	private ChatAdapter adapter = null;
	private String groupId;
	private String groupName;
	/**
	 * Index of the next history page to request; it stays at 0 until a page comes back non-empty.
	 */
	private int pageNo = 0;
	private int pageSize = 20;
	private Chat seflchat = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database manager must exist before initDataFromDB runs on the next line. That method
		// also needs groupId and adapter to be already set by initData and initView.
		dbManager = new DBManager(this, config.DATABASE_VERSION);
		initDataFromDB();
		// History is fetched only when the network check passes; otherwise just the cached rows
		// are shown.
		if (CheckUtils.checkNetwork(this))
			new MyAsyncTaskGetHistoryMessages(true).execute();
	}

	@Override
	public void initData() {
		super.initData();
		this.groupId = getIntent().getStringExtra("groupId");
		this.groupName = getIntent().getStringExtra("groupName");
		mTitleNameView.setText(groupName);
	}

	@Override
	public void initView() {
		super.initView();

		moreBtn = (LinearLayout) findViewById(R.id.right_button);
		moreBtn.setVisibility(View.VISIBLE);

		((Button) moreBtn.getChildAt(0)).setBackgroundResource(R.drawable.icon_group);
		moreBtn.setOnClickListener(this);

		mPullToLoadMoreView.setOnHeaderRefreshListener(this);
		mPullToLoadMoreView.setOnFooterRefreshListener(this);

		mMsgListView = (ListView) findViewById(R.id.msg_listView);
		mMsgListView.setOnTouchListener(this);
		// The adapter holds the same messageList instance, so later edits to the list show after
		// notifyDataSetChanged.
		adapter = new ChatAdapter(this, messageList, "group");
		mMsgListView.setAdapter(adapter);
		try {
			mRecordButton
					.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {

						@Override
						public void onFinishedRecord(final String audioPath,
								int time) {

							System.out.println(audioPath + "发送路径");

							// A null path means no recording was produced, so the send-failed
							// toast is shown instead.
							if (audioPath != null) {

								// sendVoice uploads the file, and the callback gets the server
								// reply. That reply must contain data.url and data.thumbnail; a
								// missing key throws and ends in the send-failed toast.
								sendVoice(audioPath, time, new TaskCallback() {

									@Override
									public void doback(String result) {
										try {
											JSONObject jsonObject = new JSONObject(
													result);
											String url = jsonObject
													.getJSONObject("data")
													.getString("url");
											String thumbnail = jsonObject
													.getJSONObject("data")
													.getString("thumbnail");

											ChatBean chat = new ChatBean();
											chat.setFrom(pUSERID);
											chat.setFromName(pUSERNAME);
											chat.setFromFaceUrl(pUSERFACEURL);
											chat.setType(GlobalConst.MessageType.GROUP
													.getValue());
											chat.setTo(groupId);
											chat.setToName(groupName);
											chat.setTime(DateUtil
													.getCurrentTime());
											chat.setSessionCode(GlobalConst.code);
											chat.setUrls(url);
											chat.setThumbnails(thumbnail);
											chat.setDirection(GlobalConst.MessageDirection.OUT
													.getValue());
											chat.setContentType(GlobalConst.MessageContentType.VOICE
													.getValue());
											// The text body is a readable summary, for example a
											// 5-second clip becomes "5秒录音", while voiceLength
											// keeps the number for playback.
											chat.setContent(time + "秒录音");
											chat.setVoiceLength(time);

											StreamXMLBean xml = new StreamXMLBean();
											xml.setChat(chat);

											// The message is added to the list and stored only
											// after sendMessage returns without throwing, so a
											// failed send never shows up as sent.
											if (XmppTool.isConnected()) {
												createGroupChat(groupId);
												newchat.sendMessage(XStreamUtil
														.convertBeanToXML(xml));
												messageList.add(chat);
												adapter.notifyDataSetChanged();
												insertIntoDBSingle(chat);
											} else {
												Toast.makeText(
														GroupChatClient.this,
														"网络未连接",
														Toast.LENGTH_SHORT)
														.show();
											}
										} catch (Exception e) {
											e.printStackTrace();
											Toast.makeText(GroupChatClient.this,
													"发送失败", Toast.LENGTH_SHORT)
													.show();
										}
									}
								});

							} else {
								Toast.makeText(GroupChatClient.this, "发送失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		} catch (Exception e) {
			Toast.makeText(this, "没有内存卡,请安装内存卡！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onMessageReceive(Context context, Intent intent) {
		System.out.println("MessageReceiver.onReceive");
		String message = intent.getStringExtra("msg");
		intent.getStringExtra("from");

		if (!TextUtils.isEmpty(message)) {
			StreamXMLBean xml = XStreamUtil.convertXMLtoBean(message);
			ChatBean chat = xml.getChat();
			// Only GROUP-type messages addressed to this groupId are shown; all other broadcasts
			// are ignored.
			if (chat != null
					&& chat.getTo().equals(groupId)
					&& chat.getType() == GlobalConst.MessageType.GROUP
							.getValue()) {
				// Received messages are marked IN so the adapter renders them as coming from
				// others. They are not written to the database here.
				chat.setDirection(GlobalConst.MessageDirection.IN.getValue());
				messageList.add(chat);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onFooterRefresh(PullToLoadMoreView view) {
	}

	@Override
	public void onHeaderRefresh(PullToLoadMoreView view) {
		// The history request starts one second after the pull. The header is reset right after
		// execute, not when the request completes.
		mPullToLoadMoreView.postDelayed(new Runnable() {

			@Override
			public void run() {
				new MyAsyncTaskGetHistoryMessages(false).execute();
				mPullToLoadMoreView.onHeaderRefreshComplete("");
			}
		}, 1000);
	}

	class MyAsyncTaskGetHistoryMessages extends
			AsyncTask<Void, Void, Boolean> {

		private JSONObject jsonObject;
		/**
		 * True means the fetched page replaces messageList instead of being prepended to it.
		 */
		private Boolean needRefresh;

		public MyAsyncTaskGetHistoryMessages(Boolean needRefresh) {
			// The first fetch (pageNo 0) always replaces the list, so rows loaded from the
			// database are swapped for server data rather than duplicated.
			this.needRefresh = needRefresh || pageNo == 0;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String resultData = HttpUtils
						.executeHttpGet(
								"https://api.medchat.example/rest/group/listmessages/",
								"pageSize=" + pageSize + "&pageNo=" + pageNo
										+ "&groupId=" + groupId);
				System.out.println(resultData);
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				// Any network or parse failure returns false, and onPostExecute then shows the
				// history-failed toast.
				return false;
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			try {
				if (success) {
					// Only a result of "200" is applied; any other result leaves the list
					// unchanged and shows nothing.
					if (jsonObject.getString("result").equals("200")) {
						// lastPosition is the item count before the insert (0 on a refresh) and is
						// used to keep the scroll position.
						int lastPosition = needRefresh ? 0 : adapter.getCount();
						List<ChatBean> tempList = new ArrayList<>();
						JSONArray data = new JSONArray(jsonObject
								.getString("data"));
						if (data.length() > 0) {
							// pageNo advances only on a non-empty page, so an empty page is
							// requested again on the next pull.
							pageNo++;
						} else {
							Toast.makeText(GroupChatClient.this, "没有更多聊天记录...",
									Toast.LENGTH_SHORT).show();
						}
						if (needRefresh)
							messageList.clear();
						for (int i = 0; i < data.length(); i++) {
							JSONObject jsonObjectTemp = data.getJSONObject(i);
							ChatBean chat = new ChatBean();
							chat.setFrom(jsonObjectTemp.getString("userId"));
							chat.setFromName(jsonObjectTemp
									.getString("userName"));
							chat.setFromFaceUrl(jsonObjectTemp
									.getString("userFaceUrl"));
							chat.setTo(groupId);
							chat.setToName(groupName);
							chat.setType(GlobalConst.MessageType.GROUP
									.getValue());
							chat.setTime(jsonObjectTemp.getString("sendTime"));
							chat.setSessionCode(GlobalConst.code);
							chat.setContent(jsonObjectTemp.getString("words"));
							chat.setContentType(jsonObjectTemp
									.getInt("contentType"));
							chat.setThumbnails(jsonObjectTemp
									.getString("imageThumbnails"));
							chat.setUrls(jsonObjectTemp.getString("imageUrls"));
							chat.setVoiceLength(jsonObjectTemp
									.getInt("voiceLength"));
							// Direction is worked out by comparing the sender with the current
							// user: own messages are OUT, all others IN.
							if (jsonObjectTemp.getString("userId").equals(
									pUSERID))
								chat.setDirection(GlobalConst.MessageDirection.OUT
										.getValue());
							else
								chat.setDirection(GlobalConst.MessageDirection.IN
										.getValue());
							tempList.add(chat);
						}
						// Walking tempList backwards and inserting each item at index 0 keeps the
						// page's order at the top. For example, [a,b,c] before old items gives
						// [a,b,c,old...].
						for (int i = tempList.size() - 1; i >= 0; i--)
							messageList.add(0, tempList.get(i));

						adapter.notifyDataSetChanged();
						// Example: with 20 items shown and 20 older ones loaded, the count is 40
						// and the selection is 40-20-1 = 19, the newest of the loaded items. On a
						// refresh with 20 items it is 20-0-1 = 19, the last row.
						mMsgListView.setSelection(adapter.getCount()
								- lastPosition - 1);
						// After each page, the whole current list replaces this group's cached
						// rows.
						insertIntoDB();
					}
				} else {
					Toast.makeText(GroupChatClient.this, "获取聊天记录失败",
							Toast.LENGTH_SHORT).show();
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

		switch (v.getId()) {
		case R.id.returnBack:
			setMessageBeforeBack();
			break;
		case R.id.right_button:
			Intent intent = new Intent(GroupChatClient.this,
					GroupDetailActivity.class);
			intent.putExtra("groupId", groupId);
			// Opens the group detail screen. A RESULT_OK coming back from it closes this chat (see
			// onActivityResult).
			startActivityForResult(intent, REQUEST_CODE_DETAIL);
			break;
		case R.id.face_switch_btn:

			ll_btn_container.setVisibility(View.GONE);
			// Toggles between the emoji panel and the soft keyboard. The keyboard is hidden before
			// the panel is shown, and mIsFaceShow records which one is up.
			if (!mIsFaceShow) {
				mInputMethodManager.hideSoftInputFromWindow(
						mChatEditText.getWindowToken(), 0);
				try {
					Thread.sleep(80);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mFaceRoot.setVisibility(View.VISIBLE);
				mFaceSwitchBtn.setImageResource(R.drawable.aio_keyboard);
				mIsFaceShow = true;

			} else {
				mFaceRoot.setVisibility(View.GONE);
				mInputMethodManager.showSoftInput(mChatEditText, 0);
				mFaceSwitchBtn
						.setImageResource(R.drawable.qzone_edit_face_drawable);
				mIsFaceShow = false;
			}
			break;
		case R.id.send:
			sendMessageIfNotNull();
			break;
		default:
			break;
		}
	}

	private void sendMessageIfNotNull() {
		System.out.println(mChatEditText.getText() + "发送文本消息");
		// Any text of one or more characters is sent, including whitespace-only input.
		if (mChatEditText.getText().length() >= 1) {
			String msgtext = mChatEditText.getText().toString();

			ChatBean chat = new ChatBean();
			chat.setType(GlobalConst.MessageType.GROUP.getValue());
			chat.setFrom(pUSERID);
			chat.setFromName(pUSERNAME);
			chat.setFromFaceUrl(pUSERFACEURL);
			chat.setTo(groupId);
			chat.setToName(groupName);
			chat.setTime(DateUtil.getCurrentTime());
			chat.setSessionCode(GlobalConst.code);
			chat.setContent(msgtext);
			chat.setContentType(GlobalConst.MessageContentType.TEXT.getValue());
			chat.setDirection(GlobalConst.MessageDirection.OUT.getValue());

			StreamXMLBean xml = new StreamXMLBean();
			xml.setChat(chat);
			try {
				String msg = XStreamUtil.convertBeanToXML(xml);
				if (XmppTool.isConnected()) {
					// createGroupChat is called before each send, and the message goes out through
					// newchat.
					createGroupChat(groupId);
					newchat.sendMessage(msg);
					messageList.add(chat);
					adapter.notifyDataSetChanged();
					insertIntoDBSingle(chat);
					XStreamUtil.convertBeanToXML(xml);
				} else {
					Toast.makeText(GroupChatClient.this, "网络未连接",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
			}
			// The input is cleared and the record button is restored whether or not the send
			// succeeded.
			mChatEditText.setText(null);
			mSendMsgBtn.setVisibility(View.GONE);
			mRecordButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode:" + requestCode);

		// A picture pick returns the local file path in the "filePath" extra. sendPicture uploads
		// it and hands the server reply to the callback below.
		if ((resultCode == RESULT_OK) && (requestCode == REQUEST_PICTURE)) {
			if (data != null) {
				final String filePath = data.getStringExtra("filePath");
				if (filePath != null) {
					sendPicture(filePath, new TaskCallback() {

						@Override
						public void doback(String result) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								String url = jsonObject.getJSONObject("data")
										.getString("url");
								String thumbnail = jsonObject
										.getJSONObject("data").getString(
												"thumbnail");

								ChatBean chat = new ChatBean();
								chat.setFrom(pUSERID);
								chat.setType(GlobalConst.MessageType.GROUP
										.getValue());
								chat.setFromName(pUSERNAME);
								chat.setFromFaceUrl(pUSERFACEURL);
								chat.setTo(groupId);
								chat.setToName(groupName);
								chat.setTime(DateUtil.getCurrentTime());
								chat.setSessionCode(GlobalConst.code);
								chat.setThumbnails(thumbnail);
								chat.setUrls(url);
								chat.setDirection(GlobalConst.MessageDirection.OUT
										.getValue());
								chat.setContentType(GlobalConst.MessageContentType.PICTURE
										.getValue());
								// Pictures carry an empty text body; the adapter gets the image
								// from urls and thumbnails.
								chat.setContent("");
								StreamXMLBean xml = new StreamXMLBean();
								xml.setChat(chat);

								if (XmppTool.isConnected()) {
									createGroupChat(groupId);
									newchat.sendMessage(XStreamUtil
											.convertBeanToXML(xml));
									messageList.add(chat);
									adapter.notifyDataSetChanged();
									insertIntoDBSingle(chat);
								} else {
									Toast.makeText(GroupChatClient.this, "网络未连接",
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(GroupChatClient.this, "发送失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		} else if (requestCode == REQUEST_CODE_DETAIL && resultCode == RESULT_OK) {
			// Closes the chat when the group detail screen reports RESULT_OK.
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		setMessageBeforeBack();
	}

	private void setMessageBeforeBack() {
		// With at least one message, the newest one is returned to the caller as
		// "fromName:content" plus its time, and MyAsyncMarkMessage is started for this group. With
		// an empty list the screen closes without setting a result.
		if (messageList != null && messageList.size() > 0) {
			new MyAsyncMarkMessage(groupId).execute();
			ChatBean chat = messageList.get(messageList.size() - 1);
			Intent intent = new Intent();
			intent.putExtra("messageContent", chat.getFromName() + ":"
					+ chat.getContent());
			intent.putExtra("time", chat.getTime());
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	private void initDataFromDB() {
		Map<String, String> params = new HashMap<>();
		List<ChatBean> tempList = new ArrayList<>();
		params.put("chatId", groupId);
		// Rows are keyed by chatId (the group id) and chatType (the GROUP value as a string).
		// insertIntoDB uses the same keys when deleting.
		params.put("chatType", GlobalConst.MessageType.GROUP.getValue() + "");
		tempList = dbManager.queryChatBean("table_chat_message",
				params);
		messageList.clear();
		messageList.addAll(tempList);
		adapter.notifyDataSetChanged();
	}

	private void insertIntoDB() {
		Map<String, String> params = new HashMap<>();
		params.put("chatId", groupId);
		params.put("chatType", GlobalConst.MessageType.GROUP.getValue() + "");
		// Deleting before inserting keeps the cache an exact copy of messageList, with no
		// duplicate rows.
		dbManager.delete("table_chat_message", params);
		dbManager.insertChatBean("table_chat_message", messageList,
				groupId);
	}

	private void insertIntoDBSingle(ChatBean chat) {
		List<ChatBean> detailList = new ArrayList<>();
		detailList.add(chat);
		// Appends one row without deleting, which records a single sent message between full
		// rewrites.
		dbManager.insertChatBean("table_chat_message", detailList,
				groupId);
	}
}
