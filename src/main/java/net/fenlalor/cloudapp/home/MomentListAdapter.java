/*
 * Binds a list of shared posts, each held as a string map, to list rows and handles what a user
 * can do on a row: open the detail page, praise or unpraise, comment, reply to a comment, and
 * delete a post or their own comment. getView fills a row from detailList, rebuilds that row's
 * comment list from the post's "comments" JSON string, and wires a popup and dialogs whose
 * handlers start the inner AsyncTasks. Each task posts to a REST endpoint in doInBackground, then
 * in onPostExecute on the UI thread updates detailList, the row's comment list or the shared
 * InputTextBox. The adapter and its tasks share detailList, the comment box views and the outer
 * fields jsonObject, circleId and myCommentId.
 */
package net.fenlalor.cloudapp.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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
import net.fenlalor.cloudapp.view.RoundImageView;
import net.fenlalor.cloudapp.view.TitlePopup;
import net.fenlalor.cloudapp.view.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each getView call rebuilds a row's listeners, popup and comment adapter. The view fields below
 * are reassigned on every call, so they only ever refer to the last row bound.
 */
public class MomentListAdapter extends BaseAdapter{

	private static final String TAG = "LoaderAdapter";
	
	/**
	 * One map per post, keyed by names such as userId, circleId, isZan, zanCount, zanUsername,
	 * typeName and comments. When the caller passes a list, this is that same list object, so
	 * adds, removals and puts made here are seen by the caller.
	 */
	private List<Map<String, String>> detailList = new ArrayList<Map<String, String>>();
	private Context mContext;
	private Bitmap mBitmap;
	private TextView userName = null;
	private RoundImageView headImg = null;
	private ImageView notesImg = null;
	private TextView dataTime = null;
	private TextView notesWord = null;
	private TextView delHtmlTagContentTxt = null;
	private TextView choiceGoodName = null;
	private TextView choiceGoodNum = null;
	private TextView shareTypeName = null;
	private TextView deleteView = null;
	private View circleContent = null;
	/**
	 * Written by MyAsyncTaskSendZanOrFavorite on its background thread just before it builds the
	 * request URL.
	 */
	private String circleId = null;
	
	/**
	 * Parsed response of MyAsyncTaskDeleteShare and MyAsyncTaskDeleteComment, read later in their
	 * onPostExecute. The other two tasks use their own jsonObject fields.
	 */
	private JSONObject jsonObject = null;

	/**
	 * Id returned for the most recent comment posted through this adapter. It is the fallback id
	 * when a comment entry chosen for deletion has an empty commentId.
	 */
	private String myCommentId = null;
	
	private ImageView more_action = null;
	
	private LinearLayout newCommentLayout = null;
	private EditText newCommentText = null;
	
	private InputTextBox inputTextBox = null;
	
	private String[] circleIdAndCommentId = null;
	
	private String curArticle = null;
	
