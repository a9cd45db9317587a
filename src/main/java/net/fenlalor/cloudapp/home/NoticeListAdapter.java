/*
 * Backs a swipeable message-center list in which each row is a string-keyed map. The row's "type"
 * value decides how getView draws it: one-to-one chat, group chat, help request, follow notice, or
 * otherwise a system notice. Incoming beans enter through addFirst, which drops any older row for
 * the same conversation and inserts a fresh unread row at the top. Row buttons and the delete
 * button start AsyncTask inner classes that call the server. The non-static tasks read or change
 * the adapter's list and jsonObject field and redraw through notifyDataSetChanged when they
 * finish.
 */
package net.fenlalor.cloudapp.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.PictureDetailActivity;
import net.fenlalor.cloudapp.config.GlobalConst.MessageCenterEnum;
import net.fenlalor.cloudapp.config.GlobalConst.MessageType;
import net.fenlalor.cloudapp.config.GlobalConst.TagRefTypeEnum;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.swipelistview.SwipeListView;
import net.fenlalor.cloudapp.tool.BadgeView;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.view.RoundImageView;
import net.fenlalor.xml.bean.AddFriendBean;
import net.fenlalor.xml.bean.ChatBean;
import net.fenlalor.xml.bean.HelpBean;

import org.json.JSONObject;

public class NoticeListAdapter extends BaseAdapter {

	/**
	 * Swipe list that shows these rows; the delete handler closes its open items, and does nothing
	 * at all when this is null.
	 */
	private SwipeListView mListView;

	/**
	 * Parsed reply of the last picture-detail or mark-read request; written in doInBackground and
	 * read by the picture task's onPostExecute.
	 */
	private JSONObject jsonObject = null;
	private Bitmap mBitmap;

	/**
	 * Row data, newest first. Each map needs "type" and "isRead" for getView, and a row without
	 * "messageCode" is kept but drawn hidden.
	 */
	private List<Map<String, Object>> detailList;

	/**
	 * Holds the last intent built to open the picture detail screen.
	 */
	private Intent intent;
	private Context mContext;
	/**
	 * When true, every visible row shows its delete-selection checkbox.
	 */
	private Boolean showDeleteTag;
	private int mytag;

	/**
	 * Keeps a reference to the caller's list rather than a copy, so edits made here through
	 * remove, addFirst or the delete button change that same list.
	 */
	public NoticeListAdapter(Context context,
			List<Map<String, Object>> dataList, SwipeListView listViewNormal,
			Boolean showDeleteTag, int tag) {
		this.mContext = context;
		this.detailList = dataList;
		this.mListView = listViewNormal;
		this.showDeleteTag = showDeleteTag;
		this.mytag = tag;
	}

	@Override
	public int getCount() {
		return detailList.size();
	}

	@Override
	public Object getItem(int position) {
		return detailList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever rows are removed or inserted at
		// the top.
		return position;
	}

	/**
	 * Positions at or past the end are ignored instead of throwing.
	 */
	public void remove(int position) {
		if (position < detailList.size()) {
			detailList.remove(position);
			notifyDataSetChanged();
		}
	}

