/*
 * Renders each post of a feed from a list of string maps: the author or an anonymous label, time,
 * text, image grid, like summary, a comment list and a collapsible reply list. It also wires
 * handlers that open a detail web page, the author's page, or a popup for liking and commenting.
 * Likes and comments go to the server through inner AsyncTask classes. Each task's doInBackground
 * parses the reply into the shared jsonObject field, and its onPostExecute reads that field and
 * then updates both the row's map in detailList and the on-screen lists. Comment input uses one
 * shared InputTextBox, whose send button is rebound each time a comment or reply action is chosen.
 * View fields such as userName are reassigned on every getView call, so they point at whichever
 * row was built last.
 */
package net.fenlalor.cloudapp.square;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.CommentListAdapter;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.tool.ResolutionUtils;
import net.fenlalor.cloudapp.view.ActionItem;
import net.fenlalor.cloudapp.view.InputTextBox;
import net.fenlalor.cloudapp.view.MyCommentListView;
import net.fenlalor.cloudapp.view.MyGridView;
import net.fenlalor.cloudapp.view.RoundImageView;
import net.fenlalor.cloudapp.view.TitlePopup;
import net.fenlalor.cloudapp.view.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentListAdapter extends BaseAdapter {
	private static final String TAG = "LoaderAdapter";
	/**
	 * Number of replies shown while a row's reply list is collapsed; a row with at most this many
	 * replies hides the expand toggle.
	 */
	public static final int DEFAULT_SHOW_COUNT = 2;
	private TextView userName = null;
	private RoundImageView headImg = null;
	/**
	 * Raw "anonymous" value of the row being built in getView; "1" marks the post as anonymous.
	 */
	private String anonymous = "0";
	private boolean isAnonymous = false;
	private TextView dataTime = null;
	private TextView notesWord = null;
	private TextView delHtmlTagContentTxt = null;
	private TextView choiceGoodName = null;
	private TextView choiceGoodNum = null;
	private TextView shareTypeName = null;
	private View circleContent = null;
	/**
	 * Parsed server reply, written by each task's doInBackground and read by its onPostExecute;
	 * every task of this adapter uses this one field.
	 */
	private JSONObject jsonObject = null;
	private ImageView more_action = null;
	private LinearLayout newCommentLayout = null;
	private EditText newCommentText = null;
	private InputTextBox inputTextBox = null;
	private String[] circleIdAndCommentId = null;
	private String curArticle = null;
	private String picAddress = null;
	private String imageUrls = null;
	private TextView delHtmlTagContent = null;
	private MyGridView detailPic = null;
	private DetailPicAdapter detaiPicAdapter = null;
	private Bitmap mBitmap;

	private Context mContext;

	private UserModel currentUser;

	/**
	 * One map per post, keyed by server field names such as circleId, isZan, zanCount, comments
	 * and reply (the last two hold JSON array strings). Handlers and tasks write new state back
	 * into these maps so the next getView shows it.
	 */
	private List<Map<String, String>> detailList;
	/**
	 * Set by the like/favorite task on its background thread just before it builds the request
	 * body.
	 */
	private String circleId;

	/**
	 * Stored as the convertView tag; it keeps only whether the row now drawn in that view shows as
	 * anonymous.
	 */
	private static class DataHolder {
		boolean isAnonymous;
	}

	/**
	 * Pulls the comment layout and edit text out of inputTextBox once, so all rows share the same
	 * input widgets. It builds currentUser once from the "userInfo" preferences, and getView's
	 * anonymity check uses that object.
	 */
	public MomentListAdapter(Context context,
			List<Map<String, String>> detailList, InputTextBox inputTextBox,
			String[] helpIdAndReplyId) {
		mContext = context;
		this.detailList = detailList;

		this.newCommentLayout = inputTextBox.getNewCommentLayout();
		this.newCommentText = inputTextBox.getNewCommentText();
		this.circleIdAndCommentId = helpIdAndReplyId;
		this.inputTextBox = inputTextBox;

		SharedPreferences sp = context.getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);
		currentUser = new UserModel(sp);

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
		// The position doubles as the id, so ids follow list order rather than the post.
		return position;
	}

	/**
	 * Set true when a reply list collapses and false when one expands; it is a single flag for the
	 * whole adapter, not one per row.
	 */
	private boolean shrink = true;
	private String selfPraize = null;

	/**
	 * Rebuilds everything on each call: a new popup, new comment and reply adapters filled by
	 * parsing the row's JSON strings, and new listeners. Only the anonymity flag is kept in the
	 * view tag.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int curPosition = position;
		DataHolder dataHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_square, null);
			dataHolder = new DataHolder();

			convertView.setTag(dataHolder);
		} else {
			dataHolder = (DataHolder) convertView.getTag();
		}

		// recycled views must take the anonymity of the current row
		anonymous = detailList.get(position).get("anonymous");
		// Shows as anonymous only when the flag is "1", the viewer's role is not CALLCENTER and
		// the viewer is not the author. For example, a post with anonymous "1" viewed by its own
		// author still shows the real name. Ids and roles are compared as strings.
		if (anonymous != null && anonymous.equals("1")
				&& !currentUser.getRoleId().equals(GlobalConst.UserRole.CALLCENTER.getValue()+"")
				&& !currentUser.getUserId().equals(
						detailList.get(position).get("userId"))) {
			dataHolder.isAnonymous = true;
		} else {
			dataHolder.isAnonymous = false;
		}

		// A separate holder is captured by the reply adapter and the head-image listener, so
		// reusing dataHolder for another row later does not change what this row's listeners see.
		final DataHolder temDataHolder = new DataHolder();
		temDataHolder.isAnonymous = dataHolder.isAnonymous;

		// Popup size is given in dp and converted to pixels: 188 wide by 40 high.
		final TitlePopup titlePopup = new TitlePopup(mContext,
				ResolutionUtils.dip2px(mContext, 188),
				ResolutionUtils.dip2px(mContext, 40));

		final MyCommentListView commentListView = (MyCommentListView) convertView
				.findViewById(R.id.comment_list);
		final MyCommentListView replyListView = (MyCommentListView) convertView
				.findViewById(R.id.reply_list);
		final List<Map<String, String>> commentDataList = new ArrayList<Map<String, String>>();
		final List<Map<String, String>> replyDataList = new ArrayList<Map<String, String>>();

		final int tempPosition = position;
		// The comment adapter always gets false for anonymity, while the reply adapter below gets
		// this row's flag.
		final CommentListAdapter commentListAdapter = new CommentListAdapter(
				mContext, commentDataList, false);

		final CommentListAdapter replyListAdapter = new CommentListAdapter(
				mContext, replyDataList, temDataHolder.isAnonymous);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputTextBox.hideInputTextBox();
				startWebViewActivity(curPosition);
			}
		});

		// Returning false lets the touch go on to the click listener after the input box is
		// hidden.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent mvent) {
				inputTextBox.hideInputTextBox();
				return false;
			}
		});

		String name = "";
		String headImgSrc = "";
		Log.i("cjl", "MomentListAdapter---" + detailList.get(position));
		if (dataHolder.isAnonymous)
			name = "匿名";
		else {
			name = detailList.get(position).get("name");
			headImgSrc = detailList.get(position).get("headImgSrc");
		}

		final String delHtmlTagContent = detailList.get(position).get(
				"delHtmlTagContent");
		final String convertTime = detailList.get(position).get("convertTime");
		final String convertContent = detailList.get(position).get(
				"convertContent");
		// isZan must be non-null and zanCount must be a decimal integer string; otherwise the
		// equals call and Integer.valueOf below throw.
		final String isZan = detailList.get(position).get("isZan");
		final String zanCount = detailList.get(position).get("zanCount");
		final String zanUsername = detailList.get(position).get("zanUsername");
		final String typeName = detailList.get(position).get("typeName");
		final String words = detailList.get(position).get("words");
		final LinearLayout isPart = (LinearLayout) convertView
				.findViewById(R.id.ispart);
		final TextView isPartTV = (TextView) convertView
				.findViewById(R.id.ispartTV);
		final ImageView isPartIV = (ImageView) convertView
				.findViewById(R.id.ispartIV);

		// The label text holds the state: "全文" means collapsed. Pressing it then shows every
		// reply, switches the label to "收起" and shows the up arrow; pressing again limits the list
		// to DEFAULT_SHOW_COUNT with the down arrow. With 5 replies, collapsed shows 2 and
		// expanded shows 5.
		isPart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("全文".equals(isPartTV.getText().toString())) {
					replyListAdapter.setCount(replyDataList.size());
					replyListAdapter.notifyDataSetChanged();
					shrink = false;
					isPartTV.setText("收起");
					isPartIV.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.arr_u));
				} else {
					replyListAdapter.setCount(DEFAULT_SHOW_COUNT);
					replyListAdapter.notifyDataSetChanged();
					shrink = true;
					isPartTV.setText("全文");
					isPartIV.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.arr_d));
				}
			}
		});

		circleContent = convertView.findViewById(R.id.circleContent);
		circleContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startWebViewActivity(curPosition);
			}
		});

		delHtmlTagContentTxt = (TextView) convertView
				.findViewById(R.id.delHtmlTagContent);

		delHtmlTagContentTxt.setText(words);

		picAddress = detailList.get(position).get("imgSrc");
		imageUrls = detailList.get(position).get("imageUrls");

		// Both image strings are passed as they are; DetailPicAdapter handles them.
		detaiPicAdapter = new DetailPicAdapter(mContext, picAddress, imageUrls);

		detailPic = (MyGridView) convertView.findViewById(R.id.detailPic);
		// Grid width is three quarters of the display width plus 30 px, with integer division done
		// first. On a 1080 px screen that is 1080/4 = 270, then 270*3 = 810, then 810+30 = 840.
		detailPic.getLayoutParams().width = ((Activity) mContext)
				.getWindowManager().getDefaultDisplay().getWidth() / 4 * 3 + 30;
		detailPic.setAdapter(detaiPicAdapter);
		detailPic
				.setOnTouchInvalidPositionListener(new MyGridView.OnTouchInvalidPositionListener() {

					@Override
					public boolean onTouchInvalidPosition(int motionEvent) {

						return false;
					}
				});
		// Returning false leaves grid touches unconsumed, so the grid still handles them normally.
		detailPic.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		shareTypeName = (TextView) convertView.findViewById(R.id.shareTypeName);
		shareTypeName.setText("发起了一个" + typeName);

		userName = (TextView) convertView.findViewById(R.id.name);
		userName.setText(name);

		dataTime = (TextView) convertView.findViewById(R.id.dataTime);
		dataTime.setText(DateUtil.format(DateUtil.convertDateFrm(convertTime)));

		notesWord = (TextView) convertView.findViewById(R.id.appoint);
		// "".equalsIgnoreCase(null) is false, so a missing value takes the else branch and is
		// shown as text rather than hidden.
		if ("".equalsIgnoreCase(convertContent)) {
			notesWord.setVisibility(View.GONE);
		} else {
			notesWord.setVisibility(View.VISIBLE);
			notesWord.setText(convertContent);
		}

		// Sets the same view again; this value replaces the words set earlier.
		delHtmlTagContentTxt = (TextView) convertView
				.findViewById(R.id.delHtmlTagContent);
		delHtmlTagContentTxt.setText(delHtmlTagContent);

		choiceGoodName = (TextView) convertView
				.findViewById(R.id.choiceGoodName);
		choiceGoodNum = (TextView) convertView.findViewById(R.id.choiceGoodNum);
		final View viewZanLayout = convertView
				.findViewById(R.id.view_zan);

		// 显示服务器返回的点赞状态
		showPraiseInfo(viewZanLayout, zanUsername,
				Integer.valueOf(zanCount), position);

		titlePopup.setAnimationStyle(R.style.AnimationFade);
		// Item 0 is always the like toggle, labelled cancel when isZan is "1" and like otherwise;
		// item 1 is always comment. This order must match the switch in the click listener.
		if (isZan.equals("1")) {
			titlePopup
					.addAction(new ActionItem(mContext, "取消", R.drawable.pop_zan));
		} else {
			titlePopup
					.addAction(new ActionItem(mContext, "赞", R.drawable.pop_zan));
		}
		titlePopup.addAction(new ActionItem(mContext, "评论",
				R.drawable.pop_comment));

		// 添加事件
		titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {

			@Override
			public void onItemClick(ActionItem item, int position) {
				// Here position is the popup item index and shadows the row position; the row is
				// tempPosition.
				switch (position) {
				case 0: {
					inputTextBox.hideInputTextBox();
					// Flips isZan in the map before the server answers, and notifyDataSetChanged
					// rebuilds the rows so the popup label follows. The server's count and names
					// arrive later through showPraiseInfo.
					String isZan = detailList.get(tempPosition).get(
							"isZan").toString();
					if (isZan.equals("1")) {
						detailList.get(tempPosition).put("isZan", "0");
						new MyAsyncTaskSendZanOrFavorite(viewZanLayout,
								tempPosition, "zan", "false").execute();
					} else {
						detailList.get(tempPosition).put("isZan", "1");
						new MyAsyncTaskSendZanOrFavorite(viewZanLayout,
								tempPosition, "zan", "true").execute();
					}
					MomentListAdapter.this.notifyDataSetChanged();
					break;
				}
				case 1: {
					// Rebinds the shared send button to post a top-level comment (type "0") on
					// this row's circleId. Index 0 is passed but only read for type "1".
					inputTextBox.showInputTextBox();
					newCommentText.setHint("");

					inputTextBox.getNewCommentBtn().setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									inputTextBox.hideInputTextBox();
									String circleId = detailList.get(
											tempPosition).get("circleId")
											.toString();
									new MyAsyncTaskComment(newCommentText
											.getText().toString(),
											commentListView, commentDataList, 0,
											commentListAdapter, circleId,
											tempPosition, "0").execute();
								}
							});
					break;
				}
				default:
					break;
				}
			}
		});

		more_action = (ImageView) convertView.findViewById(R.id.more_action);
		more_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titlePopup.show(v);
			}
		});

		// Each comment becomes a map for CommentListAdapter. It is type "1" with replyName and
		// replyUserId when toUser is present, non-empty and numerically above 0; otherwise it is
		// type "0". For example, toUser "0" gives type "0". A JSONException stops the loop and
		// keeps the entries already added.
		String comments = detailList.get(position).get("comments");
		try {
			JSONArray commentsArray = new JSONArray(comments);
			for (int i = 0; i < commentsArray.length(); i++) {
				JSONObject comment = commentsArray.getJSONObject(i);
				Map<String, String> commentDetail = new HashMap<String, String>();
				commentDetail.put("circleId",
						detailList.get(position).get("circleId"));
				commentDetail.put("commentId", comment.getString("id"));
				commentDetail.put("commentName", comment.getString("name"));
				commentDetail.put("commentContent",
						comment.getString("content"));
				commentDetail.put("commentDatetime",
						comment.getString("replyTime"));
				commentDetail.put("commentUserId", comment.getString("userId"));

				if (comment.has("toUser")
						&& !"".equals(comment.getString("toUser"))
						&& Long.valueOf(comment.getString("toUser")) > 0) {
					commentDetail.put("type", "1");
					commentDetail.put("replyName",
							comment.getString("toUserName"));
					commentDetail
							.put("replyUserId", comment.getString("toUser"));
				} else {
					commentDetail.put("type", "0");
				}
				commentDataList.add(commentDetail);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Replies read userName and userRoleId instead of name, and are always type "0".
		String replys = detailList.get(position).get("reply");
		try {
			JSONArray commentsArray = new JSONArray(replys);
			for (int i = 0; i < commentsArray.length(); i++) {
				JSONObject reply = commentsArray.getJSONObject(i);
				Log.i("cjl", "reply---" + reply);
				Map<String, String> replytDetail = new HashMap<String, String>();
				replytDetail.put("circleId",
						detailList.get(position).get("circleId"));
				replytDetail.put("commentId", reply.getString("id"));
				replytDetail.put("commentName", reply.getString("userName"));
				replytDetail.put("commentContent", reply.getString("content"));
				replytDetail
						.put("commentDatetime", reply.getString("replyTime"));
				replytDetail.put("commentUserId", reply.getString("userId"));
				replytDetail.put("userRoleId", reply.getString("userRoleId"));
				replytDetail.put("type", "0");
				replyDataList.add(replytDetail);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		commentListView.setAdapter(commentListAdapter);
		replyListView.setAdapter(replyListAdapter);
		commentListView.setDividerHeight(0);
		commentListView.setDivider(null);

		replyListView.setDividerHeight(0);
		replyListView.setDivider(null);

		// When the toggle is shown it is reset to the collapsed state, because a recycled
		// convertView may still carry another row's expanded label and arrow.
		if (replyDataList.size() <= DEFAULT_SHOW_COUNT) {
			isPart.setVisibility(View.GONE);
		} else {
			isPart.setVisibility(View.VISIBLE);
			isPartTV.setText("全文");
			shrink = true;
			isPartIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.arr_d));
			replyListAdapter.setCount(DEFAULT_SHOW_COUNT);
			replyListAdapter.notifyDataSetChanged();
		}
		// Resizes commentListView after its data is set; the same call follows when a new comment
		// is added.
		CommonUtils.setListViewHeightBasedOnChildren(commentListView);
		// Clicking someone else's comment opens the reply box for that comment; clicking your own
		// does nothing. The user is read from preferences again here rather than from currentUser.
		commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				inputTextBox.hideInputTextBox();

				SharedPreferences settings = mContext.getSharedPreferences(
						"userInfo", Activity.MODE_PRIVATE);
				UserModel mUserModel = new UserModel(settings);

				Boolean isMe = false;
				if (mUserModel.getUserId()
						.equals(commentDataList.get(position).get(
								"commentUserId").toString())) {
					isMe = true;
				}

				final int curCommentPosition = position;
				if (!isMe) {
					System.out.println("position:" + position);
					newCommentLayout.setVisibility(View.VISIBLE);

					Button newCommentBtn = (Button) newCommentLayout
							.findViewById(R.id.newCommentBtn);
					// Because the button is shared, the last comment or popup chosen wins; a send
					// always goes to the most recently bound target.
					newCommentBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							inputTextBox.hideInputTextBox();
							String circleId = commentDataList.get(
									curCommentPosition).get("circleId")
									.toString();
							new MyAsyncTaskComment(newCommentText.getText()
									.toString(), commentListView,
									commentDataList, curCommentPosition,
									commentListAdapter, circleId, tempPosition,
									"1").execute();

						}
					});

					// The hint is "回复" followed by the commenter's name. Focus and the soft
					// keyboard are requested so typing can start at once.
					newCommentText.setHint("回复"
							+ commentDataList.get(position).get(
									"commentName").toString());
					newCommentText.setFocusable(true);
					newCommentText.setFocusableInTouchMode(true);
					newCommentText.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) newCommentText
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(newCommentText, 0);
				}
			}
		});

		headImg = (RoundImageView) convertView.findViewById(R.id.headImg);

		// A new ImageLoader is created for each getView call.
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(headImgSrc, headImg);

		headImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the captured temDataHolder, so an anonymous row never opens a profile page.
				if (!temDataHolder.isAnonymous) {
					Intent intent = new Intent();
					intent.putExtra("userId", detailList.get(position).get(
							"commentUserId".toString()));
					intent.setClass(mContext, DynamicActivity.class);
					mContext.startActivity(intent);
				}
			}
		});

		return convertView;
	}

	private void startWebViewActivity(int curPosition) {
		Log.i(getClass().getName(), "item:" + curPosition + " clicked");
		Intent intent = new Intent();
		intent.putExtra("refId", detailList.get(curPosition).get("circleId"));
		intent.putExtra("refType", GlobalConst.TagRefTypeEnum.HELP.getValue() + "");
		intent.putExtra("isCollected",
				detailList.get(curPosition).get("isFavorite"));
		intent.putExtra("isPraised", detailList.get(curPosition).get("isZan"));
		intent.putExtra("fromPage", config.HELP_PAGE);
		String thumbnails = detailList.get(curPosition).get("imgSrc");
		if (!TextUtils.isEmpty(thumbnails)) {
			thumbnails = thumbnails.split("@@@@")[0];
		}
		intent.putExtra("thumbnail", thumbnails);
		intent.putExtra("title", CommonUtils.trunkContent(detailList.get(
				curPosition).get("delHtmlTagContent")));
		intent.setClass(mContext, WebViewActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Stores the count and names in the row's map first, so a rebuilt row shows them, and hides
	 * the layout when the count is 0. At most four names are joined with commas, and "..." is
	 * added when there are more. For example, "A,B,C,D,E" gives "A,B,C,D...", while exactly four
	 * names get no ellipsis.
	 */
	private void showPraiseInfo(View viewZanLayout, String zanUsername,
			int zanCount, int position) {
		detailList.get(position).put("zanCount", String.valueOf(zanCount));
		detailList.get(position).put("zanUsername", zanUsername);
		if (zanCount == 0) {
			viewZanLayout.setVisibility(View.GONE);
			return;
		}

		String[] zanUserList = zanUsername.split(",");
		String result = zanUserList[0];
		for (int i = 1; i < zanUserList.length; i++) {
			if (i < 4)
				result = result + "," + zanUserList[i];
		}
		if (zanUserList.length > 4)
			result = result + "...";
		viewZanLayout.setVisibility(View.VISIBLE);

		choiceGoodName = (TextView) viewZanLayout
				.findViewById(R.id.choiceGoodName);
		choiceGoodNum = (TextView) viewZanLayout
				.findViewById(R.id.choiceGoodNum);

		choiceGoodName.setText(result);
		choiceGoodNum.setText(zanCount + "");
	}

	/**
	 * True only when url equals one of four fixed addresses, ignoring case; null or anything else
	 * gives false.
	 */
	private boolean needOpenWithExploer(String url) {
		boolean flag = false;
		if (url != null) {
			if (url.equalsIgnoreCase("http://medcloud.example/cloudapp.apk")) {
				flag = true;
			} else if (url.equalsIgnoreCase("http://www.medcloud.example/cloudapp.apk")) {
				flag = true;
			} else if (url.equalsIgnoreCase("http://medcloud.example/")) {
				flag = true;
			} else if (url.equalsIgnoreCase("http://www.medcloud.example/")) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Posts a comment or a reply. For type "1" the constructor takes toUser and replyName from the
	 * comment at position; for type "0" toUser stays "0", which marks a top-level comment.
	 */
	protected class MyAsyncTaskComment extends AsyncTask<Void, Void, Boolean> {
		private int curCirclePosition = 0;
		private String comment = "";
		private String helpId = "";
		private String toUser = "0";
		private String replyName = "";
		private String isCredit = "";
		private String type = "";

		private CommentListAdapter commentListAdapter;
		private MyCommentListView commentListView;
		private List<Map<String, String>> commentDataList;

		public MyAsyncTaskComment(String comment,
				MyCommentListView commentListView,
				List<Map<String, String>> commentDataList, int position,
				CommentListAdapter commentListAdapter, String helpId,
				int curCirclePosition, String type) {
			this.comment = comment;
			this.helpId = helpId;
			this.curCirclePosition = curCirclePosition;
			if ("1".equals(type)) {
				toUser = commentDataList.get(position).get("commentUserId")
						.toString();
				replyName = commentDataList.get(position).get("commentName")
						.toString();
			}
			this.type = type;

			this.commentDataList = commentDataList;
			this.commentListAdapter = commentListAdapter;
			this.commentListView = commentListView;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean flag = true;
			try {
				String resultData = HttpUtils.executeHttpPost(
						"http://www.medcloud.example/rest/help/plaza/reply",
						"id=" + URLEncoder.encode(helpId, "UTF-8")
								+ "&content=" + URLEncoder.encode(comment, "UTF-8")
								+ "&user=" + URLEncoder.encode(toUser, "UTF-8"));
				System.out.println("comment result:" + resultData);
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				flag = false;
			}

			return flag;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(mContext, "评论成功", Toast.LENGTH_SHORT)
								.show();

						// Two maps are built. detail uses the list format for the on-screen
						// adapter, and circleDetail uses the server JSON format and is appended to
						// the row's comments string, so the next getView parse still shows the new
						// comment. The server's new comment id goes only into detail, and
						// circleDetail's id is "".
						Map<String, String> circleDetail = new HashMap<String, String>();

						Map<String, String> detail = new HashMap<String, String>();
						detail.put("circleId", helpId);
						circleDetail.put("circleId",
								helpId);

						SharedPreferences settings = mContext
								.getSharedPreferences("userInfo",
										Activity.MODE_PRIVATE);
						UserModel userModel = new UserModel(settings);

						detail.put("commentId", jsonObject.getJSONObject("data")
								.getString("commentId"));
						circleDetail.put("id", "");

						detail.put("commentName", userModel.getName());
						circleDetail.put("name", userModel.getName());

						detail.put("commentUserId", userModel.getUserId());
						circleDetail.put("userId", userModel.getUserId());

						detail.put("type", type);
						// The local time is formatted with milliseconds, in the pattern used for
						// commentDatetime.
						String time = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss.S").format(new Date());
						detail.put("commentDatetime", time);
						circleDetail.put("replyTime", time);

						detail.put("replyName", replyName);
						if ("1".equals(type)) {
							circleDetail.put("toUserName", replyName);
							circleDetail.put("toUser", toUser);
						}
						// The text is read from the edit text again here, so this must happen
						// before it is cleared below.
						detail.put("commentContent", newCommentText.getText()
								.toString());
						circleDetail.put("content", newCommentText.getText()
								.toString());
						commentDataList.add(detail);
						commentListAdapter.notifyDataSetChanged();
						CommonUtils
								.setListViewHeightBasedOnChildren(commentListView);
						newCommentText.setText("");

						String oldComments = detailList.get(
								curCirclePosition).get("comments");
						JSONArray commentsArray = new JSONArray(oldComments);
						commentsArray.put(CommonUtils.toJson(circleDetail));
						detailList.get(curCirclePosition).put("comments",
								commentsArray.toString());

						isCredit = jsonObject.getJSONObject("data").getString(
								"credit");
						if (isCredit.equals("1")) {
						}
					} else {
						Toast.makeText(mContext, "评论失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Deletes a comment by id. On success it removes the entry at commentPosition from both the
	 * visible list and the row's comments JSON, which relies on both keeping the same order. The
	 * id is sent without URL encoding.
	 */
	protected class MyAsyncTaskDeleteComment extends
			AsyncTask<Void, Void, Boolean> {
		private String commentId = "";
		private int commentPosition = 0;
		private int curCirclePosition = 0;

		private List<Map<String, String>> commentDataList;
		private CommentListAdapter commentListAdapter;

		public MyAsyncTaskDeleteComment(
				List<Map<String, String>> commentDataList,
				CommentListAdapter commentListAdapter, String commentId,
				int commentPosition, int curCirclePosition) {
			this.commentId = commentId;
			this.commentPosition = commentPosition;

			this.commentDataList = commentDataList;
			this.commentListAdapter = commentListAdapter;

			this.curCirclePosition = curCirclePosition;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean flag = true;
			try {
				String resultData = HttpUtils.executeHttpPost(
						"http://www.medcloud.example/rest/circle/deleteComment",
						"id=" + commentId);
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				flag = false;
			}

			return flag;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// The short-circuit keeps jsonObject from being read when the request or parse
				// failed.
				if (result && jsonObject.getString("result").equals("200")) {
					Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
					commentDataList.remove(commentPosition);
					commentListAdapter.notifyDataSetChanged();

					String oldComments = detailList.get(
							curCirclePosition).get("comments");
					JSONArray commentsArray = new JSONArray(oldComments);
					JSONArray newCommentsArray = new JSONArray();
					// Copies every element except index commentPosition. With three comments and
					// position 1, elements 0 and 2 remain.
					for (int i = 0; i < commentsArray.length(); i++) {
						if (i != commentPosition) {
							newCommentsArray.put(commentsArray.get(i));
						}
					}
					detailList.get(curCirclePosition).put("comments",
							newCommentsArray.toString());

				} else {
					Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * type "zan" or "favorite" chooses praise or collection endpoints, and state "true" or "false"
	 * chooses add or remove.
	 */
	protected class MyAsyncTaskSendZanOrFavorite extends
			AsyncTask<Void, Void, Boolean> {
		private View viewZanLayout=null;
		private int tempPosition = 0;
		private int tempPraise = -1;
		private int tempCollection = -1;
		private String type = "";
		private String state = "";
		private String resultData = "";

		public MyAsyncTaskSendZanOrFavorite(View viewZanLayout,
				int tempPosition, String type, String state) {
			super();
			this.tempPosition = tempPosition;
			this.type = type;
			this.state = state;
			this.viewZanLayout = viewZanLayout;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean flag = true;
			circleId = detailList.get(tempPosition).get("circleId");
			if (type.equals("zan")) {

				if (state.equals("true")) {
					resultData = HttpUtils.executeHttpPost(
							"http://www.medcloud.example/rest/help/plaza/praise/", "id="
									+ circleId);
				} else {
					resultData = HttpUtils.executeHttpPost(
							"http://www.medcloud.example/rest/help/plaza/cancelPraise", "id="
									+ circleId);
				}

			} else if (type.equals("favorite")) {
				if (state.equals("true")) {
					resultData = HttpUtils.executeHttpPost(
							"http://www.medcloud.example/rest/cloud/collection/add",
							"refId="
									+ circleId
									+ "&refType="
									+ GlobalConst.TagRefTypeEnum.HELP.getValue());
				} else {
					resultData = HttpUtils.executeHttpPost(
							"http://www.medcloud.example/rest/cloud/collection/remove",
							"refId="
									+ circleId
									+ "&refType="
									+ GlobalConst.TagRefTypeEnum.HELP.getValue());
				}
			}
			// Any failure to log or parse the reply sets the result false, so onPostExecute skips
			// every update.
			try {
				Log.i(getClass().getName(), resultData);
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				flag = false;
			}
			return flag;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					// A favorite reply's data is an integer kept in tempCollection. A like reply's
					// data object supplies praiseNum, praiseUsers and praise, and the first two
					// refresh the row's like view and map through showPraiseInfo.
					if (jsonObject.getString("result").equals("200")) {
						if ("favorite".equals(type)) {
							String data = jsonObject.getString("data");
							tempCollection = Integer.valueOf(data);
						} else if ("zan".equals(type)) {

							JSONObject data = jsonObject.getJSONObject("data");
							int zanCount = Integer.valueOf(data
									.getString("praiseNum"));
							String zanUsername = data
									.getString("praiseUsers");
							showPraiseInfo(viewZanLayout,
									zanUsername, zanCount, tempPosition);
							tempPraise = Integer.valueOf(data
									.getString("praise"));
							
						}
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

}
