/*
 * Shows another user's profile page: an info header, a paged list of that user's posts, follow and
 * unfollow, and a chat shortcut. On create it shows a loading state and fetches the user info.
 * Only a successful info response shows the content and starts the first content-page fetch; any
 * failure shows a retry view whose button runs the sequence again. Content pages build up in the
 * list that backs the adapter. A header pull resets paging and reloads, and a footer pull loads
 * the next page. Following posts to the server and, on success, sends a friend-add message over
 * XMPP chat. Network calls run in AsyncTask background threads, and views are touched only in
 * onPostExecute.
 */
package net.fenlalor.cloudapp.moment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.notice.SingleChatActivity;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.tool.MD5Util;
import net.fenlalor.cloudapp.tool.XmppTool;
import net.fenlalor.cloudapp.view.LoadingAndRetryManager;
import net.fenlalor.cloudapp.view.OnLoadingAndRetryListener;
import net.fenlalor.cloudapp.view.PullToRefreshView;
import net.fenlalor.cloudapp.view.RoundImageView;
import net.fenlalor.xml.bean.AddFriendBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicActivity extends BaseActivity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	
	private LoadingAndRetryManager mLoadingAndRetryManager;
	
	private LinearLayout returnBack=null;
	private TextView title=null;
	private LinearLayout more=null;
	
	private PullToRefreshView mPullToRefreshView;
	
	/**
	 * Number of items requested per content page.
	 */
	private int pageSize=15;
	
	/**
	 * Page index sent with each content request, starting at 0. Example: the first load sends
	 * pageNo=0; if that page has items, the next footer pull sends pageNo=1.
	 */
	private int pageNo=0;
	
	/**
	 * The most recently started content task, set in its onPreExecute. A footer pull checks it so
	 * that a second load does not start while one is still running.
	 */
	private MyAsyncTaskGetContent contentTask=null;
	
	private TextView userNameTxt=null;
	private TextView hospitalNameTxt=null;
	private TextView expTxt=null;
	private TextView integralTxt=null;
	private RoundImageView headImage=null;
	private Button isFocusBtn=null;
	private Button sendMessageBtn=null;
	
	/**
	 * Filled from the info response and used as the chat target name and the friend-add recipient
	 * name.
	 */
	private String userName;
	private String userFaceUrl;
	
	//动态列表数据
	List<Map<String,String>> list=new ArrayList<Map<String,String>>();
	
	String[] data=null;
	
	private String userId;
	
	private DynamicListAdapter adapter=null;
	
	private ListView listView=null;
	
	/**
	 * Raw "focus" value from the info response; only the exact string "true" counts as followed.
	 */
	private String isFocus="";
	
	/**
	 * Drives the follow button: true sends unfollow, false sends follow. Only the info response
	 * and successful follow or unfollow calls change it.
	 */
	private Boolean focusState=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic);
		Intent intent=getIntent();
		// Id of the profile owner; every request, the chat intent and the friend-add message
		// target this id.
		userId=intent.getExtras().getString("userId");
		
		
		// Placeholder name until the info response replaces it, so opening chat before that
		// response passes the placeholder.
		userName="待添加";
		
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the list makes tasks that finish later skip adding items (they check for null)
		// and makes a pending header refresh return early.
		if(list!=null){
			list.clear();
			list=null;
		}
	}

	private void initView(){
		returnBack=(LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title=(TextView) findViewById(R.id.title_value);
		title.setText("个人主页");
		more=(LinearLayout) findViewById(R.id.right_button);
		more.setOnClickListener(this);
		more.setVisibility(View.VISIBLE);
		more.getChildAt(0).setBackgroundResource(android.R.color.transparent);
		listView=(ListView) findViewById(R.id.refreshable_dynamic_list);
        // The adapter shares this same list instance. Tasks change the list and then call
        // notifyDataSetChanged instead of passing new data.
        adapter=new DynamicListAdapter(this,list); 
        listView.setAdapter(adapter); 
        mPullToRefreshView=(PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        //设置最后更新时间
        mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
        //重置底部加载状态
        mPullToRefreshView.onFooterRefreshComplete();
        
        headImage=(RoundImageView) findViewById(R.id.headImg);
        headImage.setOnClickListener(this);
        userNameTxt=(TextView) findViewById(R.id.userName);
        hospitalNameTxt=(TextView) findViewById(R.id.hospitalName);
        expTxt=(TextView) findViewById(R.id.exp);
        integralTxt=(TextView) findViewById(R.id.integral);
        
        isFocusBtn=(Button) findViewById(R.id.isFocusBtn);
        isFocusBtn.setOnClickListener(this);
        sendMessageBtn=(Button) findViewById(R.id.sendMessageBtn);
        sendMessageBtn.setOnClickListener(this);
        
        
        // Wraps the pull view in loading, content and retry states. The listener wires the retry
        // button each time the retry view is set up.
        mLoadingAndRetryManager = LoadingAndRetryManager.generate(mPullToRefreshView,
				new OnLoadingAndRetryListener() {
					@Override
					public void setRetryEvent(View retryView) {
						retryRefreashView(retryView);
					}
				});
        refreashView();
	}
	
	private void refreashView(){
		// Loading stays visible until the info task switches to content or to retry.
		mLoadingAndRetryManager.showLoading();
        //获取个人信息
        MyAsyncTaskGetPersonInfo myAsyncTaskGetPersonInfo=new MyAsyncTaskGetPersonInfo();
        myAsyncTaskGetPersonInfo.execute(); 
	}
	
	private void retryRefreashView(View retryView) {
		View retryBtn = retryView.findViewById(R.id.id_btn_retry);
		retryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(DynamicActivity.this, "重新获取内容", Toast.LENGTH_SHORT).show();
				refreashView();
			}
		});
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// After a 1 s delay, a new page is requested only if no content task exists or the last
		// one has finished. Without this check, two loads could send the same pageNo and add
		// duplicate items. The footer is marked complete at once, not when the load ends.
		mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 加载数据
            	try {
            		if(contentTask==null||contentTask.getStatus()==AsyncTask.Status.FINISHED){
            		MyAsyncTaskGetContent myAsyncTaskGetContent=new MyAsyncTaskGetContent();
            		myAsyncTaskGetContent.execute();
            		}
				} catch (Exception e) {
				} 
                mPullToRefreshView.onFooterRefreshComplete();
            }
        }, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
            	// The list is null after onDestroy, so a delayed refresh that fires then does
            	// nothing.
            	if(list==null){
            		return;
            	}
            	// Resetting pageNo and clearing the list before the fetch makes the reload start
            	// again from the first page instead of adding to the old items.
            	pageNo=0;
            	list.clear();
            	adapter.notifyDataSetChanged();
            	MyAsyncTaskGetContent myAsyncTaskGetContent=new MyAsyncTaskGetContent();
        		myAsyncTaskGetContent.execute();
                mPullToRefreshView.onHeaderRefreshComplete("更新于:"
                        + new Date().toLocaleString());
            }
        }, 1000);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.isFocusBtn:
			// A true focusState means the user is already followed, so the click unfollows.
			if (focusState) {
				//关注-->取消关注
				MyAsyncTaskUnFocus myAsyncTaskUnFocus=new MyAsyncTaskUnFocus();
				myAsyncTaskUnFocus.execute();
			}else{
				//关注
					MyAsyncTaskFocus myAsyncTaskFocus=new MyAsyncTaskFocus();
					myAsyncTaskFocus.execute();
				
			}
			break;
		case R.id.sendMessageBtn:
			Intent intent=new Intent();
			intent.putExtra("toUser",userId);
			intent.putExtra("toUserName",userName);
			intent.setClass(DynamicActivity.this, SingleChatActivity.class);
			DynamicActivity.this.startActivity(intent);
			break;
		case R.id.returnBack:
			DynamicActivity.this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 发送添加好友INFO
	 */
	private void sendAddFriendMessage(){
		// When XMPP is not connected, nothing is sent and no message is shown.
		if (XmppTool.isConnected()) {
			try {
				AddFriendBean friendBean=new AddFriendBean();
				
				//创建我自己的对象，获取个人信息
				//获得sp对象,创建我自己的model对象
	    		SharedPreferences sp = this.getSharedPreferences("userInfo", MODE_PRIVATE);
	    		// Builds the sender's own profile from the "userInfo" preferences to fill in the
	    		// sender name and face URL.
	    		UserModel user=new UserModel(sp);
				
				
				friendBean.setTo(userId);
				friendBean.setToName(userName);
				friendBean.setToFaceUrl(userFaceUrl);
				
				friendBean.setFrom(GlobalConst.userId);
				friendBean.setFromName(user.getName());
				friendBean.setFromFaceUrl(user.getHeadImageUrl());
				
				friendBean.setTime(DateUtil.getCurrentTime());
				// The message code is the MD5 of the sender id, the target id and the ADDFRIEND
				// value, so the same pair of users always gets the same code.
				friendBean.setMessageCode(MD5Util.string2MD5(GlobalConst.userId+userId+GlobalConst.MessageCenterEnum.ADDFRIEND.getValue()));
				StreamXMLBean xml=new StreamXMLBean();
				xml.setFriend(friendBean);			
				ChatManager chatManager = XmppTool.getChatManager();
				// The chat address is the target userId at a fixed server host with the "/Smack"
				// resource; no message listener is attached.
				Chat newchat = chatManager.createChat(userId+"@"+"openfire.medcloud.example"+"/Smack", null);
				// The friend bean is wrapped in a StreamXMLBean, turned into XML and sent as the
				// chat message body.
				newchat.sendMessage(XStreamUtil.convertBeanToXML(xml));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "发送消息通知失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	protected class MyAsyncTaskGetContent extends AsyncTask<Void, Void, Boolean>{
        JSONObject jsonObject=null;
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so contentTask already points to
            // this task while it is running.
            contentTask=this;
        }
		
        String resultData=null;  
        @Override  
        protected Boolean doInBackground(Void... params) {  
        	   try {
           		
           		// Query built from pageSize, pageNo and userId. pageNo is read when the task runs,
           		// so a reset made just before execute applies.
           		resultData=HttpUtils.executeHttpGet("http://www.medcloud.example/rest/circle/persondetail"
       					, "pageSize="+pageSize+"&pageNo="+pageNo+"&userId="+userId);
				jsonObject=new JSONObject(resultData);
				
        	} catch (Exception e) {
        		// Any exception, such as a network error or a body that is not JSON, returns
        		// false; onPostExecute then changes nothing.
        		return false;
        	}
        	return true;
        }  
        @Override  
        protected void onProgressUpdate(Void... values) {  
   	        super.onProgressUpdate(values);  
        }  
        @Override  
        protected void onPostExecute(Boolean result){   
        	try {
        		if (result) {
	        		Log.i(getClass().getName(), ""+jsonObject.toString());
	        		// Items are read only when the result is "200". The nested "data" field holds
	        		// the items as a JSON array string, and a value of "null" is skipped.
	        		if(jsonObject.getString("result").equals("200")){
	        			JSONObject page=jsonObject.getJSONObject("data");
	        			
	        			if(page.getString("data")!=null&&!page.getString("data").equals("null")&&!"".endsWith(page.getString("data"))){
	        				//item列表
	        				JSONArray jsonArray=new JSONArray(page.getString("data"));
	        				//有数据时页码加一
	        				if(jsonArray.length()>0){
								// pageNo moves forward only on a non-empty page, so after an empty
								// page the next pull asks for the same page again.
								pageNo++;
	        				}
	    						
	        				for (int i = 0; i < jsonArray.length(); i++) {
								Map<String, String> map=new HashMap<String, String>();
								
								JSONObject jsonObjectTemp=jsonArray.getJSONObject(i);
								map.put("circleId", jsonObjectTemp.getString("id"));
								map.put("name", jsonObjectTemp.getString("name"));
								map.put("delHtmlTagContent", jsonObjectTemp.getString("delHtmlTagContent"));
								map.put("convertTime", jsonObjectTemp.getString("convertTime"));
								// Some keys are renamed while copying: "appoint" is stored as
								// convertContent and "faceUrl" as headImgSrc. A missing field
								// throws JSONException, and that ends the loop.
								map.put("convertContent", jsonObjectTemp.getString("appoint"));
								map.put("headImgSrc", jsonObjectTemp.getString("faceUrl"));
								map.put("imgSrc", jsonObjectTemp.getString("imgSrc"));
								map.put("typeName", jsonObjectTemp.getString("typeName"));
								
								// The null check covers a task that finishes after onDestroy has
								// nulled the list.
								if(list!=null){
									list.add(map);
								}
							}
	        			}
        			
	        			// Called for any "200" response, even when no items were added.
	        			adapter.notifyDataSetChanged();
	        			
		        	}
        			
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
	
	
	protected class MyAsyncTaskGetPersonInfo extends AsyncTask<Void, Void, Boolean>{
        JSONObject jsonObject=null;

        String resultData=null;  
        
        @Override  
        protected Boolean doInBackground(Void... params) {  
        	   try {
           		// The info request sends only the userId.
           		resultData=HttpUtils.executeHttpGet("http://www.medcloud.example/rest/user/detail"
       					, "&userId="+userId);
				jsonObject=new JSONObject(resultData);
				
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
        protected void onPostExecute(Boolean result){
        		if(result){
        			try {
        				Log.i(getClass().getName(), ""+jsonObject.toString());
        				if(jsonObject.getString("result").equals("200")){
        					// The content view appears only for a "200" result; every other
        					// outcome below shows the retry view.
        					mLoadingAndRetryManager.showContent();
        					JSONObject data=jsonObject.getJSONObject("data");
							userNameTxt.setText("姓名："+data.getString("userName"));
							hospitalNameTxt.setText("医院："+data.getString("hospitalName"));
							expTxt.setText("经验："+data.getString("totalExperience"));
							integralTxt.setText("积分："+data.getString("totalCredit"));
							userName=data.getString("userName");
							userFaceUrl=data.getString("faceUrl");
							isFocus=data.getString("focus");//"true" 已关注 , "false 没有关注"
							
							focusState=true;
							System.out.println("isFocus:"+isFocus);
							// Any value other than "true" counts as not followed.
							if (isFocus.equals("true")) {
								isFocusBtn.setText("取消关注");
								focusState=true;
							}else{
								isFocusBtn.setText("关注");
								focusState=false;
							}
							//判断是否为自己
							if(data.getString("userId")!=null&&data.getString("userId").equals(GlobalConst.userId)){
								isFocusBtn.setVisibility(View.GONE);
								sendMessageBtn.setVisibility(View.GONE);
							}
							
							String headImg=data.getString("faceUrl");
							ImageLoader imageLoader=new ImageLoader(DynamicActivity.this);
							imageLoader.DisplayImage(headImg, headImage);
							
	        			adapter.notifyDataSetChanged();
	        			// The first content page is requested only here, after the info succeeds,
	        			// so a failed info fetch also leaves the list empty.
	        			MyAsyncTaskGetContent myAsyncTaskGetContent=new MyAsyncTaskGetContent();
	            		myAsyncTaskGetContent.execute();
	        				
        				}else {
        					// A non-200 result, a JSON error or a failed request all show retry
        					// and the same toast.
        					mLoadingAndRetryManager.showRetry();
        					Toast.makeText(DynamicActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
						}
			        			
			        } catch (JSONException e) {
			        	mLoadingAndRetryManager.showRetry();
			            e.printStackTrace();
			            Toast.makeText(DynamicActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
				}        
        		}else {
					mLoadingAndRetryManager.showRetry();
					Toast.makeText(DynamicActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
				}
        }
    }
	
	/**
	 * 添加关注
	 *
	 */
	private class MyAsyncTaskFocus extends AsyncTask<Void, Void, Boolean>{
        JSONObject jsonObject=null;

        String resultData=null;  
        
        @Override  
        protected Boolean doInBackground(Void... params) {  
        	   try {
           		resultData=HttpUtils.executeHttpPost("http://www.medcloud.example/rest/friend/add"
       					, "friendsId="+userId);
				jsonObject=new JSONObject(resultData);
        	} catch (Exception e) {
        		return false;
        	}
        	return true;
        }  
        
        @Override  
        protected void onPostExecute(Boolean result){
        	// optString returns an empty string when "result" is missing, so a response without it
        	// simply counts as failure. On failure the button, the state and the chat all stay
        	// unchanged, with no message.
        	if(result && "200".equals(jsonObject.optString("result"))){
        		isFocusBtn.setText("取消关注");
					focusState=true;
				Toast.makeText(DynamicActivity.this, "关注成功", Toast.LENGTH_SHORT).show();
				//XMPP添加好友
				sendAddFriendMessage();
        	}
            super.onPostExecute(result);
        }
    }
	
	/**
	 * 取消关注
	 *
	 */
	private class MyAsyncTaskUnFocus extends AsyncTask<Void, Void, Boolean>{
        JSONObject jsonObject=null;

        String resultData=null;  
        
        @Override  
        protected Boolean doInBackground(Void... params) {  
        	   try {
           		resultData=HttpUtils.executeHttpPost("http://www.medcloud.example/rest/friend/delete"
       					, "friendsId="+userId);
				jsonObject=new JSONObject(resultData);
        	} catch (Exception e) {
        		return false;
        	}
        	return true;
        }  
        
        @Override  
        protected void onPostExecute(Boolean result){
        	// On success only the button and state are updated; no XMPP message is sent for an
        	// unfollow.
        	if(result && "200".equals(jsonObject.optString("result"))){
        		isFocusBtn.setText("关注");
					focusState=false;
				Toast.makeText(DynamicActivity.this, "取消关注成功", Toast.LENGTH_SHORT).show();
        	}
            super.onPostExecute(result);
        }
    }
}