	/**
	 * inputTextBox must not be null, because its comment layout and text field are taken here. A
	 * null list leaves the empty list created above.
	 */
	public MomentListAdapter(Context context, List<Map<String, String>> list, InputTextBox inputTextBox,String[] circleIdAndCommentId){
		this.mContext = context;
		if (list != null) {
			this.detailList = list;
		}
		
		// Every row shares this one comment layout, text field and button, so whichever row sets
		// the button listener last decides where the next comment goes.
		this.newCommentLayout = inputTextBox.getNewCommentLayout();
		this.newCommentText = inputTextBox.getNewCommentText();
		this.circleIdAndCommentId = circleIdAndCommentId;
		this.inputTextBox = inputTextBox;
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
	public long getItemId(final int position) {
		// Rows have no stable ids, so the position doubles as the id.
		return position;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int curPosition = position;
		// A recycled convertView keeps the listeners and texts from its previous post, so
		// everything below is set again on every call.
		if (null == convertView) {     
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_moment, null);  
        } 
        
        
		// A new popup is built for each binding, sized 188 by 40 dp converted to pixels for this
		// screen.
		final TitlePopup titlePopup = new TitlePopup(mContext
				, ResolutionUtils.dip2px(mContext, 188)
				, ResolutionUtils.dip2px(mContext, 40));
		
		final MyCommentListView commentListView = (MyCommentListView) convertView.findViewById(R.id.comment_list);
		commentListView.setDivider(null);
		commentListView.setDividerHeight(0);
		
		// This is a fresh, empty comment list for this binding. It is filled from the post's
		// "comments" JSON further down and captured by the comment, reply and delete handlers.
		final List<Map<String, String>> commentDataList = new ArrayList<Map<String, String>>();
		final CommentListAdapter commentListAdapter = new CommentListAdapter(mContext, commentDataList, false);
		
		convertView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {	
				//隐藏评论编辑窗
				inputTextBox.hideInputTextBox();
			
				startWebViewActivity(curPosition);
			}
		});
		// Returning false leaves the touch unconsumed, so the box is hidden on any touch and the
		// click listener above still fires.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//隐藏评论编辑窗
				inputTextBox.hideInputTextBox();			
				return false;
			}
		});
		
		// Id of the post's author. It is later sent as toUser in the comment notification request.
		final String defaultUser = detailList.get(position).get("userId");
		String imgSrc = detailList.get(position).get("imgSrc");
		String name = detailList.get(position).get("name");		
		String delHtmlTagContent = detailList.get(position).get("delHtmlTagContent");
		String convertTime = detailList.get(position).get("convertTime");
		String convertContent = detailList.get(position).get("convertContent");
		String headImgSrc = detailList.get(position).get("headImgSrc");
		
		// "1" means the current user has praised this post. The popup's first label depends on it,
		// so it must not be null.
		final String isZan = detailList.get(position).get("isZan");
		
		final String isFavorite = detailList.get(position).get("isFavorite");
		final String zanCount = detailList.get(position).get("zanCount");
		final String zanUsername = detailList.get(position).get("zanUsername");
	
		//设置共享标题
		final String typeName = detailList.get(position).get("typeName");
		/*
		 * 设置要显示的内容
		 */
		deleteView = (TextView)convertView.findViewById(R.id.delete);
		
		circleContent = convertView.findViewById(R.id.circleContent);
		circleContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startWebViewActivity(curPosition);
			}
		});
		
		
		
		shareTypeName = (TextView)convertView.findViewById(R.id.shareTypeName);
		shareTypeName.setText("分享了一个"+typeName);
		
		
		userName = (TextView)convertView.findViewById(R.id.name);
		userName.setText(name);
		
		
		dataTime = (TextView)convertView.findViewById(R.id.dataTime);
		// Formats only when the value is non-null, not the empty literal, and not exactly 10
		// characters long. Otherwise the text left from a recycled row stays.
		if (dataTime != null && convertTime!= null && convertTime != "" && convertTime.length() != 10){
			dataTime.setText(DateUtil.format(DateUtil.convertDateFrm(convertTime)));			
		}
		
		
		notesWord = (TextView)convertView.findViewById(R.id.appoint);
		// Only an empty string hides the text. A null content takes the visible branch.
		if ("".equalsIgnoreCase(convertContent)) {
			notesWord.setVisibility(View.GONE);
		} else {			
			notesWord.setVisibility(View.VISIBLE);
			notesWord.setText(convertContent);
		}
		
		delHtmlTagContentTxt = (TextView)convertView.findViewById(R.id.delHtmlTagContent);
		delHtmlTagContentTxt.setText(delHtmlTagContent);
		
		
		
		choiceGoodName = (TextView)convertView.findViewById(R.id.choiceGoodName);
		choiceGoodNum = (TextView)convertView.findViewById(R.id.choiceGoodNum);
        
        
        final View viewZanLayout = convertView.findViewById(R.id.view_zan);
        
        /*如果能够读取到信息，则显示该层*/
        showPraiseInfo(viewZanLayout, zanUsername,Integer.valueOf(zanCount),position);
        
		titlePopup.setAnimationStyle(R.style.AnimationFade);
		// Item 0 is the praise toggle, labelled to cancel when already praised. Item 1 opens the
		// comment box.
		if(isZan.equals("1")){
			titlePopup.addAction(new ActionItem(mContext, "取消", R.drawable.pop_zan));
		}
		else{
			titlePopup.addAction(new ActionItem(mContext, "赞", R.drawable.pop_zan));
		}
		
		titlePopup.addAction(new ActionItem(mContext, "评论", R.drawable.pop_comment));
		titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {
			
			@Override
			public void onItemClick(ActionItem item, int position) {
				switch (position) {
				case 0:
					inputTextBox.hideInputTextBox();
					// Reads the flag from the map, not from the captured isZan, so several toggles
					// before a rebind each see the latest state. For example, "1" becomes "0" and
					// a cancel request is sent with state "false".
					String temp =detailList.get(curPosition).get("isZan");
					if(temp.equals("1")){
						titlePopup.getAction(0).setItemTv("取消");
						detailList.get(curPosition).put("isZan", "0");
						new MyAsyncTaskSendZanOrFavorite(viewZanLayout, curPosition, "zan", "false").execute();
					}
					else{
						titlePopup.getAction(0).setItemTv("赞");
						detailList.get(curPosition).put("isZan", "1");
						new MyAsyncTaskSendZanOrFavorite(viewZanLayout, curPosition, "zan", "true").execute();
					}
					// Rebinding rebuilds this row's popup from the updated isZan. The count and
					// names are replaced later by the server's figures in the task's
					// onPostExecute.
					notifyDataSetChanged();
					break;
				case 1:	
					// Starts a top-level comment (type "0", so the comment index 0 passed below is
					// not used). The shared button is rewired on every open, so the most recently
					// opened row owns it.
					inputTextBox.showInputTextBox();
					newCommentText.setHint("");
					inputTextBox.getNewCommentBtn().setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							//隐藏评论编辑窗
							inputTextBox.hideInputTextBox();
							
							// circleId is read when the button is clicked, from the map now at
							// curPosition.
							String circleId = detailList.get(curPosition).get("circleId").toString();
							new MyAsyncTaskComment(newCommentText.getText().toString(),commentListView ,commentDataList,0,commentListAdapter,circleId,curPosition,"0",defaultUser).execute();	
							
						}
					});
					break;
				default:						
					break;
				}			
		
			}
		});
		
		more_action = (ImageView)convertView.findViewById(R.id.more_action);
		more_action.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				titlePopup.show(v);
			}
		});
		
		
		// The current user comes from the "userInfo" preferences. Only that user's own posts show
		// the delete link.
		SharedPreferences settings = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		UserModel mUserModel = new UserModel(settings);
		
		Boolean isMe = false;
	if(mUserModel.getUserId().equals(detailList.get(position).get("userId").toString())){
		isMe = true;
	}
	if(isMe){
		deleteView.setVisibility(View.VISIBLE);
		deleteView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inputTextBox.hideInputTextBox();
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle("你确定要删除该分享吗？");
				//添加AlertDialog.Builder对象的setPositiveButton()方法
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// On a confirmed result of "200", the task removes the map at curPosition.
						new MyAsyncTaskDeleteShare(detailList.get(position).get("circleId").toString(),curPosition)
						.execute();
					}
				});
				//添加AlertDialog.Builder对象的setNegativeButton()方法
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					
					}
				});
				AlertDialog mAlertDialog = builder.create();
				mAlertDialog.show();
			}
		});

	}
	else{
		deleteView.setVisibility(View.GONE);
	}
	
	
	
	// The comment list is rebuilt from this JSON string on every binding. Local comment adds and
	// deletes rewrite the string so that a rebind matches them.
	String comments = detailList.get(position).get("comments");	

	JSONArray commentsArray;
	
	try {
		// If parsing fails, the error is printed and the list keeps any entries added before the
		// failure. For example, a null or malformed string gives no comments.
		commentsArray = new JSONArray(comments);
		for (int j = 0; j < commentsArray.length(); j++) {
			JSONObject comment = commentsArray.getJSONObject(j);
			Map<String, String> map = new HashMap<String, String>();
			// Each entry copies the post's circleId so the reply and delete handlers can read it
			// from the comment alone.
			map.put("circleId", detailList.get(position).get("circleId"));
			map.put("commentId", comment.getString("id"));
			map.put("commentName", comment.getString("name"));
			map.put("commentContent", comment.getString("content"));
			map.put("commentDatetime", comment.getString("time"));
			map.put("commentUserId", comment.getString("userId"));
			
			// A comment counts as a reply only when toUser is present, non-empty and a number
			// above zero. For example, "0" gives type 0, while "37" gives type 1 with replyName
			// and replyUserId. A non-numeric toUser makes Long.valueOf throw.
			if(comment.has("toUser") && !"".equals(comment.getString("toUser")) && Long.valueOf(comment.getString("toUser")) > 0){
				map.put("type", "1");//type=1代表回复评论
				map.put("replyName", comment.getString("toUserName"));
				map.put("replyUserId", comment.getString("toUser"));
			}else{
				map.put("type", "0");//type=0代表普通评论
			}			
			commentDataList.add(map);
		}
	
		
	} catch (JSONException e1) {
		e1.printStackTrace();
	}
	
	commentListView.setAdapter(commentListAdapter);
	commentListView.setDividerHeight(0);
	commentListView.setDivider(null);	
	// Sizes the comment list from its children, so it has to come after setAdapter.
	CommonUtils.setListViewHeightBasedOnChildren(commentListView);
	// Clicking someone else's comment opens a reply to them. Clicking one's own comment asks to
	// delete it.
	commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//隐藏评论编辑窗
		inputTextBox.hideInputTextBox();
		
		SharedPreferences settings = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);	
		UserModel mUserModel = new UserModel(settings);
		
		// In this listener, position is the comment's index in commentDataList, not the post's
		// row.
		final int curCommentPosition = position;
		Boolean isMe = false;
		if(mUserModel.getUserId().equals(commentDataList.get(position).get("commentUserId").toString())){
				isMe = true;
		}
		
		if(!isMe){
			System.out.println("position:"+position);
			
			// Shows the shared layout directly and points its button at a type "1" reply. That
			// reply uses this comment's author as toUser.
			newCommentLayout.setVisibility(View.VISIBLE);
			Button newCommentBtn = (Button)newCommentLayout.findViewById(R.id.newCommentBtn);		
			newCommentBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					//隐藏评论编辑窗
					inputTextBox.hideInputTextBox();
					
					String circleId = commentDataList.get(curCommentPosition).get("circleId").toString();
					new MyAsyncTaskComment(newCommentText.getText().toString(),commentListView ,commentDataList,curCommentPosition,commentListAdapter,circleId,curPosition,"1",defaultUser).execute();	
					
				}
			});		
			// The hint names the comment's author. Focus is requested before showSoftInput so the
			// keyboard opens on this field.
			newCommentText.setHint("回复"+commentDataList.get(position).get("commentName").toString());		
			newCommentText.setFocusable(true);
			newCommentText.setFocusableInTouchMode(true);
			newCommentText.requestFocus();
			InputMethodManager inputManager =(InputMethodManager)newCommentText.getContext()
												.getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.showSoftInput(newCommentText, 0);	
		}else{
		

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle("你确定要删除评论吗？");
			//添加AlertDialog.Builder对象的setPositiveButton()方法
			builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.i("appdev commentDataList",commentDataList.get(curCommentPosition).toString());
					String circleId = commentDataList.get(curCommentPosition).get("circleId").toString();
					String commentId = commentDataList.get(curCommentPosition).get("commentId").toString();
					// Falls back to myCommentId, the id returned by this adapter's latest
					// successful comment post.
					if(commentId.isEmpty()){
						commentId = myCommentId;
					}
					
					
					// The comment index is removed from both the row list and the post's
					// "comments" JSON. This relies on both having the same order.
					new MyAsyncTaskDeleteComment(commentDataList,commentListAdapter,commentId,curCommentPosition,curPosition,circleId).execute();
					
				}
			});
			//添加AlertDialog.Builder对象的setNegativeButton()方法
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				
				}
			});
			AlertDialog mAlertDialog = builder.create();
			mAlertDialog.show();	
			
			

		}
	}
	});
	
		headImg = (RoundImageView)convertView.findViewById(R.id.headImg);
		// A new ImageLoader is created for each binding, both for the avatar and for the post
		// image below.
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(
                headImgSrc,
                headImg);
		
		
		/*
		 * 设置左侧注册用户头像点击事件
		 */
		headImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent= new Intent();
				// The userId extra is the value stored under this post map's "commentUserId" key.
				intent.putExtra("userId", detailList.get(position).get("commentUserId".toString()));
				intent.setClass(mContext, DynamicActivity.class);
				mContext.startActivity(intent);
			}
		});
		
		
		notesImg = (ImageView)convertView.findViewById(R.id.notesImg);
		ImageLoader imageLoader1 = new ImageLoader(mContext);	
		System.out.println("moment imgSrc:"+imgSrc);
		imageLoader1.DisplayImage(
				imgSrc,
				notesImg);

		return convertView;
	}
	
	
	/**
	 * 跳转到详细页
	 * @param curPosition
	 */
	private void startWebViewActivity(int curPosition){
		Intent intent = new Intent();
		
		if(detailList.get(curPosition).get("typeName").equals("一键求助")){
			intent.putExtra("isPraised", detailList.get(curPosition).get("isZan"));
			intent.putExtra("refType", GlobalConst.TagRefTypeEnum.HELP.getValue()+"");
			intent.putExtra("refId", detailList.get(curPosition).get("originalId"));
			intent.putExtra("refId_", detailList.get(curPosition).get("circleId"));
		} else {
			intent.putExtra("isPraised", detailList.get(curPosition).get("isZan"));
			intent.putExtra("refType", GlobalConst.TagRefTypeEnum.CIRCLE.getValue()+"");
			intent.putExtra("refId",detailList.get(curPosition).get("circleId"));
		}				
		intent.putExtra("isCollected", detailList.get(curPosition).get("isFavorite"));
		intent.putExtra("fromPage", config.CIRCLE_PAGE);
		intent.putExtra("thumbnail", detailList.get(curPosition).get("imgSrc"));
		// The title is the tag-stripped content, passed through CommonUtils.trunkContent.
		intent.putExtra("title", CommonUtils.trunkContent(detailList.get(curPosition).get("delHtmlTagContent")));
		intent.putExtra("centerTitle", detailList.get(curPosition).get("typeName"));
		intent.setClass(mContext, WebViewActivity.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * 显示赞列表
	 * @param viewZanLayout
	 * @param zanUsername
	 * @param zanCount
	 * @param position
	 */
	private void showPraiseInfo(View viewZanLayout,String zanUsername,int zanCount,int position){
		detailList.get(position).put("zanCount", String.valueOf(zanCount));
		detailList.get(position).put("zanUsername", zanUsername);
		
		if(zanCount == 0){
			viewZanLayout.setVisibility(View.GONE);
		}else{
			//最多列出四个点赞用户，其余用省略号表示
			String[] zanUserList = zanUsername.split(",");
			String result = zanUserList[0];
			for(int i=1;i<zanUserList.length && i<4;i++){
				result = result + "," + zanUserList[i];
			}
			if(zanUserList.length>4){
				result+="...";
			}			
			
			viewZanLayout.setVisibility(View.VISIBLE);	
			choiceGoodName = (TextView)viewZanLayout.findViewById(R.id.choiceGoodName);
			choiceGoodNum = (TextView)viewZanLayout.findViewById(R.id.choiceGoodNum);
			choiceGoodName.setText(result);
			choiceGoodNum.setText(zanCount+"");
		}
	}
	
	/**
	 * type selects "zan" (praise) or "favorite", and state "true" adds while "false" removes.
	 * getView starts this task only with type "zan".
	 */
	protected class MyAsyncTaskSendZanOrFavorite extends AsyncTask<Void, Void, Boolean> {
		
		
		private View viewZanLayout = null;
		private int tempPosition = 0;
		private int tempPraise = -1;
		private int tempCollection = -1;
		private String type = "";
		private String state = "";//如果赞时为false则表执行了取消赞，如果为true则执行点赞
		private String resultData = "";
		private JSONObject jsonObject = null;
		
		
		
		public MyAsyncTaskSendZanOrFavorite(View viewZanLayout,int tempPosition,String type,String state) {
			this.tempPosition = tempPosition;
			this.type = type;
			this.state = state;
			this.viewZanLayout = viewZanLayout;
		}
		
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Reads the post's id on the background thread, by position, into the outer circleId
			// field.
			circleId = detailList.get(tempPosition).get("circleId");
			// Praise uses /praise or /cancelPraise on the post. Favorite posts refId and refType
			// to the collection add or remove endpoint.
			if(type.equals("zan")){
				if(state.equals("true")){
					resultData = HttpUtils.executeHttpPost("http://www.cloudservice.example/rest/circle/"+circleId+"/praise", "");
				}
				else{
					resultData = HttpUtils.executeHttpPost("http://www.cloudservice.example/rest/circle/"+circleId+"/cancelPraise", "");
				}
			}
			else if(type.equals("favorite")){
				if(state.equals("true")){
					resultData = HttpUtils.executeHttpPost("http://www.cloudservice.example/rest/cloud/collection/add", "refId="+circleId+"&refType="+GlobalConst.TagRefTypeEnum.CIRCLE.getValue());
				}
				else{
					resultData = HttpUtils.executeHttpPost("http://www.cloudservice.example/rest/cloud/collection/remove", "refId="+circleId+"&refType="+GlobalConst.TagRefTypeEnum.CIRCLE.getValue());
				}				
			}							
			// Any body that does not parse as JSON returns false. That includes the empty result
			// when type matches neither branch, and onPostExecute then does nothing.
			try {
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
			// 在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用，
			// 后台的计算结果将通过该方法传递到UI 线程，并且在界面上展示给用户
        	if(result){
        		try {
					// On result "200", a praise response carries data.praiseNum and
					// data.praiseUsers. These redraw the praise layout with the server's figures
					// in place of the local toggle.
					if(jsonObject.getString("result").equals("200")){
						if("favorite".equals(type)){
							tempCollection = Integer.valueOf(jsonObject.getString("data"));
							if(tempCollection == 1){
								if(state.equals("true")){
								}
								else{
								}
								

							}
						}
						else if("zan".equals(type)){
							
							// getJSONObject, getString and Integer.valueOf throw if data or its
							// fields are missing or not numbers. Only JSONException is caught and
							// printed.
							JSONObject data = jsonObject.getJSONObject("data");
							int zanCount = Integer.valueOf(data.getString("praiseNum"));
							String zanUsername = data.getString("praiseUsers");
							showPraiseInfo(viewZanLayout, zanUsername, zanCount, tempPosition);
							
							tempPraise = Integer.valueOf(data.getString("praise"));
							if(tempPraise == 1){
								if(state.equals("true")){
								}
								else{
								}
								
								
							}
							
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
	
	

	/*********发表最新评论**********/
	protected class MyAsyncTaskComment extends AsyncTask<Void, Void, Boolean> {
		
		private String comment;
		private String circleId;
		/**
		 * Stays "0" for a top-level comment. A reply replaces it with the replied comment's user
		 * id.
		 */
		private String toUser = "0";
		private String replyName = "";
		private int curCirclePosition;//当前评论所在的共享帖子的位置
		private String type;
		private String defaultUser = "";
		private JSONObject jsonObject = null;
		
		private MyCommentListView commentListView;
		
		private List<Map<String, String>> commentDataList;
		private CommentListAdapter commentListAdapter;
		
		
		public MyAsyncTaskComment(String comment,MyCommentListView commentListView,List<Map<String, String>> commentDataList,int position,CommentListAdapter commentListAdapter,
					String circleId,int curCirclePosition,String type,String defaultUser) {
			this.comment = comment;
			this.circleId = circleId;
			this.curCirclePosition = curCirclePosition;
			// For a reply, position indexes commentDataList. For type "0", position is ignored.
			if("1".equals(type)){
				this.toUser = commentDataList.get(position).get("commentUserId").toString();
				this.replyName = commentDataList.get(position).get("commentName").toString();
			}
			this.type = type;			
			this.commentDataList = commentDataList;
			this.commentListAdapter = commentListAdapter;
			this.commentListView = commentListView;
			this.defaultUser = defaultUser;			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The text is URL-encoded as UTF-8 so that characters such as & or = do not break
				// the form body.
				String encodedComment = URLEncoder.encode(comment, "UTF-8");
				
				String resultData = HttpUtils.executeHttpPost("http://www.cloudservice.example/rest/circle/"+circleId+"/reply", "content="+encodedComment+"&user="+toUser);
				
				System.out.println("comment result:"+resultData);
				
				jsonObject = new JSONObject(resultData);
				// A notification to the post author is sent only after the reply call returns
				// "200". Its response is ignored, and refType is fixed at 5.
				if("200".equals(jsonObject.optString("result"))){
					HttpUtils.executeHttpPost("http://www.cloudservice.example/rest/message/sendcommentmessage", "comment="+encodedComment+"&toUser="+defaultUser+"&refId="+circleId+"&refType=5");
				}
						
				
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
			// 在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用，
			// 后台的计算结果将通过该方法传递到UI 线程，并且在界面上展示给用户
        	if(result){
				try {
					if(jsonObject.getString("result").equals("200")){
							// map has the same shape as the entries getView parses, for the row's
							// comment adapter. map2 uses the server's JSON keys, to be appended to
							// the post's "comments" string.
							Toast.makeText(mContext, "评论成功", Toast.LENGTH_SHORT).show();		
							
							Map<String, String> map = new HashMap<String, String>();
							Map<String, String> map2 = new HashMap<String, String>();
							
							map.put("circleId", circleId);
							map2.put("circleId", circleId);
							
							
							SharedPreferences settings = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
							UserModel userModel = new UserModel(settings);
							
							//commentId是用来删除用的
							map.put("commentId", jsonObject.getJSONObject("data").getString("commentId"));
							myCommentId = jsonObject.getJSONObject("data").getString("commentId");
							
							map2.put("id", myCommentId);
							map.put("commentName", userModel.getName());
							map2.put("name", userModel.getName());
							
							map.put("commentUserId", userModel.getUserId());
							map2.put("userId", userModel.getUserId());
							
							
							map.put("type", type);
							// Uses the device's current time in "yyyy-MM-dd HH:mm:ss.S" form,
							// because the server's time is not read from the response.
							String myTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date());
							map.put("commentDatetime", myTime);					
							map2.put("time", myTime);
							
							map.put("replyName", replyName);					
							
							if("1".equals(type)){
								map2.put("toUserName", replyName);
								map2.put("toUser", toUser);
							}
							// The content is read from the shared text field at completion, so
							// this must run before the field is cleared further down.
							map.put("commentContent", newCommentText.getText().toString());
							map2.put("content", newCommentText.getText().toString());
							
							
							commentDataList.add(map);
							commentListAdapter.notifyDataSetChanged();
							
							// The outer rebind runs on a later layout pass. By then the "comments"
							// string below already holds map2, so the rebuilt row still shows the
							// new comment.
							notifyDataSetChanged();
							CommonUtils.setListViewHeightBasedOnChildren(commentListView);
							newCommentText.setText("");
							
							
							//把新加的这条评论存入当前帖子的评论数据
							//只是在响应层进行改变，并没有真实改变后台数据
							String oldComments = detailList.get(curCirclePosition).get("comments");
							// Appending keeps the JSON array in the same order as commentDataList.
							// The delete task relies on that order when it removes by index.
							JSONArray commentsArray = new JSONArray(oldComments);
							commentsArray.put(CommonUtils.toJson(map2));
							detailList.get(curCirclePosition).put("comments", commentsArray.toString());

					}
					else{
							Toast.makeText(mContext, "评论失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
						e.printStackTrace();
				}			
			}			
			else{
				Toast.makeText(mContext, "评论失败", Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	
	/**
	 * 删除当前分享帖子
	 */
	protected class MyAsyncTaskDeleteShare extends AsyncTask<Void, Void, Boolean> {
		
		
		private String circleId;
		private int position ;
		
		public MyAsyncTaskDeleteShare(String circleId,int position) {
			this.circleId = circleId;
			this.position = position;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String resultData = HttpUtils.executeHttpPost("http://www.cloudservice.example/rest/circle/deleteCircle", "id="+circleId);
				// Stores the response in the outer jsonObject field, which onPostExecute reads.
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
			// 在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用，
			// 后台的计算结果将通过该方法传递到UI 线程，并且在界面上展示给用户
			if(result){
				try {
					if(jsonObject.getString("result").equals("200")){
						Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
						detailList.remove(position);
						notifyDataSetChanged();
					}
					else{
						Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}			
			}			
		}

	}
	
	
	
	
	/********删除当前评论************/
	
	protected class MyAsyncTaskDeleteComment extends AsyncTask<Void, Void, Boolean> {
		
		private String commentId;		
		private List<Map<String, String>> commentDataList;
		private CommentListAdapter commentListAdapter;		
		private int commentPosition;
		private int curCirclePosition;//当前评论所在的共享帖子的位置
		private String circleId;
		private String isCredit;
		
		public MyAsyncTaskDeleteComment(List<Map<String, String>> commentDataList,CommentListAdapter commentListAdapter,
					String commentId,int commentPosition,int circlePosition,String circleId) {
			this.commentId = commentId;	
			this.commentPosition = commentPosition;
			this.commentDataList = commentDataList;
			this.commentListAdapter = commentListAdapter;
			this.curCirclePosition = circlePosition;
			this.circleId = circleId;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				//id是commentId
				String resultData = HttpUtils.executeHttpPost("http://www.cloudservice.example/rest/circle/deleteComment", "id="+commentId+"&circleId="+circleId);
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
			// 在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用，
			// 后台的计算结果将通过该方法传递到UI 线程，并且在界面上展示给用户
				try {
					// result is tested first, so jsonObject is only read when the background call
					// produced a parsed response.
					if(result && jsonObject.getString("result").equals("200")){
						Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
						commentDataList.remove(commentPosition);
						commentListAdapter.notifyDataSetChanged();
						
						String oldComments = detailList.get(curCirclePosition).get("comments");
						JSONArray commentsArray = new JSONArray(oldComments);
						JSONArray newCommentsArray = new JSONArray();
						// Copies every element except the deleted index. For example, with three
						// comments and commentPosition 1, elements 0 and 2 remain.
						for(int i=0;i<commentsArray.length();i++){
								if(i!=commentPosition)
									newCommentsArray.put(commentsArray.get(i));
						}
						detailList.get(curCirclePosition).put("comments", newCommentsArray.toString());
						
						
						//读取返回的积分
						if (jsonObject.getJSONObject("data") != null) {	
							isCredit = jsonObject.getJSONObject("data").getString("credit");		
						}
					}
					else{
						Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}			
		}

	}

}