	/**
	 * Turns an incoming bean into a row map and puts it at index 0. Before that, removeIfExist
	 * drops any earlier row for the same group, dialog, help or friend message, so each
	 * conversation appears once. The type argument decides how obj is cast. A chat bean is then
	 * split again by its own type into a group row or a dialog row. A type matching none of the
	 * branches adds nothing but still triggers notifyDataSetChanged.
	 */
	public void addFirst(int type, Object obj) {
		if (type == MessageCenterEnum.DIALOG.getValue()) {

			ChatBean bean = (ChatBean) obj;
			if (bean.getType() == MessageType.GROUP.getValue()) {// 群的
				// Group rows are keyed by the recipient id, matched under "groupId", and show the
				// text as sender name, colon, content.
				String groupId = bean.getTo();
				// 查看并移除
				removeIfExist(groupId, MessageCenterEnum.GROUP.getValue(),
						"groupId");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("type", MessageCenterEnum.GROUP.getValue());
				// New rows always start unread ("0"), which makes getView show the badge.
				map.put("isRead", "0");
				map.put("groupId", groupId);
				map.put("groupFaceUrl", bean.getToFaceUrl());
				map.put("groupName", bean.getToName());
				map.put("message", bean.getFromName() + ":" + bean.getContent());
				// messageCode also holds the group id, so getView does not hide the row and the
				// delete button can pass it to the group visit removal.
				map.put("messageCode", groupId);
				map.put("dateTime", bean.getTime());
				detailList.add(0, map);

			} else if (bean.getType() == MessageType.CHAT.getValue()) {// 好友的消息
				String dialogId = bean.getDialogid();
				// 查看并移除
				removeIfExist(dialogId, MessageCenterEnum.DIALOG.getValue(),
						"messageCode");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("type", MessageCenterEnum.DIALOG.getValue());
				map.put("isRead", "0");
				map.put("messageCode", dialogId);
				// Content types 1 to 4 show a bracketed placeholder label instead of the content,
				// and type 0 shows the text itself. Any other value puts no "message" key, so
				// getView draws the text "null".
				switch (bean.getContentType()) {
				case 1:
					map.put("message", "[图片]");
					break;
				case 2:
					map.put("message", "[语音]");
					break;
				case 3:
					map.put("message", "[视频]");
					break;
				case 4:
					map.put("message", "[链接]");
					break;
				case 0: // 正常文本消息
					map.put("message", bean.getContent());
					break;
				default:
					break;
				}
				map.put("fromUserId", bean.getFrom());
				map.put("fromUserName", bean.getFromName());
				map.put("fromFaceUrl", bean.getFromFaceUrl());
				map.put("direction", bean.getDirection());
				map.put("dateTime", bean.getTime());
				detailList.add(0, map);
			}
		} else if (type == MessageCenterEnum.HELP.getValue()) {
			HelpBean bean = (HelpBean) obj;
			// Help rows are matched and replaced by their help code together with the HELP type.
			String dialogId = bean.getHelpCode();
			// 查看并移除
			removeIfExist(dialogId, type, "messageCode");

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", type);
			map.put("isRead", "0");
			map.put("messageCode", dialogId);
			if (!TextUtils.isEmpty(bean.getTitle())) {
				map.put("helptitle", bean.getTitle());
			}
			map.put("fromUserId", "");
			map.put("fromUserName", bean.getHelpUserName());
			map.put("fromFaceUrl", bean.getHelpUserFaceUrl());
			// A reply code marks the bean as a reply. The reply author becomes lastReplyUserName.
			// The shown text is the picture label when thumbnails exist, switched to the voice
			// label when voiceLength is positive, and otherwise the reply text. Without a reply
			// code, the help's own text is used if it is non-empty.
			if (!TextUtils.isEmpty(bean.getReplyCode())) {
				map.put("lastReplyUserName", bean.getFromName());
				if (!TextUtils.isEmpty(bean.getThumbnails())) {
					map.put("lastReplyMessage", "[图片]");
					if (bean.getVoiceLength() > 0) {
						map.put("lastReplyMessage", "[语音]");
					}
				} else {
					map.put("lastReplyMessage", bean.getText());
				}
			} else if (!TextUtils.isEmpty(bean.getText())) {
				map.put("lastReplyMessage", bean.getText());
			}
			map.put("direction", bean.getDirection());
			map.put("dateTime", bean.getTime());
			detailList.add(0, map);
		} else if (type == MessageCenterEnum.ADDFRIEND.getValue()) {
			AddFriendBean bean = (AddFriendBean) obj;
			// Friend notices are replaced by message code and carry no text; getView builds their
			// message from the sender name.
			String messageCode = bean.getMessageCode();
			// 查看并移除
			removeIfExist(messageCode, type, "messageCode");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("messageCode", messageCode);
			map.put("type", type);
			map.put("isRead", "0");
			map.put("fromUserId", bean.getFrom());
			map.put("fromUserName", bean.getFromName());
			map.put("fromFaceUrl", bean.getFromFaceUrl());
			map.put("dateTime", bean.getTime());

			detailList.add(0, map);
		}
		notifyDataSetChanged();
	}

