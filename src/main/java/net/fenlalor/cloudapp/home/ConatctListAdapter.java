/*
 * Binds a list of contact rows, each a map holding name, hospital, department, avatar URL and id,
 * into a layout with a follow toggle button, and runs background HTTP requests when that button is
 * clicked. getView fills the row and puts two tags on the button: a Boolean toggle state and the
 * row's own map. A click picks a follow or unfollow task from that Boolean and the adapter's mode.
 * A successful task writes the new state back through both tags, so later clicks and re-bound rows
 * agree. A successful follow also pushes an XML friend notice over an XMPP chat when a connection
 * is up.
 */
package net.fenlalor.cloudapp.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.tool.MD5Util;
import net.fenlalor.cloudapp.tool.XmppTool;
import net.fenlalor.cloudapp.view.RoundImageView;
import net.fenlalor.xml.bean.AddFriendBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows come from the caller's list, which the adapter both reads and changes: the tasks put a
 * "focusState" entry into row maps, and the add-friend task removes rows.
 */
public class ConatctListAdapter extends BaseAdapter {
	private static final String TAG = "LoaderAdapter";
	private static Toast mToast1 = null;
	private static Toast mToast2 = null;
	private Context mContext;
	private TextView addFriendName = null;
	private String name;

	private TextView hospitalName;
	private TextView departmentName;
	private String id;

	private String headImg;
	private RoundImageView addFriendHeadimg = null;
	private Button addFriendBtn;
	private RelativeLayout friendLayout = null;
	private Bitmap mBitmap;
	private Boolean needAdd;
	private JSONObject jsonObject;
	private View mConvertView;
	/**
	 * The follow and unfollow tasks set this on success just before copying it into the button tag
	 * and the row map; it starts false.
	 */
	private Boolean focusState = false;
	private List<Map<String, Object>> detailList;
	private String isFocus = "";
	private String focus_userId;

	/**
	 * mode fixes what a false tag means: in MODE_FOCUS a click on it unfollows, and in
	 * MODE_NOFOCUS it follows. Any other value, such as MODE_UNKNOWN, leaves the inflated
	 * background in place and makes clicks do nothing.
	 */
	private static final int MODE_UNKNOWN = -1;
	private static final int MODE_FOCUS = 0;
	private static final int MODE_NOFOCUS = 1;
	private int mode;

