/*
 * Drives one help-request conversation screen: it loads the request's details and reply history,
 * shows them in a list, and sends new text, voice and picture replies over XMPP chats from the
 * Smack library. The full detail response is cached as one JSON string in activeMsgContent and in
 * the table_help_chat_message row keyed by helpCode. It is first rendered from that cache and then
 * refreshed over HTTP, and each send or receive rewrites that row. Call-center users also pick,
 * through a dialog, whether each reply goes to the expert group broadcast or only to the asker,
 * and can transfer the request to an expert group. The outgoing path is: build a HelpBean,
 * optionally confirm the target, add it to messageList, serialize it to XML, send it on the chosen
 * Chat, then record it in the cache.
 */
package net.fenlalor.cloudapp.notice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.models.MyHelpBean;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.study.ImageItemAdapter;
import net.fenlalor.cloudapp.study.ImagePagerActivity;
import net.fenlalor.cloudapp.tool.ChatHelper;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.tool.MD5Util;
import net.fenlalor.cloudapp.tool.TaskCallback;
import net.fenlalor.cloudapp.tool.XmppTool;
import net.fenlalor.cloudapp.view.RecordButton;
import net.fenlalor.cloudapp.view.RoundImageView;
import net.fenlalor.cloudapp.view.popwindow.SelectProfessorPW;
import net.fenlalor.cloudapp.view.popwindow.SharePopwindow;
import net.fenlalor.xml.bean.HelpBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.jivesoftware.smack.Chat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen for one help request, keyed by helpCode; it also handles the transfer-to-expert and
 * share buttons of its title bar.
 */
