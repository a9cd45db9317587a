/*
 * Binds the replies of one help thread to list rows, choosing a left or right bubble layout by
 * message direction and a picture or text layout by content type. getView builds a ViewHolder
 * through buildHolder, which sets the offline, resend, reply and best-reply indicators, and then
 * bindViewData fills in the content and wires the click, reply and long-press handlers. The
 * long-press menu copies a message, deletes it, or marks it for forwarding. Offline deletes and
 * forwards go to a ChatHelper supplied through setChatHelper. Server deletes run in
 * MyAsyncDeleteMessage, which removes the row from the shared messageList only after a "200"
 * result.
 */
package net.fenlalor.cloudapp.notice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.models.MyHelpBean;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.tool.ChatHelper;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.tool.OpenUrlFunction;
import net.fenlalor.cloudapp.tool.ResolutionUtils;
import net.fenlalor.cloudapp.view.QuickAction;
import net.fenlalor.cloudapp.view.QuickActionBar;
import net.fenlalor.cloudapp.view.QuickActionWidget;
import net.fenlalor.cloudapp.view.RoundImageView;
import net.fenlalor.xml.bean.HelpBean;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpChatAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * Holds the same list object the caller passed in, so removing rows here on delete also
	 * changes the caller's list.
	 */
	private List<MyHelpBean> messageList = null;

	private QuickActionWidget mBar;

	private Context mContext;

	private Boolean isMyself;

	/**
	 * The help status held as text; buildHolder compares it with the CLOSED enum value turned into
	 * a string, so it must hold that value's decimal form to match.
	 */
	private String helpStatus;

	private EditText mChatEditText;

	private View inputBar;

	private Chat newchat;

	private ChatManager chatManager;

	private final HelpBean helpBean;

	/**
	 * Cached JSON for the thread, with result, data and data.replyList; insertOfflineIntoDB
	 * rewrites it and stores it in the database under helpCode.
	 */
	private String activeMsgContent;

	private String helpCode;

	private DBManager dbManager;

	private static final int DELAY_NEWMSG = 2000;

	/**
	 * Stays null until setChatHelper is called; every use is null-checked, so resend, offline
	 * delete and forward do nothing without it.
	 */
	private ChatHelper chatHelper;

	public HelpChatAdapter(Context context, List<MyHelpBean> myHelpBeans,
			Boolean isMyself, String helpStatus, EditText mChatEditText,
			View inputBar, Chat newchat, ChatManager chatManager,
			HelpBean helpBean, String activeMsgContent, String helpCode,
			DBManager dbManager) {
		this.mContext = context;
		messageList = myHelpBeans;
		this.helpStatus = helpStatus;
		this.mChatEditText = mChatEditText;
		this.isMyself = isMyself;
		this.inputBar = inputBar;
		this.newchat = newchat;
		this.chatManager = chatManager;
		this.helpBean = helpBean;
		this.activeMsgContent = activeMsgContent;
		this.helpCode = helpCode;
		this.dbManager = dbManager;
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int position) {
		return messageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The offline and resend flags come from the MyHelpBean wrapper, not from the HelpBean
		// message itself.
		HelpBean chat = messageList.get(position).getHelpBean();

		boolean isOffline = messageList.get(position).isOffline();
		boolean needResend = messageList.get(position).isNeedResend();

		String date = DateUtil.getChatTime(chat.getTime());
		int direction = chat.getDirection();
		boolean from_me = false;
		// Only the OUT direction counts as sent by this user; any other direction value gets a
		// left-hand layout.
		if (direction == GlobalConst.MessageDirection.OUT.getValue()) {
			from_me = true;
		}

		String jid = chat.getFrom();
		int delivery_status = 0;
		View retval;

		// A new row is inflated on every call and convertView is not reused, so each holder and
		// its listeners belong to a fresh view.
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (chat.getContentType() == GlobalConst.MessageContentType.PICTURE
				.getValue()) {
			if (from_me) {
				retval = mInflater.inflate(
						R.layout.helpchat_item_pic_right, parent, false);
			} else {
				retval = mInflater.inflate(
						R.layout.helpchat_item_pic_left, parent, false);
			}
		} else {
			if (from_me) {
				retval = mInflater.inflate(R.layout.helpchat_item_right, null);
			} else {
				retval = mInflater.inflate(R.layout.helpchat_item_left, null);
			}
		}

		// buildHolder must run first: it looks up the views and tags relativeLayout1 with the
		// position that the long-press handler later parses.
		ViewHolder holder = buildHolder(retval, chat.getContentType(),
				from_me, position, chat.getBestreply(), isOffline,
				needResend);
		bindViewData(holder, date, from_me, jid, chat, delivery_status,
				isOffline, position, needResend);
		holder.time.setText(date);

		return retval;
	}

	private void bindViewData(final ViewHolder holder, String date,
			boolean from_me, String from, final HelpBean chat,
			int delivery_status, boolean isOffline, final int position,
			boolean needResend) {

		// Loads the sender's avatar; tapping it opens DynamicActivity with the sender's id as
		// userId.
		ImageLoader avaterLoader = new ImageLoader(this.mContext);
		avaterLoader.DisplayImage(chat.getFromFaceUrl(), holder.avatar);

		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 进入用户动态页面
				Intent intent = new Intent();
				intent.putExtra("userId", chat.getFrom());
				intent.setClass(mContext, DynamicActivity.class);
				mContext.startActivity(intent);
			}
		});

		// Resend passes the adapter position to ChatHelper; buildHolder makes the icon visible
		// only on offline rows that need resending.
		holder.reSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (chatHelper != null) {
					chatHelper.sendOfflineChat(position);
				}
			}

		});

		// The cap is the screen width minus 119dp. For example, 1080px at density 3 gives 1080 −
		// 357 = 723px. It is applied only to offline or resend rows.
		int screenWidth = ResolutionUtils.getScreenWidth(mContext);
		int dip2px = ResolutionUtils.dip2px(mContext, 119);

		try {
			int yy = screenWidth - dip2px;

			if (chat.getContentType() == GlobalConst.MessageContentType.TEXT
					.getValue()) {
				holder.content
						.setText(CommonUtils.convertNormalStringToSpannableString(
								mContext, chat.getText(), false));

				if (isOffline || needResend) {
					holder.content.setMaxWidth(yy);
				}

			} else if (chat.getContentType() == GlobalConst.MessageContentType.PICTURE
					.getValue()) {
				String path = chat.getThumbnails();// 缩略图

				ImageLoader lodaer = new ImageLoader(this.mContext);
				lodaer.DisplayImage(path, holder.iv_sendPicture);

			} else if (chat.getContentType() == GlobalConst.MessageContentType.VOICE
					.getValue()) {
				// A voice bubble is widened with blank text made of voiceLength/2 + 1 pairs of
				// spaces. A length of 5 gives 3 pairs (6 spaces), and the label reads 5".
				String msgViewLength = "";
				holder.voiceTime
						.setText(chat.getVoiceLength() + "\"" + "");
				holder.voiceTime.setVisibility(View.VISIBLE);
				for (int i = 0; i < (chat.getVoiceLength() / 2 + 1); i++) {
					msgViewLength += "  ";
				}
				holder.content.setText(msgViewLength);

				if (isOffline || needResend) {
					holder.content.setMaxWidth(yy);
				}
				holder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.chatto_voice_playing, 0);
			} else {
				holder.content.setText(chat.getText());

				if (isOffline || needResend) {
					holder.content.setMaxWidth(yy);
				}
			}

			// 非文本消息点击时打开附带的链接
			if (chat.getContentType() != GlobalConst.MessageContentType.TEXT
					.getValue()) {
				// Non-text rows open their urls through OpenUrlFunction; when it returns a null
				// intent, nothing is started.
				holder.relativeLayout1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = OpenUrlFunction.openUrl(mContext,
								chat.getUrls());
						if (intent != null) {
							mContext.startActivity(intent);
						}
					}
				});
			}

			// Reply stores the target user in static fields of HelpChatActivity, puts a reply hint
			// with that name in the input box and raises the soft keyboard.
			holder.btnReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HelpChatActivity.toUserId = chat.getFrom();
					HelpChatActivity.toUserName = chat.getFromName();
					mChatEditText.setHint("回复:" + chat.getFromName());

					// 弹出输入法
					InputMethodManager im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					im.showSoftInput(mChatEditText, 0);
				}

			});

			holder.relativeLayout1
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {

							// The index is read from the tag set in buildHolder; the delete paths
							// below use it to remove the row.
							final int currentPosition = Integer.parseInt(v
									.getTag().toString());

							// Menu indices depend on direction. Own messages get copy at 0, delete
							// at 1 and, only for voice or picture, forward at 2. Other messages
							// get copy at 0 and, for voice or picture, forward at 1.
							mBar = new QuickActionBar(mContext);
							mBar.addQuickAction(new QuickAction(mContext,
									R.string.chat_copy));
							if (chat.getDirection() == GlobalConst.MessageDirection.OUT
									.getValue()) {// 自己发送的
								mBar.addQuickAction(new QuickAction(mContext,
										R.string.chat_delete));
							}

							// 转发
							if (chat.getContentType() == GlobalConst.MessageContentType.VOICE
									.getValue()) {
								mBar.addQuickAction(new QuickAction(mContext,
										R.string.chat_forward));
							}

							if (chat.getContentType() == GlobalConst.MessageContentType.PICTURE
									.getValue()) {
								mBar.addQuickAction(new QuickAction(mContext,
										R.string.chat_forward));
							}

							mBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
								public void onQuickActionClicked(
										QuickActionWidget widget, int position) {

									// The index-to-action mapping below must match the order in
									// which actions were added above, or a tap runs the wrong
									// action.
									if (chat.getDirection() == GlobalConst.MessageDirection.OUT
											.getValue()) {// 自己发送的
										if (position == 0) {

											ClipboardManager clipboard = (ClipboardManager) mContext
													.getSystemService(Context.CLIPBOARD_SERVICE);
											ClipData clip = ClipData
													.newPlainText(
															"chatCopyValue",
															chat.getText());
											clipboard.setPrimaryClip(clip);

										} else if (position == 1) {
											// 删除聊天信息

											// 设置刷新通告列表标志
											if(!TextUtils.isEmpty(chat.getReplyCode())){

												// Deletion goes ahead only when the reply has a
												// replyCode; this flag tells MainActivity to refresh
												// its notice list.
												MainActivity.needRefresNotice = true;

												// 未成功发送的消息，直接在本地删除
												if (isOffline || needResend) {
													// This path removes the row by its tagged index at
													// once, while the server path below waits for a 200
													// reply before removing it.
													if (chatHelper != null) {
														chatHelper.deleteFailedChat(chat
																.getReplyCode());

														messageList
																.remove(currentPosition);
														notifyDataSetChanged();
													}
												} else {
													// 删除请求
													new MyAsyncDeleteMessage(
															chat.getReplyCode(),
															currentPosition)
															.execute();
													// 将DB中的消息删除
													if (chatHelper != null) {
														// The local copy is deleted at once, before the
														// server answers; the list row stays until
														// onPostExecute sees success.
														chatHelper.deleteFailedChat(chat
																.getReplyCode());
													}
												}
											}
										} else if (position == 2) {
											// Forwarding only records the content with ChatHelper;
											// nothing is sent from here.
											if (chatHelper != null) {
												// 转发留个标记
												chatHelper.setTranspondTag(
														chat.getContentType(),
														chat.getText(),
														chat.getThumbnails(),
														chat.getUrls(),
														chat.getVoiceLength());
											}
										}
									} else {
										if (position == 0) {

											ClipboardManager clipboard = (ClipboardManager) mContext
													.getSystemService(Context.CLIPBOARD_SERVICE);
											ClipData clip = ClipData
													.newPlainText(
															"chatCopyValue",
															chat.getText());
											clipboard.setPrimaryClip(clip);

										} else if (position == 1) {
											// As with own messages, this only records the content
											// for forwarding.
											if (chatHelper != null) {
												// 转发留个标记
												chatHelper.setTranspondTag(
														chat.getContentType(),
														chat.getText(),
														chat.getThumbnails(),
														chat.getUrls(),
														chat.getVoiceLength());
											}
										}
									}
								}
							});
							// Returning true consumes the long press, so no click fires after it.
							mBar.show(v);
							return true;
						}
					});

		} catch (Exception e) {
		}
		// Time and sender name are set after the try block, so they are filled in even if binding
		// the content throws.
		holder.time.setText(date);
		holder.userName.setText(chat.getFromName());
	}

	private static class ViewHolder {
		TextView time;
		TextView voiceTime;
		Button btnReply;
		TextView bestTag;
		TextView userName;
		TextView content;
		RoundImageView avatar;
		RelativeLayout relativeLayout1;
		ImageView iv_sendPicture;
		ProgressBar progressBar1;
		ImageView reSend;
		LinearLayout ll_loading;
	}

	/**
	 * Looks up the views that every layout shares and sets the indicators. Picture layouts fill
	 * iv_sendPicture, while the others fill content and voiceTime, so the fields of the other kind
	 * stay null.
	 */
	private ViewHolder buildHolder(View retval, int type, boolean from_me,
			int pos, int bestTag, boolean isOffline, boolean needResend) {

		ViewHolder holder = new ViewHolder();

		holder.time = (TextView) retval.findViewById(R.id.datetime);
		holder.btnReply = (Button) retval.findViewById(R.id.btn_reply);
		holder.bestTag = (TextView) retval.findViewById(R.id.best_reply_tag);
		holder.userName = (TextView) retval.findViewById(R.id.user_name);
		holder.ll_loading = (LinearLayout) retval.findViewById(R.id.ll_loading);
		holder.progressBar1 = (ProgressBar) retval
				.findViewById(R.id.progressBar1);
		holder.reSend = (ImageView) retval.findViewById(R.id.reSend);

		// Only layouts that contain ll_loading show delivery state: a pending offline row shows a
		// spinner, and one with needResend set shows the resend icon instead.
		if (holder.ll_loading != null) { // 离线消息
			if (isOffline) {
				holder.ll_loading.setVisibility(View.VISIBLE);

				if (needResend) {// 须重新发送
					holder.progressBar1.setVisibility(View.GONE);
					holder.reSend.setVisibility(View.VISIBLE);
				} else {
					holder.progressBar1.setVisibility(View.VISIBLE);
					holder.reSend.setVisibility(View.GONE);
				}
			} else {
				holder.ll_loading.setVisibility(View.GONE);
			}
		}

		if (!from_me
				&& !(GlobalConst.HelpStatusEnum.CLOSED.getValue() + "")
						.equals(helpStatus) && isMyself) {
			holder.btnReply.setVisibility(View.VISIBLE);
			holder.btnReply.setTag(pos);
		} else {
			holder.btnReply.setVisibility(View.GONE);
		}

		// The best-reply badge shows only once the help is CLOSED and this reply's bestreply value
		// is 1.
		if ((GlobalConst.HelpStatusEnum.CLOSED.getValue() + "")
				.equals(helpStatus)
				&& bestTag == 1) {
			holder.bestTag.setVisibility(View.VISIBLE);
		} else {
			holder.bestTag.setVisibility(View.GONE);
		}
		holder.btnReply.setVisibility(View.GONE);
		holder.avatar = (RoundImageView) retval.findViewById(R.id.icon);
		holder.relativeLayout1 = (RelativeLayout) retval
				.findViewById(R.id.relativeLayout1);
		// The tag carries the row index to the long-press handler in bindViewData.
		holder.relativeLayout1.setTag(pos);

		if (type == GlobalConst.MessageContentType.PICTURE.getValue()) {
			holder.iv_sendPicture = (ImageView) retval
					.findViewById(R.id.iv_sendPicture);
		} else {
			holder.content = (TextView) retval.findViewById(R.id.textView2);
			holder.voiceTime = (TextView) retval.findViewById(R.id.voice_time);
		}

		return holder;
	}

	/**
	 * Rewrites the cached thread JSON after an offline send. On a "200" result it removes the
	 * replyList entry at position and appends a new entry built from newReplyBean, with isOffline
	 * set to the opposite of sendSuccess. For example, 5 replies with position 2 leave 4, and the
	 * new entry goes in at index 4, the end. It then deletes the table_help_chat_message rows for
	 * helpCode and inserts one row with the new JSON.
	 */
	private void insertOfflineIntoDB(HelpBean newReplyBean, Boolean sendSuccess, int position){

		// Nothing happens without cached content; a JSON error is printed and leaves both the
		// cache and the database unchanged.
		if(activeMsgContent != null){

			try {
				JSONObject allObject = new JSONObject(activeMsgContent);
				if(allObject.getString("result").equals("200")){

					JSONObject dataObject = allObject.getJSONObject("data");
					String replyList = dataObject.getString("replyList");
					JSONArray array = new JSONArray(replyList);
					JSONObject jsonObjectTemp = new JSONObject();

					// 将原离线消息删除，再添加新消息
					array.remove(position);
					int replyListSize = array.length();

					jsonObjectTemp.put("userId",
							newReplyBean.getFrom());
					jsonObjectTemp.put("userName",
							newReplyBean.getFromName());
					jsonObjectTemp.put("faceUrl",
							newReplyBean.getFromFaceUrl());
					jsonObjectTemp.put("replyTime",
							newReplyBean.getTime());
					jsonObjectTemp.put("content",
							newReplyBean.getText());
					jsonObjectTemp.put("contentType",
							newReplyBean.getContentType());
					jsonObjectTemp.put("urls",
							newReplyBean.getUrls());
					jsonObjectTemp.put("thumbnails",
							newReplyBean.getThumbnails());
					jsonObjectTemp.put("replyCode",
							newReplyBean.getReplyCode());
					jsonObjectTemp.put("voiceLength",
							newReplyBean.getVoiceLength());
					jsonObjectTemp.put("replyToRole",
							newReplyBean.getReplyToRole());
					// A re-added reply is always stored as not best.
					jsonObjectTemp.put("bestreply","0");
					jsonObjectTemp.put("isOffline",!sendSuccess);
					array.put(replyListSize, jsonObjectTemp);

					dataObject.remove("replyList");
					dataObject.put("replyList", array);

					allObject.remove("data");
					allObject.put("data", dataObject);

					activeMsgContent = allObject.toString();
					Map<String, String> params = new HashMap<String, String>();
					params.put("helpCode", helpCode);

					// 将DB中的消息删除
					dbManager.delete("table_help_chat_message",
									params);

					List<Map<String, String>> detailList = new ArrayList<Map<String, String>>();
					Map<String, String> detail = new HashMap<String, String>();
					detail.put("helpCode",
							helpCode);
					detail.put("content", activeMsgContent);
					detailList.add(detail);
					dbManager
							.insert2(
									"table_help_chat_message",
									detailList);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Must be called before the resend, offline-delete and forward actions have any effect.
	 */
	public void setChatHelper(ChatHelper chatHelper) {
		this.chatHelper = chatHelper;
	}


	/**
	 * Deletes one reply on the server by replyCode. doInBackground posts the code and parses the
	 * response, returning false on any exception; onPostExecute then updates the list on the UI
	 * thread.
	 */
	protected class MyAsyncDeleteMessage extends AsyncTask<Void, Void, Boolean> {
		private int position;
		private JSONObject jsonObject;
		private String replyCode;
		private MyHelpBean target;

		/**
		 * Must be built while position still points at the long-pressed row, because the row
		 * object is captured here.
		 */
		public MyAsyncDeleteMessage(String replyCode, int position) {
			this.position = position;
			this.replyCode = replyCode;
			this.target = messageList.get(position);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String requestUrl = "http://www.medcloud.example/rest/help/deletereplybycode";
				String pamramsContent = "replyCode="
						+ replyCode;
				String resultData = HttpUtils.executeHttpPost(
						requestUrl, pamramsContent);

				// A response that is not valid JSON throws here, and the task reports failure.
				jsonObject = new JSONObject(resultData);
			} catch (Exception ex) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Any result other than "200", or a missing result key, leaves the row in place.
			if (result) {
				try {
					if (jsonObject != null) {
						String resultCode = jsonObject
								.getString("result");
						if (resultCode.equals("200")) {
							// The row captured at long-press time is removed by identity, so later
							// list changes do not shift it.
							messageList.remove(target);
							notifyDataSetChanged();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
}