	public ConatctListAdapter(Context context,
			List<Map<String, Object>> detailList, Boolean needAdd,
			int mode) {
		this.mContext = context;
		this.detailList = detailList;
		this.needAdd = needAdd;
		this.mode = mode;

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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row view when one is given; otherwise it inflates a new one with no
		// parent, so layout params from the ListView are not applied.
		View view = convertView;
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.listview_addfriend, null);
		}
		mConvertView = view;
		headImg = (String) detailList.get(position).get("headImg");

		addFriendName = (TextView) view.findViewById(R.id.addFriendName);
		addFriendName.setText((String) detailList.get(position).get("name"));

		hospitalName = (TextView) view.findViewById(R.id.hospitalName);
		hospitalName.setText((String) detailList.get(position).get(
				"hospitalName"));

		departmentName = (TextView) view.findViewById(R.id.departmentName);
		departmentName.setText((String) detailList.get(position).get(
				"departmentName"));

		id = (String) detailList.get(position).get("id");

		addFriendHeadimg = (RoundImageView) view
				.findViewById(R.id.addFriendHeadimg);
		// A new ImageLoader is built on every bind and is given the avatar URL read from the row's
		// "headImg" key.
		ImageLoader i = new ImageLoader(mContext);
		i.DisplayImage(headImg, addFriendHeadimg);

		addFriendBtn = (Button) view.findViewById(R.id.addFriendBtn);
		// This is the default icon for a row with no saved state: followed in MODE_FOCUS, not
		// followed in MODE_NOFOCUS.
		if (mode == MODE_FOCUS) {
			addFriendBtn.setBackgroundResource(R.drawable.icon_fav);
		} else if (mode == MODE_NOFOCUS) {
			addFriendBtn.setBackgroundResource(R.drawable.icon_nofav);
		}
		// The tag is the row's own state, kept in its map once a request for it succeeded. Clicks
		// read it back, and the tasks rewrite it only after a successful request.
		Object rowState = detailList.get(position).get("focusState");
		addFriendBtn.setTag(rowState != null ? rowState : false);
		addFriendBtn.setTag(R.id.addFriendBtn, detailList.get(position));
		// A saved state overrides that default. In MODE_NOFOCUS a successful follow stores true,
		// and true == (mode == MODE_NOFOCUS) picks icon_fav. In MODE_FOCUS a successful unfollow
		// stores true, and true == false picks icon_nofav.
		if (rowState != null) addFriendBtn.setBackgroundResource((Boolean) rowState == (mode == MODE_NOFOCUS) ? R.drawable.icon_fav : R.drawable.icon_nofav);
		addFriendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				focus_userId = String.valueOf((String) detailList.get(position).get(
						"id"));
				// the clicked row's own name and avatar, not the last bound row's
				String rowName = (String) detailList.get(position).get("name");
				String rowHeadImg = (String) detailList.get(position).get("headImg");
				// The unboxing cast relies on the tag being a Boolean, which getView and both
				// tasks ensure by writing only Booleans there.
				boolean modeFilterBool = (Boolean) v.getTag();// get the button
																// state to
																// distinguish
																// either focus
																// or unfocus

				if (mode == MODE_FOCUS) {
					// The icon changes at once, before the request finishes; only a failed follow
					// later resets it, to icon_nofav.
					if (modeFilterBool) {
						MyAsyncTaskFocus task = new MyAsyncTaskFocus(
								focus_userId, v, rowName, rowHeadImg);
						task.execute();
						v.setBackgroundResource(R.drawable.icon_fav);
					} else {
						MyAsyncTaskUnFocus task = new MyAsyncTaskUnFocus(
								focus_userId, v);
						task.execute();
						v.setBackgroundResource(R.drawable.icon_nofav);
					}
				} else if (mode == MODE_NOFOCUS) {
					// This mirrors the branch above: here a false tag means not yet followed, so
					// the click follows.
					if (!modeFilterBool) {
						MyAsyncTaskFocus task = new MyAsyncTaskFocus(
								focus_userId, v, rowName, rowHeadImg);
						task.execute();
						v.setBackgroundResource(R.drawable.icon_fav);
					} else {

						MyAsyncTaskUnFocus task = new MyAsyncTaskUnFocus(
								focus_userId, v);
						task.execute();
						v.setBackgroundResource(R.drawable.icon_nofav);
					}
				}
			}
		});
		return view;
	}

	/**
	 * Posts an add-friend request for a numeric id and, on a "200" result, removes the row at the
	 * stored position and refreshes the list. The position is fixed when the task is built, so the
	 * row removed is whichever one sits there when the response arrives.
	 */
	protected class MyAsyncTaskAddFriend extends AsyncTask<Void, Void, Boolean> {
		int id = 0;
		int position = 0;

		public MyAsyncTaskAddFriend(int id, int positon) {
			this.id = id;
			this.position = positon;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				// 访问ap,，没有网络则返回false
				String resultData = HttpUtils.executeHttpPost(
						"http://www.medcloud.example/rest/friend/add",
						"friendsId=" + id);
				// The parsed response goes into the adapter's jsonObject field, which
				// onPostExecute reads. A network error or a non-JSON body returns false, and then
				// the UI is left unchanged.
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
				try {
					// getString throws JSONException when "result" is absent; that is caught and
					// only printed, so no toast appears.
					if (jsonObject.getString("result").equals("200")) {
						detailList.remove(position);
						ConatctListAdapter.this.notifyDataSetChanged();
						Log.i("tiaoshi", id + "  " + position);
						Toast.makeText(mContext, "好友添加成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(mContext, "好友添加失败", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// focus
	private class MyAsyncTaskFocus extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The constructor sets these on the UI thread. The name and avatar URL are used only in
		 * the XMPP notice sent after a successful follow.
		 */
		String focus_userId = null;
		String userName = null;
		String userFaceUrl = null;
		View v;
		JSONObject jsonObject = null;

		/**
		 * v is the clicked button, whose two tags the task updates on success.
		 */
		public MyAsyncTaskFocus(String userId, View v, String name,
				String userFaceUrl) {
			this.focus_userId = userId;
			this.userName = name;
			this.userFaceUrl = userFaceUrl;
			this.v = v;
		}

		/**
		 * POSTs the friend id to the add endpoint; any exception, including a body that is not
		 * JSON, returns false.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			String result;

			try {
				result = HttpUtils.executeHttpPost(
						"http://www.medcloud.example/rest/friend/add",
						"friendsId=" + focus_userId);
				// jsonObject is this task's own field, written from its background
				// thread, so it holds this request's response.
				jsonObject = new JSONObject(result);

			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Success is a "200" result. focusState is set so the next click on this button
			// unfollows: true in MODE_NOFOCUS, false in MODE_FOCUS.
			if (result && "200".equals(jsonObject.optString("result"))) {
				if (mode == MODE_NOFOCUS) {
					focusState = true;
				} else if (mode == MODE_FOCUS) {
					focusState = false;
				}
				// Both writes matter. The button tag drives the next click on this view, and the
				// map entry outlives view recycling, so getView restores the state when the row is
				// bound again.
				v.setTag(focusState);
				((Map<String, Object>) v.getTag(R.id.addFriendBtn)).put("focusState", focusState);
				// The static toasts are built once with the application Context and are reused
				// by every adapter instance afterwards.
				if (mToast1 == null) {
					mToast1 = Toast.makeText(mContext.getApplicationContext(), "关注成功", Toast.LENGTH_SHORT);
				}
				mToast1.show();

				sendAddFriendMessage(mContext, focus_userId, userName,
						userFaceUrl);
			} else {
				// This branch covers both a thrown request and a result other than "200"; a
				// missing "result" key also fails the check.
				v.setBackgroundResource(R.drawable.icon_nofav);
				Toast.makeText(mContext, "关注失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Unfollow counterpart of MyAsyncTaskFocus. It sends the same request shape to the delete
	 * endpoint and stores the reversed states: false in MODE_NOFOCUS, true in MODE_FOCUS.
	 */
	private class MyAsyncTaskUnFocus extends AsyncTask<Void, Void, Boolean> {
		String focus_userId = null;
		View v;
		JSONObject jsonObject = null;

		public MyAsyncTaskUnFocus(String userId, View v) {
			this.focus_userId = userId;
			this.v = v;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String result;

			try {
				result = HttpUtils.executeHttpPost(
						"http://www.medcloud.example/rest/friend/delete",
						"friendsId=" + focus_userId);
				jsonObject = new JSONObject(result);

			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// When this check fails the task changes nothing, so the icon set at click time stays
			// and the tag keeps its old value.
			if (result && "200".equals(jsonObject.optString("result"))) {
				if (mode == MODE_NOFOCUS) {
					focusState = false;
				} else if (mode == MODE_FOCUS) {
					focusState = true;
				}
				v.setTag(focusState);
				((Map<String, Object>) v.getTag(R.id.addFriendBtn)).put("focusState", focusState);
				if (mToast2 == null) {
					mToast2 = Toast
							.makeText(mContext.getApplicationContext(), "取消关注成功", Toast.LENGTH_SHORT);
				}
				mToast2.show();

			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Sends only while XmppTool reports a connection and otherwise returns quietly. The sender's
	 * name and avatar come from the "userInfo" preferences, and the sender id comes from
	 * GlobalConst.userId.
	 */
	private void sendAddFriendMessage(Context context, String to, String toName,
			String toFaceUrl) {
		if (XmppTool.isConnected()) {
			try {
				AddFriendBean friend = new AddFriendBean();
				SharedPreferences sharedPreferences = context
						.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				UserModel userModel = new UserModel(sharedPreferences);
				friend.setTo(to);
				friend.setToName(toName);
				friend.setToFaceUrl(toFaceUrl);
				friend.setFrom(GlobalConst.userId);
				friend.setFromName(userModel.getName());
				friend.setFromFaceUrl(userModel.getHeadImageUrl());
				friend.setTime(DateUtil.getCurrentTime());
				// The message code is the MD5 of the sender id, receiver id and add-friend enum
				// value joined together, so the same pair of users always yields the same code.
				friend.setMessageCode(MD5Util.string2MD5(GlobalConst.userId
						+ to + GlobalConst.MessageCenterEnum.ADDFRIEND.getValue()));
				StreamXMLBean xml = new StreamXMLBean();
				xml.setFriend(friend);
				ChatManager chatManager = XmppTool.getChatManager();
				// The receiver's id becomes the local part of the chat address, followed by a
				// fixed server and the "Smack" resource; no message listener is attached.
				Chat newchat = chatManager.createChat(to + "@"
						+ "openfire.medcloud.example" + "/Smack", null);

				// The bean is serialised to XML and sent as the chat message body; any failure
				// along the way is printed and shown as a toast.
				String content = XStreamUtil.convertBeanToXML(xml);
				newchat.sendMessage(content);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, "发送消息通知失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