	/**
	 * Linear scan that removes the first row whose value under key equals the given id and whose
	 * "type" parses to the given type, then returns. At most one row is removed. Rows lacking the
	 * key are skipped, but every row that has it must also carry a numeric "type", or parseInt
	 * throws. Example: with key "groupId" and id "g7", a GROUP row holding groupId "g7" is
	 * removed, while a row of another type holding the same value is kept.
	 */
	private void removeIfExist(String groupId, int type, String key) {
		for (int i = 0; i < detailList.size(); i++) {

			if (detailList.get(i).get(key) != null) {
				String temp = detailList.get(i).get(key).toString();
				int temptype = Integer.parseInt(detailList.get(i).get("type")
						.toString());
				if (temp.equals(groupId) && type == temptype) {
					detailList.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Holds views found once per inflated row; the badge is created only at inflation, so recycled
	 * rows reuse it.
	 */
	static class ViewHolder {
		RoundImageView image;
		BadgeView badge;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemLayout;
		ViewHolder holder;
		if (convertView == null) { // 如果convertView为空的话,说明此视图是第一次加载
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_notice, null);
			itemLayout = convertView.findViewById(R.id.itemLayout);
			holder = new ViewHolder();
			holder.image = (RoundImageView) convertView
					.findViewById(R.id.headImg);
			// The badge is attached to the item layout rather than to the avatar image.
			holder.badge = CommonUtils
					.getBadgeViewWithoutNum(mContext, itemLayout);
			holder.badge.setBadgePosition(1);
			// 完成第一次加载后,将组件全部存放起来
			convertView.setTag(holder);

		} else { // 如果非第一次加载
			holder = (ViewHolder) convertView.getTag();

			itemLayout = convertView.findViewById(R.id.itemLayout);
		}
		// Only the string "0" counts as unread; a row without "isRead" throws here.
		if (detailList.get(position).get("isRead").toString().equals("0")) {
			holder.badge.show();
		} else {
			holder.badge.hide();
		}

		// Rows without messageCode still count in getCount but are hidden with GONE.
		if (detailList.get(position).get("messageCode") == null) {
			convertView.setVisibility(View.GONE);
		} else {
			convertView.setVisibility(View.VISIBLE);
			// Reads the current user id from the "userInfo" preferences on every bind. It decides
			// which side of a join-group notice this user is on.
			SharedPreferences settings = mContext.getSharedPreferences(
					"userInfo", 0);
			UserModel user = new UserModel(settings);
			final String curUserId = user.getUserId();

			final LinearLayout noticeLayout = (LinearLayout) convertView
					.findViewById(R.id.noticeLayout);

			final Button noticeBtn1 = (Button) convertView
					.findViewById(R.id.noticeBtn1);
			// Position tags let the click listeners find the row that was clicked.
			noticeBtn1.setTag(position);
			final Button noticeBtn2 = (Button) convertView
					.findViewById(R.id.noticeBtn2);
			noticeBtn2.setTag(position);
			final TextView resultTxt = (TextView) convertView
					.findViewById(R.id.resultTxt);
			// The result label is hidden by default and shown again only for handled join
			// requests, status 1 or 2.
			resultTxt.setVisibility(View.GONE);

			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView message = (TextView) convertView
					.findViewById(R.id.message);

			ImageView headImage = holder.image;

			CheckBox deleteTag = (CheckBox) convertView
					.findViewById(R.id.delete_tag);
			if (showDeleteTag) {
				deleteTag.setVisibility(View.VISIBLE);
			} else {
				deleteTag.setVisibility(View.GONE);
			}

			final Map<String, Object> detail = detailList.get(position);
			// Parsed through string concatenation, so a missing type becomes "null" and parseInt
			// throws.
			int type = Integer.parseInt("" + detail.get("type"));
			// When the row has no messageId, the concatenation yields the text "null".
			final String messageId = "" + detail.get("messageId");
			// Clears any click listener left from a recycled row, since only image-comment rows
			// set a new one below.
			itemLayout.setOnClickListener(null);
			itemLayout.setClickable(false);

			if (type == MessageCenterEnum.DIALOG.getValue()) {
				// Creates a new ImageLoader on each bind, which loads the avatar URL into the
				// holder's image.
				ImageLoader imageLoader = new ImageLoader(mContext);
				String userFace = "" + detail.get("fromFaceUrl");
				imageLoader.DisplayImage(userFace, headImage);
				name.setText("" + detail.get("fromUserName"));
				message.setText("" + detail.get("message"));
				noticeLayout.setVisibility(View.GONE);
			} else if (type == MessageCenterEnum.GROUP.getValue()) {
				ImageLoader imageLoader = new ImageLoader(mContext);
				String userFace = "" + detail.get("groupFaceUrl");
				imageLoader.DisplayImage(userFace, headImage);
				name.setText("" + detail.get("groupName"));
				message.setText("" + detail.get("message"));
				noticeLayout.setVisibility(View.GONE);
			} else if (type == MessageCenterEnum.HELP.getValue()) {
				headImage.setImageResource(R.drawable.icon_help);

				name.setText(detail.get("fromUserName") + "的求助");
				// Prefers the reply text, prefixed by the reply author when that name is
				// non-empty. Otherwise it shows the help title. When neither is present, the
				// message view is not set on this bind.
				Object message2 = detail.get("lastReplyMessage");
				// 消息默认为本人的帮助信息 如果有回复信息则显示回复信息
				if (detail.get("lastReplyMessage") != null
						&& !TextUtils.isEmpty(message2 + "")) {
					if (detail.get("lastReplyUserName") != null
							&& !"".equals(detail.get("lastReplyUserName"))) {
						String name2 = "" + detail.get("lastReplyUserName");
						message.setText(name2 + " : " + message2);
					} else {
						message.setText(message2.toString());
					}
				} else {
					String helptitle = detail.get("helptitle") == null ? ""
							: "" + detail.get("helptitle");
					if (!helptitle.equals("")) {
						message.setText(helptitle);
					} else {
						if (message2 != null && !message2.equals("")) {
							message.setText(message2.toString());
						}
					}

				}

				noticeLayout.setVisibility(View.GONE);

			} else if (type == MessageCenterEnum.ADDFRIEND.getValue()) {
				ImageLoader imageLoader = new ImageLoader(mContext);
				String userFace = "" + detail.get("fromFaceUrl");
				imageLoader.DisplayImage(userFace, headImage);
				name.setText(detail.get("fromUserName") + " 关注了你");
				message.setText("点击查看他的主页");
				noticeLayout.setVisibility(View.GONE);
			} else {
				// 系统的通知消息
				Log.i("NoticeList", "系统消息？");
				// Any other type is a system notice. A "fomatter" value of 0 marks a join-group
				// notice, and any other value marks a comment on the user's content.
				int fomatter = Integer.parseInt("" + detail.get("fomatter"));

				headImage.setImageResource(R.drawable.system_radio);
				if (fomatter == 0) {
					// If the current user is the joiner, the notice reports approval. Otherwise
					// this user decides on the request, and the row reflects the request's
					// "status".
					if (curUserId.equals(detail.get("joinUserId"))) {
						name.setText("" + detail.get("approveUserName"));
						message.setText("已批准你加入群【" + detail.get("groupName")
								+ "】");
						noticeLayout.setVisibility(View.GONE);
					} else {
						name.setText("" + detail.get("joinUserName"));

						// Status 0 is pending and shows the approve and ignore buttons; 1 and 2
						// show the approved or ignored label with the buttons hidden.
						switch (Integer.parseInt(detail.get("status")
								.toString())) {
						case 0:
							noticeLayout.setVisibility(View.VISIBLE);
							// Parsed into finals here so the listeners capture this row's values.
							// "groupId" and "joinUserId" must be numeric strings.
							final long groupId = Long.parseLong(detail.get(
									"groupId").toString());
							final long joinUserId = Long.parseLong(detail.get(
									"joinUserId").toString());
							final String messageCode = detail
									.get("messageCode").toString();

							// Approve sends agree=true and separately marks the notice read. The
							// two tasks run independently, and the row state changes only from the
							// join response.
							noticeBtn1
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											int tag = Integer.parseInt(v
													.getTag().toString());

											MyAsyncTaskHandleMessage ma = new MyAsyncTaskHandleMessage(
													"true", groupId,
													joinUserId, messageCode,
													tag, noticeLayout,
													resultTxt);
											ma.execute();

											MyAsyncMarkMessage mms = new MyAsyncMarkMessage(
													messageId);
											mms.execute();
										}
									});

							// Ignore runs the same pair of tasks with agree=false.
							noticeBtn2
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											int tag = Integer.parseInt(v
													.getTag().toString());
											MyAsyncTaskHandleMessage ma = new MyAsyncTaskHandleMessage(
													"false", groupId,
													joinUserId, messageCode,
													tag, noticeLayout,
													resultTxt);
											ma.execute();

											MyAsyncMarkMessage mms = new MyAsyncMarkMessage(
													messageId);
											mms.execute();
										}
									});
							break;
						case 1:

							resultTxt.setText("已批准");
							resultTxt.setVisibility(View.VISIBLE);
							noticeLayout.setVisibility(View.GONE);
							break;

						case 2:
							resultTxt.setText("已忽略");
							resultTxt.setVisibility(View.VISIBLE);
							noticeLayout.setVisibility(View.GONE);
							break;
						}

						message.setText("申请加入群【" + detail.get("groupName") + "】");
					}

				} else {// 评论我的消息
					noticeLayout.setVisibility(View.GONE);

					// refType picks the commented content kind; only image comments make the row
					// clickable.
					int refType = Integer.parseInt("" + detail.get("refType"));
					if (refType == TagRefTypeEnum.IMAGE.getValue()) {
						name.setText(detail.get("fromUserName") + "   评论了你的图片");
						message.setText((String) detail.get("message"));

						// A click fetches the picture detail by refId, opens the detail screen,
						// and marks the notice read.
						itemLayout.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								long id = Long.parseLong(""
										+ detail.get("refId"));

								MyAsyncPictureDetail task = new MyAsyncPictureDetail(
										id);
								task.execute();

								MyAsyncMarkMessage mms = new MyAsyncMarkMessage(
										messageId);
								mms.execute();

							}
						});

					}

					if (refType == TagRefTypeEnum.CIRCLE.getValue()) {

						name.setText(detail.get("fromUserName") + "   评论了你的朋友圈");
						message.setText((String) detail.get("message"));
					}

				}
			}

			TextView dateTime = (TextView) convertView
					.findViewById(R.id.dateTime);

			// "dateTime" must be stored as a String or be absent, because of the cast.
			dateTime.setText((String) detailList.get(position).get("dateTime"));

			View deleteBtn = convertView.findViewById(R.id.delete_btn);
			deleteBtn.setTag(position);
			// Reads the row when clicked, using the button's tag. It asks the server to delete the
			// row, then closes swiped items and removes the row locally without waiting for the
			// reply. Group rows delete the group visit record by messageCode, which holds the
			// group id. Other rows delete by numeric messageId when that key exists, and otherwise
			// by messageCode.
			deleteBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (mListView != null) {

						int curPosition = Integer
								.parseInt(v.getTag().toString());

						Map<String, Object> detail = detailList
								.get(curPosition);

						int type = Integer.parseInt("" + detail.get("type"));
						String messageCode = "" + detail.get("messageCode");

						System.out.println("messageCode:" + messageCode);
						System.out.println("type:" + type);
						System.out.println("curPosition:" + curPosition);

						if (type == MessageCenterEnum.GROUP.getValue()) {
							MyAsyncTaskRemoveGroupVisitRecord task = new MyAsyncTaskRemoveGroupVisitRecord(
									messageCode);
							task.execute();
						} else if (detail.get("messageId") != null) {

							try {

								// A messageId that is not numeric is caught and printed, and the
								// local row is still removed below.
								long messageId = Long.valueOf(detail.get(
										"messageId").toString());

								System.out.println("messageId:"
										+ messageId);

								MyAsyncTaskRemoveMessage taskMessage = new MyAsyncTaskRemoveMessage(
										messageId);
								taskMessage.execute();

							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (!TextUtils.isEmpty(messageCode)) {

							MyAsyncTaskRemoveMessage taskMessage = new MyAsyncTaskRemoveMessage(
									messageCode);
							taskMessage.execute();

						}
						mListView.closeOpenedItems();
						// Removes by the position tagged at the last bind, then redraws.
						detailList.remove(curPosition);
						notifyDataSetChanged();
					}
				}
			});
		}
		return convertView;
	}

	// 加载图片详情并打开图片详情页
	protected class MyAsyncPictureDetail extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Id of the cloud file, taken from the notice's "refId".
		 */
		long cloudFileId;

		public MyAsyncPictureDetail(long cloudFileId) {
			this.cloudFileId = cloudFileId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				String url = "http://api.medcloud.example/rest/cloud/files/detail";
				String param = "id=" + cloudFileId;
				String resultData = HttpUtils.executeHttpGet(url, param);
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
			if (result) {
				JSONObject picture;

				try {
					String resultStr = jsonObject.getString("result");

					if (resultStr.equals("200")) {

						picture = jsonObject.getJSONObject("data");

						Map<String, Object> map = new HashMap<String, Object>();
						List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

						map.put("name", picture.get("fileName"));
						map.put("id", picture.get("id"));
						map.put("imgUrl", picture.get("thumbnailUrl"));
						map.put("description", picture.get("description"));
						dataList.add(map);

						Bundle bundle = new Bundle();

						bundle.putLong("id",
								Long.parseLong(picture.get("id").toString()));
						bundle.putString("userId", picture.get("userId")
								.toString());
						bundle.putString("imgUrl", (String) picture
								.get("thumbnailUrl"));
						bundle.putString("name", (String) picture
								.get("fileName"));
						bundle.putInt(
								"level",
								Integer.parseInt(picture.get("level")
										.toString()));
						bundle.putInt("curType", 0);
						bundle.putStringArray("imageIds",
								CommonUtils.getImageInfoList(dataList, "id"));
						bundle.putStringArray("imageUrls", CommonUtils
								.getImageInfoList(dataList, "imgUrl"));
						bundle.putStringArray("imageDescription", CommonUtils
								.getImageInfoList(dataList, "description"));
						bundle.putInt("imagePosition", 0);

						intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(mContext, PictureDetailActivity.class);
						mContext.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Posts the approve or ignore decision for one join request. "type" holds "true" or "false"
	 * and is sent as the agree value.
	 */
	protected class MyAsyncTaskHandleMessage extends
			AsyncTask<Void, Void, Boolean> {
		int position;
		String type;
		long groupId;
		long joinUserId;
		String messageCode;
		LinearLayout noticeLayout;
		TextView resultTxt;
		JSONObject response;

		public MyAsyncTaskHandleMessage(String type, long groupId,
				long joinUserId, String messageCode, int position,
				LinearLayout noticeLayout, TextView resultTxt) {
			this.type = type;
			this.groupId = groupId;
			this.joinUserId = joinUserId;
			this.messageCode = messageCode;
			this.position = position;
			this.noticeLayout = noticeLayout;
			this.resultTxt = resultTxt;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				String url = "http://api.medcloud.example/rest/group/dealJoinGroup";
				// Form-encoded body, for example joinUser=12&groupId=34&messageCode=m1&agree=true.
				String param =
						"joinUser="+joinUserId +"&"+"groupId="+groupId+"&"+"messageCode="+messageCode+"&"+"agree="+type;
						
				String resultData = HttpUtils.executeHttpPost(url, param);
				
				System.out.println("handleJoin++"+resultData);
				
				response = new JSONObject(resultData);

			} catch (Exception e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					String resultStr = response.getString("result");

					if (resultStr.equals("200")) {

						if ("true".equals(type)) {
							resultTxt.setText("已批准");
							detailList.get(position).put("status", "1");
						} else {
							resultTxt.setText("已忽略");
							detailList.get(position).put("status", "2");
						}
						detailList.get(position).put("isRead", "1");
						notifyDataSetChanged();

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks notices read on the server by their id list.
	 */
	protected class MyAsyncMarkMessage extends AsyncTask<Void, Void, Boolean> {

		private String messageIds;

		public MyAsyncMarkMessage(String messageIds) {
			this.messageIds = messageIds;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				String url = "http://api.medcloud.example/rest/message/markMessages";
				String param = "ids=" + messageIds;
				String resultData = HttpUtils.executeHttpPost(url, param);
				// The broadcast below is sent only when the post returns and its reply parses as
				// JSON.
				jsonObject = new JSONObject(resultData);

				// 提示界面刷新已读
				System.out.println("发送重新刷新消息的通知");
				Intent intent = new Intent();
				intent.setAction("net.fenlalor.alert");
				mContext.sendBroadcast(intent);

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

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Deletes the group visit record on the server; the response is ignored and the task always
	 * reports true.
	 */
	protected class MyAsyncTaskRemoveGroupVisitRecord extends
			AsyncTask<Void, Void, Boolean> {
		private String groupId = null;

		public MyAsyncTaskRemoveGroupVisitRecord(String groupId) {
			this.groupId = groupId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String url = "http://api.medcloud.example/rest/group/deletevisit";
			String param = "groupId=" + groupId;
			HttpUtils.executeHttpPost(url, param);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}

	}

	/**
	 * Static, so it holds no adapter reference and can be started from elsewhere.
	 */
	public static class MyAsyncTaskRemoveMessage extends
			AsyncTask<Void, Void, Boolean> {
		private String messageCode = null;
		/**
		 * -1 means no id is set; only ids above zero are ever sent.
		 */
		private long messageId = -1;

		public MyAsyncTaskRemoveMessage(long messageId) {
			this.messageId = messageId;
		}

		public MyAsyncTaskRemoveMessage(String messageCode) {
			this.messageCode = messageCode;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (!TextUtils.isEmpty(messageCode)) {
				String url = "http://api.medcloud.example/rest/message/deletebycode";
				String param = "messageCode=" + messageCode;
				HttpUtils.executeHttpPost(url, param);
			} else if (messageId > 0) {
				String url = "http://api.medcloud.example/rest/message/deletebyid";
				String param = "id=" + messageId;
				HttpUtils.executeHttpPost(url, param);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}
	}
}
