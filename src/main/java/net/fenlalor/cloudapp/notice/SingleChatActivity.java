/*
 * Shows a one-to-one chat with the partner named in the launching intent's extras. On create,
 * cached messages for that partner are loaded from the local table first; when the network check
 * passes, the first history page is fetched and replaces them, and the reply also sets dialogId,
 * which sending text requires. Text, voice and picture messages are built as ChatBean, wrapped in
 * StreamXMLBean, sent as XML through newchat, then appended to messageList and inserted one row at
 * a time into the table. Broadcast messages that pass a filter are appended without storing.
 * Pulling the header prepends older pages, and leaving hands the newest message back as the
 * activity result.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import net.fenlalor.cloudapp.view.PullToLoadMoreView;
import net.fenlalor.cloudapp.view.RecordButton;
import net.fenlalor.xml.bean.ChatBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleChatActivity extends NoticeBaseChatActivity implements View.OnClickListener,PullToLoadMoreView.OnHeaderRefreshListener,PullToLoadMoreView.OnFooterRefreshListener {
	
	/**
	 * Shared with the adapter, so every change to it is followed by notifyDataSetChanged; history
	 * pages are put at the front and new messages at the end.
	 */
	private List<ChatBean> messageList = new ArrayList<ChatBean>();
	private ListView mMsgListView;
	private ChatAdapter adapter = null;
	/**
	 * Used only on leaving, to mark this conversation's messages as read.
	 */
	private String messageCode;
	
	/**
	 * Next history page to request; it grows only when a page returns items, and while it is 0
	 * every history load clears the list first.
	 */
	private int pageNo = 0;
	private int pageSize = 20;

	/**
	 * Taken from each successful history reply; text sending refuses while it is null or empty,
	 * but voice and picture messages copy it as it is.
	 */
	private String dialogId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must exist before initDataFromDB, which reads through it.
		dbManager = new DBManager(this,config.DATABASE_VERSION);
		
		// Relies on toUser and adapter already being set; the cached rows are shown at once and
		// later replaced by the server's first page.
		initDataFromDB();
		if(CheckUtils.checkNetwork(this))
		{
			new MyAsyncTaskGetHistoryMessages(true).execute();
		}
	}

	@Override
	public void initData()
	{
		super.initData();
		messageCode = getIntent().getStringExtra("messageCode");
		// toUser is the key for the cached rows, the history query and the receive filter.
		toUser = getIntent().getStringExtra("toUser");
		toUserName = getIntent().getStringExtra("toUserName");
		toUserFaceUrl = getIntent().getStringExtra("toUserFaceUrl");
		
		mTitleNameView.setText(toUserName);
	}
	
	@Override
	public void initView() {
		super.initView();
		
		mPullToLoadMoreView.setOnHeaderRefreshListener(this);
		mPullToLoadMoreView.setOnFooterRefreshListener(this);

		mMsgListView = (ListView) findViewById(R.id.msg_listView);
		mMsgListView.setOnTouchListener(this);
		adapter = new ChatAdapter(this, messageList,"single");
		mMsgListView.setAdapter(adapter);
		
		try
		{
			// Any exception while attaching the listener only shows a no-memory-card toast; voice
			// sending is then unavailable.
			mRecordButton.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener(){
				
				@Override
				public void onFinishedRecord(String audioPath,final int time) {
					System.out.println(audioPath+"发送路径");
					if(audioPath!=null)
					{
						// The upload reply must hold data.url and data.thumbnail; if it lacks
						// them, parsing throws and the catch shows a failure toast.
						sendVoice(audioPath, time, new TaskCallback(){
							
							@Override
							public void doback(String result) {
								try
								{
									JSONObject jsonObject = new JSONObject(result);
									String url = jsonObject.getJSONObject("data").getString("url");
									String thumbnail = jsonObject.getJSONObject("data").getString("thumbnail");
									
									ChatBean chat = new ChatBean();
									chat.setFrom(pUSERID);
									chat.setFromName(pUSERNAME);
									chat.setFromFaceUrl(pUSERFACEURL);
									chat.setTo(toUser);
									chat.setToName(toUserName);
									chat.setToFaceUrl(toUserFaceUrl);
									chat.setTime(DateUtil.getCurrentTime());
									chat.setSessionCode(GlobalConst.code);
									chat.setUrls(url);
									chat.setThumbnails(thumbnail);
									chat.setDirection(GlobalConst.MessageDirection.OUT.getValue());
									chat.setContentType(GlobalConst.MessageContentType.VOICE.getValue());
									// The content doubles as preview text, for example "5秒录音" for
									// a 5-second clip.
									chat.setContent(time+"秒录音");
									chat.setVoiceLength(time);
									chat.setDialogid(dialogId);
									
									StreamXMLBean xml = new StreamXMLBean();
									xml.setChat(chat);
									
									// When no chat can be created, the message is neither shown
									// nor stored, and no toast appears.
									if (null != createNewChat())
									{
										newchat.sendMessage(XStreamUtil.convertBeanToXML(xml));
										messageList.add(chat);
										adapter.notifyDataSetChanged();
										insertIntoDBSingle(chat);
									}
								}
						         catch(Exception e)
						         {
						        	 e.printStackTrace();
						        	 Toast.makeText(SingleChatActivity.this, "发送失败", 0).show();
						         }
							}
						});
					}
					else
					{
						Toast.makeText(SingleChatActivity.this, "发送失败", 0).show();
					}
				}
			});
		}catch(Exception e)
		{
			Toast.makeText(this, "没有内存卡,请安装内存卡！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onMessageReceive(Context context, Intent intent)
	{
		System.out.println("MessageReceiver.onReceive");
		String message = intent.getStringExtra("msg");
		String from = intent.getStringExtra("from");
		
		if (!TextUtils.isEmpty(message))
		{
			StreamXMLBean xml = XStreamUtil.convertXMLtoBean(message);
			ChatBean chat = xml.getChat();
			
			if(chat!=null){

				// Keeps only messages addressed to the current user from the partner of this
				// screen.
				if(!chat.getTo().equals(pUSERID) || !chat.getFrom().equals(toUser))//对自己, 来自本会话的对方
					return;
			
				if(chat.getType() != GlobalConst.MessageType.CHAT.getValue())
					return;
				
				// Drops echoes of the user's own session, whose sender has the form
				// userId@MESSAGE_CENTER_IP/Smack.
				if((pUSERID+"@"+net.fenlalor.cloudapp.config.config.MESSAGE_CENTER_IP+"/Smack").equals(from))
					return;
				
				// Received messages are only displayed here; they reach the table when a later
				// history load rewrites it.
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
		// Waits one second; the header is marked complete as soon as the task starts, not when its
		// data arrives.
		mPullToLoadMoreView.postDelayed(new Runnable() {

			@Override
			public void run() {
				new MyAsyncTaskGetHistoryMessages(false).execute();
				mPullToLoadMoreView.onHeaderRefreshComplete("");
			}
		}, 1000);

	}

	@Override
	public void onClick(View v) {

		
			switch (v.getId()) {
			case R.id.returnBack:
				setMessageBeforeBack();
				break;
			case R.id.face_switch_btn:
				ll_btn_container.setVisibility(View.GONE);
				if (!mIsFaceShow) {
					/** 隐藏输入法并显示表情 */
					mInputMethodManager.hideSoftInputFromWindow(mChatEditText.getWindowToken(), 0);
					try {
						// Blocks the UI thread for 80 ms so the keyboard can close before the face
						// panel shows.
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
					mFaceSwitchBtn.setImageResource(R.drawable.qzone_edit_face_drawable);
					mIsFaceShow = false;
				}
				sendMode = "input";
				break;
			case R.id.send:
				sendMessageIfNotNull();
				break;
			}
		
	}
	
	private void sendMessageIfNotNull()
	{
		System.out.println(mChatEditText.getText()+"发送文本消息");
		
		// Without a dialogId, history is requested again to obtain it; the typed text stays in the
		// box for a retry.
		if(dialogId==null||"".equals(dialogId))
		{
			Toast.makeText(this, "发送失败,请稍后重试", 0).show();
			
			new MyAsyncTaskGetHistoryMessages(false).execute();
		}
		else
		{
				// An empty box sends nothing and leaves the layout unchanged.
				if (mChatEditText.getText().length() >= 1) {
					String msgtext = mChatEditText.getText().toString();
					
					ChatBean chat = new ChatBean();

					chat.setType(GlobalConst.MessageType.CHAT.getValue());
					
					chat.setFrom(pUSERID);
					chat.setFromName(pUSERNAME);
					chat.setFromFaceUrl(pUSERFACEURL);
					chat.setTo(toUser);
					chat.setToName(toUserName);
					chat.setToFaceUrl(toUserFaceUrl);
					chat.setTime(DateUtil.getCurrentTime());
					chat.setSessionCode(GlobalConst.code);
					chat.setContent(msgtext);
					chat.setContentType(GlobalConst.MessageContentType.TEXT.getValue());
					chat.setDirection(GlobalConst.MessageDirection.OUT.getValue());
					chat.setDialogid(dialogId);
					
					StreamXMLBean xml = new StreamXMLBean();
					xml.setChat(chat);
	
					try
					{
						String msg = XStreamUtil.convertBeanToXML(xml);
						
						if (null != createNewChat())
						{
							newchat.sendMessage(msg);
							messageList.add(chat);
							adapter.notifyDataSetChanged();
							insertIntoDBSingle(chat);
						}
					}
			         catch(Exception e)
			         {
			        	 Toast.makeText(this, "发送失败", 0).show();
			         }
					
					// The box is cleared and the layout switches back to voice mode even when
					// sending threw.
					mChatEditText.setText(null);
					//主要是修改布局
					mSendMsgBtn.setVisibility(View.GONE);
					mRecordButton.setVisibility(View.VISIBLE);
				}
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode:"+requestCode);
		// 规定 requestCode=19 为选择照片
		if (resultCode == RESULT_OK && requestCode == REQUEST_PICTURE) {
			if (data != null) {
				String filePath = data.getStringExtra("filePath");
				if (filePath != null) {

					sendPicture(filePath, new TaskCallback(){

						@Override
						public void doback(String result) {
							try{
								JSONObject jsonObject = new JSONObject(result);
								String url = jsonObject.getJSONObject("data").getString("url");
								String thumbnail = jsonObject.getJSONObject("data").getString("thumbnail");
								ChatBean chat = new ChatBean();
								
								chat.setFrom(pUSERID);
								chat.setFromName(pUSERNAME);
								chat.setFromFaceUrl(pUSERFACEURL);
								chat.setTo(toUser);
								chat.setToName(toUserName);
								chat.setToFaceUrl(toUserFaceUrl);
								chat.setTime(DateUtil.getCurrentTime());
								chat.setSessionCode(GlobalConst.code);
								chat.setThumbnails(thumbnail);
								chat.setUrls(url);
								
								chat.setDirection(GlobalConst.MessageDirection.OUT.getValue());
								chat.setContentType(GlobalConst.MessageContentType.PICTURE.getValue());
								chat.setContent("");
								chat.setDialogid(dialogId);
								
								StreamXMLBean xml = new StreamXMLBean();
								xml.setChat(chat);
								
								if (null != createNewChat())
								{
									newchat.sendMessage(XStreamUtil.convertBeanToXML(xml));
									messageList.add(chat);
									adapter.notifyDataSetChanged();
									insertIntoDBSingle(chat);
								}
							
							}catch(Exception e)
							{
								e.printStackTrace();
								Toast.makeText(SingleChatActivity.this, "发送失败", 0).show();
							}
						}
						
					});
				}
			}
		}
	}
	
	/* 
	 * 点击返回键的设置聊天的简要信息
	 */
	@Override
	public void onBackPressed() {
		setMessageBeforeBack();
	}
	private void setMessageBeforeBack()
	{
		// With no messages, the activity finishes without setting a result and nothing is marked
		// read.
		if(messageList!=null&&messageList.size()>0)
		{
			//标记数据表中的消息为已读
			new MyAsyncMarkMessage(messageCode).execute();
			
			// The last element is the newest, since history is prepended and sent or received
			// messages are appended.
			ChatBean chat = messageList.get(messageList.size()-1);
			Intent intent = new Intent();
			intent.putExtra("messageContent", chat.getContent());
			intent.putExtra("time", chat.getTime());
			setResult(RESULT_OK, intent);
		}
		finish();
	}
	class MyAsyncTaskGetHistoryMessages extends AsyncTask<Void,Void,Boolean>
	{
		private JSONObject jsonObject;
		private Boolean needRefresh;//是否先清空已有消息
		
		public MyAsyncTaskGetHistoryMessages(Boolean needRefresh)
		{
			// A first-page load always refreshes, whatever the caller passed.
			this.needRefresh = needRefresh || pageNo == 0;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// With the defaults this sends pageSize=20&pageNo=0&toUser=<partner> as the query.
				String resultData = HttpUtils
						.executeHttpGet(
								"https://api.example/rest/message/showToUserDialog/",	
								"pageSize="+pageSize+"&pageNo="+pageNo+"&toUser="+toUser);
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				// Any network or JSON error returns false, and onPostExecute then changes nothing.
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
			if (result && jsonObject != null) {
				try {
					// Replies whose result is not "200" are ignored, and dialogId keeps its value.
					if (jsonObject.getString("result").equals("200")) {
						
						// Row count before prepending, used to keep the view near where it was:
						// with 20 rows shown and 20 older rows added, the count becomes 40 and the
						// selection 40-20-1=19, the row just above the old first one; on a refresh
						// it is 0, so the newest row is selected.
						final int lastPosition = needRefresh ? 0 : adapter.getCount();
						
						List<ChatBean> tempList = new ArrayList<ChatBean>();
						
						dialogId = jsonObject.getJSONObject("data").getString("dialogId");
						System.out.println("dialogId:"+dialogId);
						JSONArray data = new JSONArray(jsonObject.getJSONObject("data").getString("dialogList"));
						
						// An empty page leaves pageNo unchanged, so the next pull asks for the
						// same page again.
						if(data.length()>0)
						{
							pageNo++;
						}
						else
						{
							Toast.makeText(SingleChatActivity.this, "聊天记录已加载完了...", 0).show();
						}
						if (needRefresh) {
							messageList.clear();
						}
						JSONObject jsonObjectTemp = null;
						for (int i = 0; i < data.length(); i++) {
							jsonObjectTemp = data.getJSONObject(i);
							ChatBean chat = new ChatBean();
							chat.setFrom(jsonObjectTemp.getString("sender"));
							chat.setFromName(jsonObjectTemp.getString("senderName"));
							chat.setFromFaceUrl(jsonObjectTemp.getString("senderFaceUrl"));
							chat.setTo(pUSERID);
							chat.setToName(pUSERNAME);
							chat.setToFaceUrl(pUSERFACEURL);
							chat.setTime(jsonObjectTemp.getString("sendtime"));
							chat.setSessionCode(GlobalConst.code);
							chat.setContent(jsonObjectTemp.getString("content"));
							chat.setContentType(jsonObjectTemp.getInt("contentType"));
							chat.setThumbnails(jsonObjectTemp.getString("thumbnails"));
							chat.setUrls(jsonObjectTemp.getString("urls"));
							chat.setVoiceLength(jsonObjectTemp.getInt("voiceLength"));
							
							// Rows sent by the current user become outgoing, and their recipient
							// fields are switched from the user to the partner.
							if(jsonObjectTemp.getString("sender").equals(pUSERID))
							{
								chat.setDirection(GlobalConst.MessageDirection.OUT.getValue());
								chat.setTo(toUser);
								chat.setToName(toUserName);
								chat.setToFaceUrl(toUserFaceUrl);
							}
							else
							{
								chat.setDirection(GlobalConst.MessageDirection.IN.getValue());
							}
							tempList.add(chat);
						}
						// Inserting backwards at index 0 puts the page at the front in the order
						// the server sent it.
						for(int i = tempList.size()-1;i>=0;i--)
						{
							messageList.add(0,tempList.get(i));
						}
						adapter.notifyDataSetChanged();
						mMsgListView.setSelection(adapter.getCount()-lastPosition-1);
						// Rewrites the whole cache from messageList after every successful page.
						insertIntoDB();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private void initDataFromDB()
	{
		// Rows are matched on chatId equal to the partner and chatType equal to the chat type
		// value as a string.
		Map whereParams = new HashMap<String, String>(); 
		List<String> orderBy = new ArrayList<String>();
		whereParams.put("chatId", toUser); 
		whereParams.put("chatType", GlobalConst.MessageType.CHAT.getValue()+""); 
		
		List<ChatBean> tempList = (List<ChatBean>) dbManager.queryChatBean("table_chat_message", whereParams);
		messageList.clear();
		messageList.addAll(tempList);
		adapter.notifyDataSetChanged();
	}
	
	private void insertIntoDB()
	{
		Map whereParams = new HashMap<String, String>(); 
		whereParams.put("chatId", toUser); 
		whereParams.put("chatType", GlobalConst.MessageType.CHAT.getValue()+""); 
		
		// Deleting before inserting keeps the table equal to messageList, including received
		// messages that were only displayed.
		dbManager.delete("table_chat_message", whereParams);
		dbManager.insertChatBean("table_chat_message",messageList,toUser);
	}
	
	/**
	 * Appends one row without deleting, so the cache grows with each send between history loads.
	 */
	private void insertIntoDBSingle(ChatBean chat)
	{
		List<ChatBean> detailList = new ArrayList<ChatBean>();
		detailList.add(chat);
		dbManager.insertChatBean("table_chat_message",detailList,toUser);
	}
}