public class HelpChatActivity extends NoticeBaseChatActivity implements
		View.OnClickListener {
	private RelativeLayout my_title_bar;//标题
	private ListView mMsgListView;// 会话界面的listview
	private LinearLayout rightBtn2;// 分享按钮
	private String helpCode;
	private String title;
	private String content;
	private String helpStatus;
	/**
	 * Backing list for the chat adapter; appended to by sends, incoming broadcasts and showData,
	 * and deduplicated by reply code in showData.
	 */
	private List<MyHelpBean> messageList = new ArrayList<MyHelpBean>();
	private HelpChatAdapter adapter = null;// 聊天适配器
	/**
	 * The latest cached detail JSON for this help request, holding result, data and
	 * data.replyList; null until something has been loaded from the DB or network, and while it is
	 * null insertOfflineIntoDB and deleteFailedMsg do nothing.
	 */
	private String activeMsgContent = null;// 会话内容
	/**
	 * Set from the network check before each send and reused by showData as the default offline
	 * flag for server replies that lack an isOffline key.
	 */
	private Boolean isOffline = true;// 消息是否离线

	private final int RETRY_TIME = 7;
	private Boolean isMyself = false;
	private View headerView;

	// 求助详情相关
	private View helpUserFaceView;
	private View helpView;// 求助详情--伸缩对象
	private HorizontalScrollView horizontalSC;// 可横向滑动图片区域
	private RoundImageView sendUserface;
	private TextView sendUsername;
	private View moreDetailView;
	private Boolean isExpanded = true;
	private TextView helpTitleView;
	private TextView helpContentView;
	private GridView helpImages;
	private ImageItemAdapter helpImageAdapter;
	private String[] helpImageUrls;
	private String[] helpImageThumbUrls;

	private Button transToExpoertGroup;// 转发到专家团
	private ImageView arrUp;// 向上箭头，滚动回列表顶部
	/**
	 * Expert group the request is assigned to; showConfirmDialog refuses the expert target when
	 * this is empty or "0", and onActivityResult overwrites it with the group picked for a
	 * transfer.
	 */
	private String expertGroup = "1";
	/**
	 * When false, the next sendHelpBean skips adding the bean to the visible list and then resets
	 * this to true, so only that one message (the transfer notice) is hidden.
	 */
	private boolean display_transfer = true;// 是否在list中显示其转发
	/**
	 * Becomes true when showData sees the SENT status; drives the transfer button into its
	 * already-transferred state.
	 */
	private boolean flag_yfp = false;
	private boolean flag_offline = true;
	public static String toUserName;
	public static String toUserId;

	private String urls = "";
	private String thumbnails = "";
	private String helpUserId = "";
	private String groupId = "";
	private String helpUserName = "";
	private String helpUserFaceUrl = "";
	/**
	 * Only the string "1" lets someone other than the asker reply; any other value hides the input
	 * bar for them in showData.
	 */
	private String replyPermission = "0";//是否允许回复,默认不允许

	private String shareId = "";
	/**
	 * Latest time stored for this help's cached content; read only in onCreate to decide whether
	 * to refetch.
	 */
	private String lastTime;
	private String resultData = "";
	private boolean tag_click = true;

	private SharePopwindow sharePopupWindow = null;
	private PopupWindow popupWindow = null;
	private SelectProfessorPW professorPW = null;
	private int mHelpDetailHeight = 0;
	private AdapterView.OnItemClickListener itemsOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		}
	};

	/**
	 * Renders the cached history first, so the screen has content before the network answers, then
	 * refetches when the network check passes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The DB manager has to exist before initDataFromDB, which reads the cached detail through
		// it.
		dbManager = new DBManager(this, config.DATABASE_VERSION);
		my_title_bar = (RelativeLayout) findViewById(R.id.my_title_bar);
		initDataFromDB();
		if (CheckUtils.checkNetwork(HelpChatActivity.this)) {
			isOffline = false;
			lastTime = dbManager.queryHelpChatLastTime("table_help_chat_message", helpCode,"content");

			// Each branch of this check starts MyAsyncTaskGetHelpInfo: call-center users and
			// "NoReply" match here, and the else side catches a null time or any other value, so
			// whenever the network check passes the details are refetched.
			if(isCallCenter() || "NoReply".equals(lastTime)){//客服 每次都连接
				MyAsyncTaskGetHelpInfo myAsyncTaskGetHelpInfo = new MyAsyncTaskGetHelpInfo();
				myAsyncTaskGetHelpInfo.execute();
			}else{
				if (lastTime == null) {
					MyAsyncTaskGetHelpInfo myAsyncTaskGetHelpInfo = new MyAsyncTaskGetHelpInfo();
					myAsyncTaskGetHelpInfo.execute();
				} else {
					if (!lastTime.equals("NoReply")) {
						// 时间不为“NoReply”的时候再从网络取.
						MyAsyncTaskGetHelpInfo myAsyncTaskGetHelpInfo = new MyAsyncTaskGetHelpInfo();
						myAsyncTaskGetHelpInfo.execute();
					}
				}
			}
		}
	}

	/**
	 * helpCode is the key for every DB query, HTTP request and incoming-message filter in this
	 * class.
	 */
	@Override
	public void initData() {// 获取求助编号
		super.initData();
		helpCode = getIntent().getStringExtra("helpCode");
	}

	/**
	 * Wires the message list with the help header, the voice recorder, the help detail widgets
	 * and, for call-center users only, the transfer button.
	 */
	@Override
	public void initView() {// 加载布局
		super.initView();

		arrUp = (ImageView) findViewById(R.id.arr_up);
		arrUp.setOnClickListener(this);

		// 分享
		rightBtn2 = (LinearLayout) findViewById(R.id.right_button2);
		rightBtn2.setVisibility(View.VISIBLE);
		rightBtn2.setOnClickListener(this);
		((Button) rightBtn2.getChildAt(0)).setBackground(getResources()
				.getDrawable(R.drawable.icon_share_helpchate));

		mMsgListView = (ListView) findViewById(R.id.help_msg_listview);

		headerView = getLayoutInflater().inflate(
				R.layout.activity_helpchat_header, null);
		horizontalSC = (HorizontalScrollView) headerView
				.findViewById(R.id.horizontalSC);
		// The header scrolls with the list; arr_up jumps back to it through setSelection(0).
		mMsgListView.addHeaderView(headerView);

		mMsgListView.setVisibility(View.VISIBLE);
		mMsgListView.setOnTouchListener(this);

		// 录音----发送录音
		try {
			// A failure while attaching the record listener is reported as a missing memory card.
			mRecordButton
					.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {

						@Override
						public void onFinishedRecord(String audioPath,
								final int time) {// 回调
							System.out.println(audioPath + "发送路径");
							if (audioPath != null) {
								sendVoice(audioPath, time,
										new TaskCallback() {
											@Override
											public void doback(String result) {
												try {
													JSONObject jsonObject = new JSONObject(
															result);
													String url = jsonObject
															.getJSONObject(
																	"data")
															.getString("url");
													String thumbnail = jsonObject
															.getJSONObject(
																	"data")
															.getString(
																	"thumbnail");
													// After the voice file upload returns, its url and
													// thumbnail from the data object are attached to a
													// VOICE bean whose text is the length, for example
													// 12 seconds gives "12秒录音".
													HelpBean help = buildHelpBean();

													help.setUrls(url);
													help.setThumbnails(thumbnail);
													help.setDirection(GlobalConst.MessageDirection.OUT
															.getValue());
													help.setContentType(GlobalConst.MessageContentType.VOICE
															.getValue());
													help.setText(time + "秒录音");
													// The reply code is the MD5 of the current time in
													// milliseconds; it is the key later used to
													// deduplicate, resend and delete this message.
													help.setReplyCode(MD5Util
															.string2MD5(""
																	+ new Date()
																			.getTime()));

                                                    help.setVoiceLength(time);

                                                    // Call-center users must pick expert group or asker
                                                    // in a dialog; everyone else sends straight to the
                                                    // help's group chat.
                                                    if (isCallCenter()){
                                                        //客服显示警告框！
                                                        showConfirmDialog(help,0,false,-1);
                                                    }else{
                                                        sendHelpBean(help, false, false, -1);
                                                    }

												} catch (Exception e) {
													e.printStackTrace();
													Toast.makeText(HelpChatActivity.this, "发送失败",
															Toast.LENGTH_SHORT).show();
												}
											}
										});
							} else {
								Toast.makeText(HelpChatActivity.this, "发送失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		} catch (Exception e) {
			Toast.makeText(this, "没有内存卡,请安装内存卡！", Toast.LENGTH_SHORT).show();
		}

		
		

		// 求助详情
		helpUserFaceView = findViewById(R.id.userface_view);
		helpView = findViewById(R.id.help_detail);
		// Read before the view has been laid out, so this normally holds 0.
		mHelpDetailHeight = helpView.getHeight();	//初始高度
		sendUserface = (RoundImageView) findViewById(R.id.send_help_userface);
		sendUsername = (TextView) findViewById(R.id.send_help_username);
		moreDetailView = findViewById(R.id.more_detail);
		helpTitleView = (TextView) findViewById(R.id.help_title);
		helpContentView = (TextView) findViewById(R.id.help_content);

		helpImages = (GridView) findViewById(R.id.help_images);
		// Opens the pager on the full-size image urls at the tapped position, with one empty
		// description per image.
		helpImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();

				intent.putExtra("image_urls", helpImageUrls);
				intent.putExtra("image_descriptions", new String[helpImageUrls.length]);
				intent.putExtra("image_index", position);
				intent.setClass(HelpChatActivity.this, ImagePagerActivity.class);
				startActivity(intent);
				
			}
		});

		// (转发到专家团---客服)
		transToExpoertGroup = (Button) findViewById(R.id.transToProfessorGroup);

		// flag_yfp is still false here unless showData already ran from the DB cache and saw the
		// SENT status.
		if (flag_yfp) {
			changeBtnStatus(true);
		} else {
			changeBtnStatus(false);
		}
		
		if (isCallCenter()) {
			transToExpoertGroup.setVisibility(View.VISIBLE);
			transToExpoertGroup.setOnClickListener(this);
		}

	}
	
	/**
	 * Compares the user's role id string with the CALLCENTER value turned into a string.
	 */
	public boolean isCallCenter(){
		System.out.println("currentUser.getRoleId():"+currentUser.getRoleId());
		return currentUser.getRoleId().equals(GlobalConst.UserRole.CALLCENTER.getValue()+"");
	}

	@Override
	// 接收广播
	public void onMessageReceive(Context context, Intent intent) {
		System.out.println("MessageReceiver.onReceive");

		String message = intent.getStringExtra("msg");
		String from = intent.getStringExtra("from");

		// 必须加上看是否为正确的回话消息,(这条消息中包括helpBean的信息)
		System.out.println("消息来源:" + from);
		System.out.println("本地接受:" + pUSERID + "@" + net.fenlalor.cloudapp.config.config.MESSAGE_CENTER_IP + "/Smack");
		System.out.println("");
		if (!TextUtils.isEmpty(message)) {
			StreamXMLBean xml = XStreamUtil.convertXMLtoBean(message);
			HelpBean help = xml.getHelp();
			// Keeps only messages for this help request, and drops echoes of the user's own sends
			// by comparing the sender with the user's own JID on the "/Smack" resource.
			if (help != null && help.getHelpCode().equals(helpCode)
					&& !from.equalsIgnoreCase(pUSERID + "@"+ net.fenlalor.cloudapp.config.config.MESSAGE_CENTER_IP + "/Smack")) {
				// 不等于自己发的消息
				help.setToFaceUrl(pUSERFACEURL);
				help.setToName(pUSERNAME);
				help.setDirection(GlobalConst.MessageDirection.IN.getValue());
				// Received messages are shown as online and not needing resend, and are stored
				// with sendSuccess true so the cache marks them isOffline false.
				MyHelpBean myHelpBean = new MyHelpBean(help, false,false);
				messageList.add(myHelpBean);
				//入库
				insertOfflineIntoDB(help, true,false,-1);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void netWorkReset() {
		experthelp = null;
		singlehelp = null;
		initDataFromDB();
		isOffline = false;
		
		 MyAsyncTaskGetHelpInfo myAsyncTaskGetHelpInfo = new MyAsyncTaskGetHelpInfo();
		 myAsyncTaskGetHelpInfo.execute();
	}

	protected Chat singlehelp = null;
	protected Chat experthelp = null;

	@Override
	public Chat createNewChat() {
		Chat nChat = null;
		if (!XmppTool.isAuthenticated()) {
			Toast.makeText(this, "无法连接消息中心", Toast.LENGTH_SHORT).show();
		} else {
			// newchat may already have been created by showData with a "/Smack" suffix; the
			// shorter address is used only when it is still null.
			if (newchat == null && chatManager != null) {
				newchat = chatManager.createChat(groupId+ "@broadcast." + net.fenlalor.cloudapp.config.config.MESSAGE_CENTER_IP, null);
			}

			// 求助会话
			adapter = new HelpChatAdapter(this, messageList, isMyself,
					helpStatus, mChatEditText, inputBar, newchat, chatManager,
					buildHelpBean(), activeMsgContent, helpCode, dbManager);
			mMsgListView.setAdapter(adapter);
			adapter.setChatHelper(new ChatHelper() {
				@Override
				public void sendOfflineChat(int position) {
					HelpBean temp_help = buildHelpBean();
					HelpBean temp = messageList.get(position).getHelpBean();
					temp_help.setText(temp.getText());
					temp_help.setContentType(temp.getContentType());
					temp_help.setDirection(temp.getDirection());
					temp_help.setReplyCode(temp.getReplyCode());
					if (isCallCenter()){
						//客服显示警告框！
						showConfirmDialog(temp_help, 0, true ,position);
					}else{
						//不再显示警告框啦~
						sendHelpBean(temp_help, false, true, position);
					}
				}
				
				/**
				 * 转发功能之一：设置转发的标志、并记录所需的关键信息；
				 * 下一步：按照所有不同类型的消息进行转发、或显示确认框
				 */
				@Override
				public void setTranspondTag(int contentType,String content,String thumbUrl,String url,int voiceLength) {			
					// Forwarding a message reuses its type, thumbnail and url under a new reply
					// code; voice forwards rebuild the text from the length.
					HelpBean temp_help = buildHelpBean();
					temp_help.setContentType(contentType);					
					temp_help.setThumbnail(thumbUrl);
					temp_help.setUrl(url);					
					temp_help.setDirection(GlobalConst.MessageDirection.OUT.getValue());
					if (contentType==GlobalConst.MessageContentType.VOICE.getValue()) {
						temp_help.setVoiceLength(voiceLength);
						temp_help.setText(""+voiceLength+"秒录音");
					} else {
						temp_help.setText(content);
					}					
					temp_help.setReplyCode(MD5Util.string2MD5(""+ new Date().getTime()));
					
					if (isCallCenter()){
						//客服显示警告框！
						showConfirmDialog(temp_help, 0, false ,-1);
					}else{
						sendHelpBean(temp_help, false, false, -1);
					}
				}
				
				@Override
				public void deleteFailedChat(String replyCode) {
					// Removes the failed message from the cached JSON only; the adapter is left to
					// update its own rows.
					deleteFailedMsg(replyCode);
				}
			});
			
			
			
			nChat = newchat;
		}
		return nChat;
	}

	// 发给专家团的群聊
	public Chat createNewExpertChat(String sendToExpertGroupId) {
		// Expert chats are cached in experthelp after the first creation, so a later call with a
		// different group id still returns the first group's chat until netWorkReset clears it.
		Chat nChat = null;
		if (!XmppTool.isAuthenticated()) {
			Toast.makeText(this, "无法连接消息中心", Toast.LENGTH_SHORT).show();
		} else {
			if (experthelp == null && chatManager != null) {
				experthelp = chatManager.createChat(sendToExpertGroupId+"@broadcast."+ net.fenlalor.cloudapp.config.config.MESSAGE_CENTER_IP, null);
			}
			nChat = experthelp;
		}
		return nChat;
	}

	/**
	 * One-to-one chat with the asker, addressed as helpUserId at the message center without a
	 * resource; cached in singlehelp.
	 */
	public Chat createNewSingleChat() {
		Chat nChat = null;
		if (!XmppTool.isAuthenticated()) {
			Toast.makeText(this, "无法连接消息中心", Toast.LENGTH_SHORT).show();
		} else {
			if (singlehelp == null && chatManager != null) {
				singlehelp = chatManager.createChat(helpUserId
						+ "@" + net.fenlalor.cloudapp.config.config.MESSAGE_CENTER_IP, null);
			}
			nChat = singlehelp;
		}
		return nChat;
	}

	@Override
	public void onBackPressed() {
		// Back leaves through setMessageBeforeBack so the caller receives the last message.
		setMessageBeforeBack();
	}

	// 监听方法
	@Override
	public void onClick(View v) {
		// Handles title-bar, input-bar and header clicks; the returnBack, face, send and reply ids
		// live in views the base chat activity owns.
		switch (v.getId()) {
		// 转发到专家团(客服)
			case R.id.transToProfessorGroup: {
				Intent intent = new Intent();
	
				intent.putExtra("type", "expert");
				intent.putExtra("helpCode", helpCode);
	
				intent.setClass(HelpChatActivity.this, SelectGroupActivity.class);
				// Request code 20 is matched in onActivityResult, which reads the picked groupId
				// and starts the transfer.
				startActivityForResult(intent, 20);
			}
			break;
	
			case R.id.returnBack:
				setMessageBeforeBack();
				break;
			case R.id.expand_view:// 收起展开
				if (isExpanded) {
					moreDetailView.setVisibility(View.GONE);
					isExpanded = false;
				} else {
					moreDetailView.setVisibility(View.VISIBLE);
					isExpanded = true;
				}
				// tag_click is only written here, set to false after a toggle of the extra detail
				// view.
				tag_click = false;
				break;
			case R.id.face_switch_btn:// 表情
	
				ll_btn_container.setVisibility(View.GONE);
				if (!mIsFaceShow) {
					// 1.隐藏软键盘
					mInputMethodManager.hideSoftInputFromWindow(
							mChatEditText.getWindowToken(), 0);
	
					// 2.等待软键盘隐藏后,显示表情
					try {
						// Blocks the UI thread 80 ms so the soft keyboard is gone before the face
						// panel is shown; without it the panel can appear blank.
						Thread.sleep(80); // 解决显示表情空白的现象
	
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mFaceRoot.setVisibility(View.VISIBLE);
	
					mFaceSwitchBtn.setImageResource(R.drawable.aio_keyboard);
					mIsFaceShow = true;
				} else {
					// 3.隐藏表情,显示软键盘
					mFaceRoot.setVisibility(View.GONE);
	
					// 4.显示软键盘
					mInputMethodManager.showSoftInput(mChatEditText, 0);
	
					// 5.修改表情按钮的显示
					mFaceSwitchBtn
					.setImageResource(R.drawable.qzone_edit_face_drawable);
	
					mIsFaceShow = false;
				}
				break;
	
			case R.id.send:
				sendMessageIfNotNull();
				break;
			case R.id.btn_reply:// 回复
				mInputMethodManager.showSoftInput(mChatEditText, 0);
				Toast.makeText(this, "out_reply", Toast.LENGTH_SHORT).show();
				break;
	
			case R.id.arr_up:// 滚回列表顶部
				mMsgListView.setSelection(0);
				break;
			case R.id.right_button2: {// 分享
				View popupWindow_view = getLayoutInflater().inflate(
						R.layout.popwindow_share, null, false);
				sharePopupWindow = new SharePopwindow(this, popupWindow_view,rightBtn2);
				popupWindow = sharePopupWindow.createPopWindow();
				sharePopupWindow.setShareId(shareId);
				// Share type "12" is passed with shareId, which showData takes from the help's id,
				// and with the first thumbnail, or an empty thumb when there are no images.
				sharePopupWindow.setShareType("12");
				if (helpImageThumbUrls != null && helpImageThumbUrls[0] != null) {
					sharePopupWindow.setThumbUrl(helpImageThumbUrls[0]);
				} else {
					sharePopupWindow.setThumbUrl("");
				}
				sharePopupWindow.setShareTitle(helpContentView.getText()
						.toString());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 发送输入框中的文本消息
	 */
	private void sendMessageIfNotNull() {
		// Refreshes the offline flag before building the message; empty input is ignored because
		// only text with at least one character is sent.
		flag_offline = true;
		if (CheckUtils.checkNetwork(HelpChatActivity.this)) {
			isOffline = false;
		} else {
			isOffline = true;
		}
		System.out.println(mChatEditText.getText() + "发送文本消息");

		// 非空字符串
		if (mChatEditText.getText().length() >= 1) {
			String msgtext = mChatEditText.getText().toString();
			// 创建消息
			HelpBean help = buildHelpBean();
			help.setText(msgtext);
			help.setContentType(GlobalConst.MessageContentType.TEXT.getValue());
			help.setDirection(GlobalConst.MessageDirection.OUT.getValue());
			help.setReplyCode(MD5Util.string2MD5("" + new Date().getTime()));
			// 发送信息
			if (isCallCenter()){//客服 需要显示警告框；
				showConfirmDialog(help,0,false,-1);
			}else{
				sendHelpBean(help,false, false, -1);
			}
		}
	}

	/**
	 * Central send path; toSingle picks the asker's one-to-one chat, flag_ marks a resend of the
	 * list entry at position, and position is unused otherwise.
	 */
	private void sendHelpBean(HelpBean help, boolean toSingle, 
			boolean flag_, int position) {

		/*
		 * toSingle:发送单聊；flag_:重新发送；position:重发消息在列表中的位置
		 */
		MainActivity.needRefresNotice = true;
		if (CheckUtils.checkNetwork(HelpChatActivity.this)) {
			isOffline = false;
		} else {
			isOffline = true;
		}
		// A resend removes the failed row at position and appends a new online row, so the message
		// moves to the bottom; a new send is added marked offline when the network check failed.
		if (display_transfer) {//true-直接发 false-客服分配给专家 前一阶段
			if (flag_) {
				// 重新发送
				MyHelpBean myHelpBean = new MyHelpBean(help, false,false);
				messageList.remove(position);
				messageList.add(myHelpBean);
			} else {
				// 正常发送
				MyHelpBean myHelpBean = new MyHelpBean(help, isOffline,false);
				messageList.add(myHelpBean);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			display_transfer = true;
		}

		StreamXMLBean xml = new StreamXMLBean();
		xml.setHelp(help);

		try {
			// 将bean转换成NoticeMessageXML
			String msg = XStreamUtil.convertBeanToXML(xml);

			Chat chat = null;
			// Route choice: one-to-one to the asker, the expert broadcast to help.getTo() when the
			// reply role is PROFESSOR, otherwise the help's group broadcast.
			if (toSingle) {
				// 单聊
				chat = createNewSingleChat();
			} else {
				if (help.getReplyToRole() == GlobalConst.UserRole.PROFESSOR.getValue()) {
					// 群聊给专家
					chat = createNewExpertChat(help.getTo());
				} else {
					// 群聊给网络
					chat = createNewChat();
				}
			}
			// A chat in hand counts as success and is cached with isOffline false; when the send
			// itself throws, the catch below shows a toast and nothing is cached.
			if (chat != null) {
				chat.sendMessage(msg);
				// 数据库中增加
				insertOfflineIntoDB(help, true,flag_,position);
			} else {
				// With no chat, new messages are cached as offline for a later resend; a resend is
				// not cached again because its earlier failed entry is still there.
				if (!flag_){
					insertOfflineIntoDB(help, false,flag_,position);
				}
				Toast.makeText(HelpChatActivity.this, "网络未连接", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(HelpChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
		}

		// Clears the input and swaps the send button back to the record button even when sending
		// failed.
		mChatEditText.setText(null);
		// 恢复按钮
		mSendMsgBtn.setVisibility(View.GONE);
		mRecordButton.setVisibility(View.VISIBLE);
	}



	/**
	 * 求助详情页面 - 获取 求助详情
	 * 
	 * @param jsonObject
	 */
	private void showData(JSONObject jsonObject) {
		// Applies one detail response, from the DB cache or the network, to all screen state; any
		// result other than "200" leaves the screen unchanged.
		JSONObject jsonObject1 = null;
		try {
			if (jsonObject.getString("result").equals("200")) {
				jsonObject1 = jsonObject.getJSONObject("data");
				groupId = jsonObject1.getString("groupId");
				if (jsonObject1.has("expertGroup")) {
					expertGroup = jsonObject1.getString("expertGroup");// 申请专家团的ID
				}
				shareId = jsonObject1.getString("id");

				title = jsonObject1.getString("title");
				helpStatus = jsonObject1.getString("status");

				content = jsonObject1.getString("words");
				urls = jsonObject1.getString("imageUrls");
				thumbnails = jsonObject1.getString("imageThumbnails");
				helpUserId = jsonObject1.getString("sendUser");
				helpUserName = jsonObject1.getString("sendUserName");
				helpUserFaceUrl = jsonObject1.getString("sendFaceUrl");
				replyPermission = jsonObject1.getString("replyPermission");//是否允许回复

				// Image lists are joined with "@@@@"; a value of four characters or fewer is
				// treated as no images and leaves the arrays as they were.
				if (urls != null && urls.length() > 4) {
					helpImageUrls = urls.split("@@@@");
				}
				if (thumbnails != null && thumbnails.length() > 4) {
					helpImageThumbUrls = thumbnails.split("@@@@");
				}
				if (pUSERID != null && helpUserId != null) {
					if (pUSERID.equals(helpUserId)) {
						isMyself = true;
					}
				}
				if ((GlobalConst.HelpStatusEnum.CLOSED.getValue() + "").equals(helpStatus)) {
					// 已关闭 消息框隐藏
					inputBar.setVisibility(View.GONE);
				}
				// Closed requests hide the input for everyone; open ones hide it for anyone but
				// the asker unless replyPermission is "1".
				if (!isMyself && !"1".equals(replyPermission)) {
					// 非求助者，且不允许回复 消息框隐藏
					inputBar.setVisibility(View.GONE);
				}
				// 点击头像查看求助者动态
				sendUserface.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("userId", helpUserId);
						intent.setClass(HelpChatActivity.this, DynamicActivity.class);
						startActivity(intent);
					}
				});
				mTitleNameView.setText("求助");
				// Only the SENT status changes state here, marking the request as already
				// transferred; an empty status counts as waiting, and a non-numeric status makes
				// Integer.valueOf throw outside the JSON catch.
				if (TextUtils.isEmpty(helpStatus) || GlobalConst.HelpStatusEnum.WAITING.getValue() == Integer .valueOf(helpStatus)) {
					// 待处理
				} else if (GlobalConst.HelpStatusEnum.SENT.getValue() == Integer.valueOf(helpStatus)) {
					// 已发放
					flag_yfp = true;
					changeBtnStatus(flag_yfp);
					if (TextUtils.isEmpty(expertGroup)) {
						// 未分配专家团
					}
				} else if ((GlobalConst.HelpStatusEnum.CLOSED.getValue() + "")
						.equals(helpStatus)) {
					// 已关闭
				}

				// 求助详情
				ImageLoader imageLoader= new ImageLoader(this);
				imageLoader.DisplayImage(helpUserFaceUrl, sendUserface);
				sendUsername.setText(helpUserName);
				helpTitleView.setText(title);
				helpContentView.setText(content);

				List<Map<String, String>> imageList = new ArrayList<Map<String, String>>();
				if (helpImageThumbUrls != null) {
					for (int i = 0; i < helpImageThumbUrls.length; i++) {
						Map<String, String> detail = new HashMap<String, String>();
						detail.put("imageUrl", helpImageThumbUrls[i]);
						imageList.add(detail);
					}
				}
				if (imageList.size() > 0) {
					horizontalSC.setVisibility(View.VISIBLE);
				} else {
					horizontalSC.setVisibility(View.GONE);
				}

				// 注意：imageWidth 单位是dp，需乘以像素密度转换成像素
				int imageWidth = 100;
				int padding = 5;
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float density = dm.density; // 像素密度
				// Each cell takes 104 dp, the 100 dp image plus spacing; for 3 images at density
				// 2.0 the grid is 3*104*2 = 624 px wide with 200 px columns in 3 columns, so it
				// scrolls horizontally inside horizontalSC.
				int gridviewWidth = (int) (imageList.size() * 104 * density);
				int itemWidth = (int) (imageWidth * density);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.FILL_PARENT);
				helpImages.setLayoutParams(params);// 重点
				helpImages.setColumnWidth(itemWidth);// 重点
				helpImages.setHorizontalSpacing(padding);// 间距
				helpImages.setStretchMode(GridView.NO_STRETCH);
				helpImages.setNumColumns(imageList.size());// 重点
				helpImageAdapter = new ImageItemAdapter(this, imageList);
				helpImages.setAdapter(helpImageAdapter);

				// 转化为数组类型
				JSONArray array = new JSONArray(
						jsonObject1.getString("replyList"));

				// 本地离线消息标记为需要重发
				int i = 0;
				// Local messages that failed to send are kept and flagged for resend before the
				// server replies are appended after them.
				if (messageList.size() > 0) {
					for (i = 0; i < messageList.size(); i++) {
						if (messageList.get(i).isOffline()) {
							messageList.get(i).setNeedResend(true);
						}
					}
				}

				// Server replies are rebuilt as beans addressed to the current user; a reply from
				// the current user's id is shown as outgoing.
				for (i = 0; i < array.length(); i++) {
					JSONObject jsonObjectTemp = array.getJSONObject(i);
					HelpBean help = new HelpBean();
					help.setFrom(jsonObjectTemp.getString("userId"));
					help.setFromName(jsonObjectTemp.getString("userName"));
					help.setFromFaceUrl(jsonObjectTemp.getString("faceUrl"));
					help.setTo(pUSERID);
					help.setHelpCode(helpCode);
					help.setToName(pUSERNAME);
					help.setToFaceUrl(pUSERFACEURL);
					help.setTime(jsonObjectTemp.getString("replyTime"));
					help.setSessionCode(GlobalConst.code);
					help.setText(jsonObjectTemp.getString("content"));
					help.setContentType(jsonObjectTemp.getInt("contentType"));
					help.setThumbnails(jsonObjectTemp.getString("thumbnails"));
					help.setUrls(jsonObjectTemp.getString("urls"));
                    help.setVoiceLength(jsonObjectTemp.getInt("voiceLength"));

					help.setReplyCode(jsonObjectTemp.getString("replyCode"));
					// 设置最佳回复,不存在则是0
					String bestreply = jsonObjectTemp.getString("bestreply");
					if (!"".equals(bestreply)) {
						help.setBestreply(Integer.parseInt(bestreply));
					}
					if (jsonObjectTemp.getString("userId").equals(pUSERID)) {
						help.setDirection(GlobalConst.MessageDirection.OUT.getValue());
					} else {
						help.setDirection(GlobalConst.MessageDirection.IN.getValue());
					}
					// isOffline is the activity field, so a reply without this key takes the value
					// left by the previous reply or the last network check.
					if (!jsonObjectTemp.isNull("isOffline")) {
						isOffline = Boolean.valueOf(jsonObjectTemp.getString("isOffline"));
					}
					// The same flag fills both the offline and the need-resend state of the row.
					MyHelpBean myHelpBean = new MyHelpBean(help, isOffline,isOffline);
					messageList.add(myHelpBean);
				}

				// 回复不允许重复
				List<String> replyCodes = new ArrayList<String>();
				// Deduplicates by reply code keeping the first occurrence, so a local copy already
				// in messageList wins over the server's copy of the same reply.
				List<MyHelpBean> messageListB = new ArrayList<MyHelpBean>();
				for (MyHelpBean temp : messageList) {
					String tempReplyCode = temp.getHelpBean().getReplyCode();
					if (!replyCodes.contains(tempReplyCode)) {
						messageListB.add(temp);
						replyCodes.add(tempReplyCode);
					}
				}
				messageList.clear();
				messageList.addAll(messageListB);

				// 求助会话
				adapter = new HelpChatAdapter(this, messageList, isMyself,
						helpStatus, mChatEditText, inputBar, newchat,
						chatManager, buildHelpBean(), activeMsgContent,
						helpCode, dbManager);

				// The adapter is rebuilt on the deduplicated list with the same resend, forward
				// and delete callbacks as createNewChat.
				mMsgListView.setAdapter(adapter);
				// 设置离线重发回调
				adapter.setChatHelper(new ChatHelper() {
					@Override
					public void sendOfflineChat(int position) {
						HelpBean temp_help = buildHelpBean();
						HelpBean temp = messageList.get(position).getHelpBean();
						temp_help.setText(temp.getText());
						temp_help.setContentType(temp.getContentType());
						temp_help.setDirection(temp.getDirection());
						temp_help.setReplyCode(temp.getReplyCode());
						if (isCallCenter()){
							//客服显示警告框！
							showConfirmDialog(temp_help, 0, true ,position);
						}else{
							//不再显示警告框啦~
							sendHelpBean(temp_help, false, true, position);
						}
					}
					
					/**
					 * 转发功能之一：设置转发的标志、并记录所需的关键信息；
					 * 下一步：按照所有不同类型的消息进行转发、或显示确认框
					 */
					@Override
					public void setTranspondTag(int contentType,String content,String thumbUrl,String url,int voiceLength) {			
						HelpBean temp_help = buildHelpBean();
						temp_help.setContentType(contentType);					
						temp_help.setThumbnail(thumbUrl);
						temp_help.setUrl(url);					
						temp_help.setDirection(GlobalConst.MessageDirection.OUT.getValue());
						if (contentType==GlobalConst.MessageContentType.VOICE.getValue()) {
							temp_help.setVoiceLength(voiceLength);
							temp_help.setText(""+voiceLength+"秒录音");
						} else {
							temp_help.setText(content);
						}
						
						temp_help.setReplyCode(MD5Util.string2MD5(""+ new Date().getTime()));
						
						if (isCallCenter()){
							//客服显示警告框！
							showConfirmDialog(temp_help, 0, false ,-1);
						}else{
							sendHelpBean(temp_help, false, false, -1);
						}
					}
					
					@Override
					public void deleteFailedChat(String replyCode) {
						deleteFailedMsg(replyCode);
					}
					
				});

				// Replaces the group chat with one addressed to the "/Smack" resource of the
				// help's broadcast address.
				if (chatManager != null) {
					newchat = chatManager.createChat(groupId+ "@broadcast."+ net.fenlalor.cloudapp.config.config.MESSAGE_CENTER_IP + "/Smack", null);
				}

			}
		} catch (JSONException e) {
			// Any missing key or bad JSON, including the empty object initDataFromDB passes when
			// the cached text will not parse, is treated as the help having been deleted and
			// reported to the caller with deleted=1.
			Toast.makeText(this, "该求助主题已被请求者删除了.", Toast.LENGTH_SHORT).show();
			inputBar.setVisibility(View.GONE);
			e.printStackTrace();
			// 对动态列表的返回值设置
			Intent intent = new Intent();
			intent.putExtra("deleted", "1");
			intent.putExtra("helpCode", helpCode);
			setResult(RESULT_OK, intent);
		}
	}


	/**
	 * Handles the photo picker result and the expert group picked for a transfer.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, 
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode:" + requestCode);
		// A picture is uploaded first; the callback builds a PICTURE bean with empty text from the
		// returned url and thumbnail.
		if (resultCode == RESULT_OK && requestCode == REQUEST_PICTURE) {// 拍照
			if (data != null) {
				String filePath = data.getStringExtra("filePath");
				if (filePath != null) {
					sendPicture(filePath, new TaskCallback() {
						@Override
						public void doback(String result) {// 回调

							try {
								JSONObject jsonObject = new JSONObject(result);
								String url = jsonObject.getJSONObject("data") .getString("url");
								String thumbnail = jsonObject.getJSONObject(
										"data").getString("thumbnail");
								HelpBean help = buildHelpBean();
								help.setThumbnails(thumbnail);
								help.setUrls(url);
								help.setDirection(GlobalConst.MessageDirection.OUT.getValue());
								help.setContentType(GlobalConst.MessageContentType.PICTURE.getValue());
								help.setText("");
								help.setReplyCode(MD5Util.string2MD5(""+ new Date().getTime()));

								if (isCallCenter()){
									//客服显示警告框！
									showConfirmDialog(help, 0, false ,-1);
								}else{
									// 发送信息
									sendHelpBean(help, false, false, -1);
								}

							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(HelpChatActivity.this, "发送失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		} else if(resultCode == RESULT_OK && requestCode == 20){
			// An empty groupId from the picker cancels the transfer without a request.
			expertGroup = data.getStringExtra("groupId");
			if(!TextUtils.isEmpty(expertGroup))
			{
				MyAsyncTaskTranstoExpert myAsyncTaskTranstoExpert = new MyAsyncTaskTranstoExpert();
				myAsyncTaskTranstoExpert.execute();
			}
		}
	}

	/**
	 * 创建Help的每次都需要的所有参数
	 */
	private HelpBean buildHelpBean() {
		// Default outgoing bean: a group message to groupId with reply role CALLCENTER; groupId,
		// title and the asker fields stay at their initial values until showData has run.
		HelpBean help = new HelpBean();
		help.setFrom(pUSERID);
		help.setFromName(pUSERNAME);
		help.setFromFaceUrl(pUSERFACEURL);
		help.setTo(groupId);
		help.setType(GlobalConst.MessageType.GROUP.getValue());
		help.setTime(DateUtil.getCurrentTime());
		help.setSessionCode(GlobalConst.code);
		help.setDirection(GlobalConst.MessageDirection.OUT.getValue());
		help.setHelpCode(helpCode);
		help.setTitle(title);
		help.setHelpUserId(helpUserId);
		help.setHelpUserName(helpUserName);
		help.setHelpUserFaceUrl(helpUserFaceUrl);
		// The CALLCENTER role routes sendHelpBean to the group chat; the confirm dialog overrides
		// it to PROFESSOR or NETWORK.
		help.setReplyToRole(GlobalConst.UserRole.CALLCENTER.getValue());
		return help;
	}
	
	/**
	 * 弹出选项框，选择发送对象（专家团或求助者）
	 */
	public void showConfirmDialog(final HelpBean chat, int position ,
			final boolean flag_ ,final int temp_position) {
		// Call-center send target picker; choosing cancel drops the message, so it is neither
		// listed nor cached.
		new AlertDialog.Builder(this)
		.setTitle("选择发送对象?")
		.setPositiveButton("专家团",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				// Expert target: the bean goes as a group message to expertGroup with the
				// PROFESSOR role, which sendHelpBean routes to the expert broadcast.
				if (!TextUtils.isEmpty(expertGroup) &&!expertGroup.equals("0")) {
					chat.setReplyToRole(GlobalConst.UserRole.PROFESSOR.getValue());
					chat.setTo(expertGroup);
					chat.setType(GlobalConst.MessageType.GROUP.getValue());
					sendHelpBean(chat,false,flag_,temp_position);
				} else {
					Toast.makeText(HelpChatActivity.this, "尚未分配专家团", 0).show();
				}
			}
		})
		.setNeutralButton("求助者", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Asker target: the bean becomes a one-to-one CHAT with the NETWORK role and is
				// sent through the single chat.
				chat.setTo(helpUserId);
				chat.setToFaceUrl(helpUserFaceUrl);
				chat.setToName(helpUserName);
				chat.setType(GlobalConst.MessageType.CHAT.getValue());
				chat.setReplyToRole(GlobalConst.UserRole.NETWORK.getValue());

				sendHelpBean(chat,true,flag_,temp_position);
			}
		})
		.setNegativeButton("取消", null).show();
	}

	/**
	 * Marks this help's messages through MyAsyncMarkMessage and returns the last message's text,
	 * time and sender as the result, then sets the square refresh flag and finishes.
	 */
	private void setMessageBeforeBack() {
		if (messageList != null && messageList.size() > 0) {
			MyAsyncMarkMessage asyncMarkMessage = new MyAsyncMarkMessage(helpCode);
			asyncMarkMessage.execute();
			// The last list entry is used, which after showData's reordering may be a local
			// offline message rather than the newest server reply.
			HelpBean help = messageList.get(messageList.size() - 1).getHelpBean();
			Intent intent = new Intent();
			intent.putExtra("messageContent", help.getText());
			intent.putExtra("time", help.getTime());
			intent.putExtra("fromUserName", help.getFromName());
			setResult(RESULT_OK, intent);
		}
		MainActivity.needRefreshSquare = true;
		finish();
	}

	/**
	 * Loads the single cached row for helpCode; with no row nothing is shown and activeMsgContent
	 * stays null.
	 */
	private void initDataFromDB() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("helpCode", helpCode);
		List<String> rOrder = new ArrayList<String>();
		List<Map<String, String>> detailList = dbManager.query2("table_help_chat_message", params);
		if (detailList != null && detailList.size() > 0) {
			String content = detailList.get(0).get("content");
			activeMsgContent = content;
			// When the cached text will not parse, an empty object is passed on and showData takes
			// its deleted-help path.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = new JSONObject(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			showData(jsonObject);
		}
	}

	/**
	 * Merges a fresh server response into the cache: every server reply is stored with isOffline
	 * false, and local offline entries from the previous cache are appended after them so unsent
	 * messages survive the refresh.
	 */
	private void insertIntoDB(String content) {
		JSONArray offlineArray = new JSONArray();
		if (activeMsgContent != null) {
			try {
				JSONObject contentObject = new JSONObject(activeMsgContent);
				if (contentObject.getString("result").equals("200")) {
					JSONObject dataObject = contentObject.getJSONObject("data");
					String replyList = dataObject.getString("replyList");
					JSONArray array = new JSONArray(replyList);
					JSONObject jsonObjectTemp;
					// 将离线消息存入List;
					int j = 0;
					for (int i = 0; i < array.length(); i++) {
						jsonObjectTemp = array.getJSONObject(i);
						// Offline entries are collected in order into offlineArray; for example
						// cached replies [A online, B offline, C offline] give offlineArray [B,
						// C].
						if ((Boolean) jsonObjectTemp.get("isOffline")) {
							offlineArray.put(j, jsonObjectTemp);
							j++;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (content != null) {
			activeMsgContent = content;
			try {
				JSONObject contentObject = new JSONObject(content);
				if (contentObject.getString("result").equals("200")) {
					JSONObject dataObject = contentObject.getJSONObject("data");
					String replyList = dataObject.getString("replyList");
					JSONArray array = new JSONArray(replyList);
					JSONObject jsonObjectTemp = new JSONObject();
					// 将返回消息中的isOffline设置为false
					JSONArray tempArray = new JSONArray();
					// Continuing the example, server replies [X, Y] are stored as [X, Y, B, C],
					// with X and Y marked online.
					for (int i = 0; i < array.length(); i++) {
						jsonObjectTemp = array.getJSONObject(i);
						jsonObjectTemp.put("isOffline", false);
						tempArray.put(i, jsonObjectTemp);
					}
					dataObject.remove("replyList");
					int tempLength = tempArray.length();
					int offlineLength = offlineArray.length();
					if (offlineLength > 0) {
						for (int i = 0; i < offlineLength; i++) {
							tempArray.put((tempLength + i), offlineArray.get(i));
						}
					}
					dataObject.put("replyList", tempArray);
					contentObject.remove("data");
					contentObject.put("data", dataObject);
				}
				content = contentObject.toString();
				activeMsgContent = content;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 将content内容保存到数据库中;
		Map<String, String> params = new HashMap<String, String>();
		params.put("helpCode", helpCode);
		// The table keeps one row per helpCode, so the old row is deleted before the merged
		// content is inserted.
		dbManager.delete("table_help_chat_message", params);
		List<Map<String, String>> detailList = new ArrayList<Map<String, String>>();
		Map<String, String> detail = new HashMap<String, String>();
		detail.put("helpCode", helpCode);
		detail.put("content", content);
		detailList.add(detail);
		dbManager.insert2("table_help_chat_message", detailList);
	}

	/**
	 * 从本地缓存中删除发送失败的消息
	 * 
	 * @param replyCode
	 *            消息的回复编码
	 */
	private void deleteFailedMsg(String replyCode) {
		// Only cached content whose result is "200" is changed; nothing happens without a cache.
		if (activeMsgContent != null) {
			try {
				JSONObject allObject = new JSONObject(activeMsgContent);
				if (allObject.getString("result").equals("200")) {
					JSONObject dataObject = allObject.getJSONObject("data");
					String replyList = dataObject.getString("replyList");
					JSONArray array = new JSONArray(replyList);

					int j = -1;
					// The loop does not stop at the first hit, so the last entry with that reply
					// code is the one removed.
					for (int i = 0; i < array.length(); i++) {
						if (array.getJSONObject(i).get("replyCode")
								.equals(replyCode)) {
							j = i;
						}
					}

					if (j != -1) {
						remove(j, array);
					}

					// The rebuilt JSON is written back to the field and to the single DB row for
					// helpCode.
					dataObject.remove("replyList");
					dataObject.put("replyList", array);
					allObject.remove("data");
					allObject.put("data", dataObject);
					activeMsgContent = allObject.toString();

					// 将content内容保存到数据库中;先删除旧的，再插入新的
					Map<String, String> params = new HashMap<String, String>();
					params.put("helpCode", helpCode);
					dbManager.delete("table_help_chat_message", params);
					List<Map<String, String>> detailList = new ArrayList<Map<String, String>>();
					Map<String, String> detail = new HashMap<String, String>();
					detail.put("helpCode", helpCode);
					detail.put("content", activeMsgContent);
					detailList.add(detail);
					dbManager.insert2("table_help_chat_message", detailList);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends one sent or failed message to the cached reply list and rewrites the DB row; when
	 * activeMsgContent is null or its result is not "200" nothing is stored.
	 */
	private void insertOfflineIntoDB(HelpBean helpBean, Boolean sendSuccess, Boolean flag_, int position) {
		String activeMsgContent = this.activeMsgContent;
		try {
			if (activeMsgContent != null) {
				JSONObject allObject = new JSONObject(this.activeMsgContent);
				if (allObject.getString("result").equals("200")) {
					JSONObject dataObject = allObject.getJSONObject("data");
					String replyList = dataObject.getString("replyList");
					JSONArray array = new JSONArray(replyList);
					JSONObject jsonObjectTemp = new JSONObject();

					// A resend first removes the old entry with the same reply code, so the
					// message appears once with its new status.
					if (flag_) {// 重发时删除原来失败的记录，再补上新的；
						int j = -1;
						for (int i = 0; i < array.length(); i++) {
							if (array.getJSONObject(i).get("replyCode") .equals(helpBean.getReplyCode())) {
								j = i;
							}
						}

						if (j != -1) {
							remove(j, array);
						}
					}

					// The new entry goes at the end of the array, with the same keys showData
					// reads back.
					int replyListSize = array.length();
					jsonObjectTemp.put("userId", helpBean.getFrom());
					jsonObjectTemp.put("userName", helpBean.getFromName());
					jsonObjectTemp.put("faceUrl", helpBean.getFromFaceUrl());
					jsonObjectTemp.put("replyTime", helpBean.getTime());
					jsonObjectTemp.put("content", helpBean.getText());
					jsonObjectTemp.put("contentType",helpBean.getContentType());
					jsonObjectTemp.put("urls", helpBean.getUrls());
					jsonObjectTemp.put("thumbnails", helpBean.getThumbnails());
					jsonObjectTemp.put("replyCode", helpBean.getReplyCode());
					jsonObjectTemp.put("voiceLength", helpBean.getVoiceLength());
					jsonObjectTemp.put("replyToRole", helpBean.getReplyToRole());
					jsonObjectTemp.put("bestreply", "0");
					// isOffline is the inverse of sendSuccess; insertIntoDB keeps entries with
					// this flag set across refreshes.
					jsonObjectTemp.put("isOffline", !sendSuccess);
					array.put(replyListSize, jsonObjectTemp);
					dataObject.remove("replyList");
					dataObject.put("replyList", array);
					allObject.remove("data");
					allObject.put("data", dataObject);
					this.activeMsgContent = allObject.toString();

					// 先删除旧的，再插入新的
					Map<String, String> params = new HashMap<String, String>();
					params.put("helpCode", helpCode);
					dbManager.delete("table_help_chat_message", params);
					List<Map<String, String>> detailList = new ArrayList<Map<String, String>>();
					Map<String, String> detail = new HashMap<String, String>();
					detail.put("helpCode", helpCode);
					detail.put("content", this.activeMsgContent);
					detailList.add(detail);
					dbManager.insert2("table_help_chat_message", detailList);

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据反射删除JSONArray指定位置的节点
	 * 
	 * @param index
	 * @param array
	 * @throws Exception
	 */
	public void remove(int index, JSONArray array) throws Exception {
		// Removes an element in place by reaching the private values list of the platform
		// JSONArray; out-of-range indexes are ignored, and a missing field throws to the caller.
		if (index < 0)
			return;

		// Depends on the JSONArray implementation keeping its elements in a field named values.
		Field valuesField = JSONArray.class.getDeclaredField("values");
		valuesField.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<Object> values = (List<Object>) valuesField.get(array);
		if (index < values.size()) {
			values.remove(index);
		}
	}

	/**
	 * 得到当前的 Y 轴位置
	 * 
	 * @return 当前的 Y 轴位置('this' is at top of screen when 'getScrollY()' is 0)
	 */
	public int getScrollY() {
		// Returns 0 when the list has no child views.
		View c = mMsgListView.getChildAt(0); // this is the first visible row
		if (c == null) {
			return 0;
		}
		int firstVisiblePosition = mMsgListView.getFirstVisiblePosition();// 第一个可见的 item
		int top = c.getTop();// item 距离父视图的位置，即顶部距离父视图顶部的距离(正数表示可见，负数表示不可见)
		// The scroll offset is the summed height of the rows before the first visible one; the top
		// offset of that first row is not added.
		int scrollY = getSumHeight(firstVisiblePosition);
		return scrollY;
	}

	/**
	 * 计算前 N 条记录的总高度
	 * 
	 * @param firstVisiblePosition
	 *            第一条可见记录的索引
	 * @return 总高度
	 */
	private int getSumHeight(int firstVisiblePosition) {
		// Sums the heights of child views at indexes 0 to firstVisiblePosition - 1, skipping
		// indexes that have no child view.
		int sum = 0;
		for (int i = 0; i < firstVisiblePosition; i++) {
			View c = mMsgListView.getChildAt(i);
			if (c != null) {
				sum += c.getHeight();
			}
		}
		return sum;
	}

	/**
	 * 改变转发按钮的状态
	 * 
	 * @param status
	 */
	private void changeBtnStatus(boolean status) {
		// The transfer button is visible only to call-center users and hidden for everyone else.
		if(isCallCenter()){
		transToExpoertGroup.setVisibility(View.VISIBLE);
		if (status) {
			transToExpoertGroup.setText("已转发专家团");
			transToExpoertGroup.setBackground(getResources().getDrawable( R.drawable.shape_circle_green));
			// The transferred state is green and not clickable; the not-transferred state only
			// changes text and color and leaves clickability as it was.
			transToExpoertGroup.setClickable(false);
		} else {
			transToExpoertGroup.setText("转发专家团");
			transToExpoertGroup.setBackground(getResources().getDrawable(R.drawable.shape_circle_blue));
		}
	  }else {
		  transToExpoertGroup.setVisibility(View.GONE);
	  }
	}

	/**
	 * Fetches the help detail by helpCode on a background thread; onPostExecute merges it into the
	 * cache and renders it on the UI thread.
	 */
	class MyAsyncTaskGetHelpInfo extends AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// 获取求助详情
				resultData = HttpUtils.executeHttpGet("http://www.chat.example/rest/help/helpcode/", "helpCode=" + helpCode);

				Log.i("HelpChatActivity","content----"+resultData);
				// Any network or parse failure returns false, which only shows a retry toast.
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				e.printStackTrace();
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
			// The response is merged into the cache before showData, so activeMsgContent holds the
			// new replies when later sends append to it.
			if (result) {
				insertIntoDB(jsonObject.toString());
				showData(jsonObject);
			} else {
				Toast.makeText(HelpChatActivity.this, "请求数据出错,请重试.",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/*
	 * 转发到专家团-网络请求
	 */
	class MyAsyncTaskTranstoExpert extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Posts the transfer of this help to the chosen expertGroup, then tells the expert group
		 * about it.
		 */
		private JSONObject jsonObject;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Sends helpCode and expertGroup as form fields; the response must be JSON, and
				// parse failures return false.
				resultData = HttpUtils.executeHttpPost("http://www.chat.example/rest/help/transHelpToExpert/", "helpCode="+ helpCode + "&expertGroupId="+ expertGroup);
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				e.printStackTrace();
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
			if (result) {
				try {
					// Result "200" means transferred, "505" means another call-center user already
					// transferred it, and anything else is a generic error.
					String r = jsonObject.getString("result");
					if ("200".equals(r)) {
						changeBtnStatus(true);
						HelpBean help = buildHelpBean();//基本不变
						help.setTo(expertGroup);
						help.setTitle(title);
						help.setText(content);
						// The notice is sent as if from the asker, carrying the help's title and
						// content to the expert group with the PROFESSOR role, which sendHelpBean
						// routes to the expert broadcast.
						help.setFrom(helpUserId);
						help.setFromName(helpUserName);
						help.setFromFaceUrl(helpUserFaceUrl);
						help.setReplyToRole(GlobalConst.UserRole.PROFESSOR.getValue());
						
						// Hides this notice from the local list; sendHelpBean still caches it once
						// the chat send succeeds.
						display_transfer = false;
						sendHelpBean(help, false, false, -1);
					} else if ("505".equals(r)) {
						Toast.makeText(HelpChatActivity.this,"该求助已被其他客服转发.", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(HelpChatActivity.this,
								"请求数据出错,请重试.", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(HelpChatActivity.this, "请求数据出错,请重试.",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}


}
