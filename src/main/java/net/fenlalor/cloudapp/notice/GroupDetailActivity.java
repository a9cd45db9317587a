/*
 * Shows one group's details, loaded from the server using the "groupId" extra, and lets the user
 * quit or dismiss the group, ask to join, invite friends or edit the group's profile. onCreate
 * binds the views in initView and then starts MyAsyncTaskGetGroupDetail. That task's onPostExecute
 * fills the header, sets isCreateUser and isGroupMember, and fills the member lists that the click
 * handlers and the other tasks rely on. Clicks are dispatched in onClick. Results from the invite
 * and edit screens come back through onActivityResult under request codes 20 and 10. Each network
 * task runs its HTTP call in doInBackground and judges success by a "result" field equal to "200"
 * in onPostExecute.
 */
package net.fenlalor.cloudapp.notice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.SelectFriendsActivity;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.NoticeFragment;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout returnBack=null;				//返回按钮
	private TextView title=null;						//标题
	
	private LinearLayout addGroupMemberBtn = null; 		//邀请按钮
	
	private ImageView groupImage; 					//群头像
	private TextView  groupName;						//群名称
	private TextView groupIdView;						//群组编号
	private TextView groupIntroduce;					//群组简介
	private TextView groupMenberCount;					//群成员数量
	
	private LinearLayout  GroupMember = null;			//群成员列表入口布局
	private GridView GroupMemberGridView = null;		//群成员列表
	private Button  AuthorityBtn = null;				//管理权限按钮
	private View editGroupInfo;							//编辑群资料
	
	/**
	 * Backed by the same groupMemberList instance, so notifyDataSetChanged is enough to show new
	 * members without setting the adapter again.
	 */
	private GroupDetailAdapter adapter = null;
	/**
	 * Shared by every onClick branch; each branch builds a new Intent into it before use.
	 */
	private Intent intent=null;
	
	private String groupId;								//群组id
	private String groupImageUrl;						//群头像的URL						
	private String textGroupName;						//群名称		
	private String textGroupDesc;						//群简介
	private String creatUserId;                        //群的创建者Id
	
	/**
	 * Holds at most the first five members from the detail response; allGoupMemberList gets every
	 * member and drives the count and the membership check.
	 */
	List<Map<String,String>> groupMemberList = new ArrayList<Map<String,String>>();    //要显示的群成员(头像和身份ID)
	List<Map<String,String>> allGoupMemberList = new ArrayList<Map<String,String>>();  //所有的群成员(头像和身份ID)
	
	/**
	 * Stays at these defaults until the detail load finishes, so an early AuthorityBtn click
	 * behaves as for a non-creator member and opens the quit dialog.
	 */
	private Boolean isCreateUser = false;      //判断是否是创建者
	private Boolean isGroupMember = true;    //判断是否是群组成员
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_group_detail);
		
		groupId = this.getIntent().getStringExtra("groupId");

		initView();
	
		// Started after initView because its onPostExecute writes into the views and the adapter
		// that initView creates.
		new MyAsyncTaskGetGroupDetail().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// After the lists are nulled, the detail task's onPostExecute skips adding members and
		// skips the count and membership block, because it checks both lists for null.
		if(groupMemberList != null)
		{
			groupMemberList.clear();
			groupMemberList=null;
		}
		
		if(allGoupMemberList != null)
		{
			allGoupMemberList.clear();
			allGoupMemberList = null;
			
		}
		
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);		
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
				
		title = (TextView) findViewById(R.id.title_value);		
		title.setText("群详情");
		
		addGroupMemberBtn = (LinearLayout) findViewById(R.id.right_button);
		addGroupMemberBtn.setOnClickListener(this);
		((Button)addGroupMemberBtn.getChildAt(0)).setText("邀请");
		((Button)addGroupMemberBtn.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
		addGroupMemberBtn.setVisibility(View.VISIBLE);
		
		groupImage = (ImageView)findViewById(R.id.group_image);
		groupName = (TextView)findViewById(R.id.group_name);
		groupIdView = (TextView)findViewById(R.id.group_id);
		groupIntroduce = (TextView)findViewById(R.id.groupIntroduce);
		groupMenberCount = (TextView)findViewById(R.id.GroupMemberNum);
		
		

		GroupMember= (LinearLayout) findViewById(R.id.GroupMember);	
		GroupMember.setOnClickListener(this);		
		GroupMemberGridView = (GridView) findViewById(R.id.GroupMemberGridView);
		// The adapter receives the list reference itself, so later adds to groupMemberList are
		// visible to it.
		adapter = new GroupDetailAdapter(this,groupMemberList);
		GroupMemberGridView.setAdapter(adapter);
		
		// Opens the member screen on ACTION_DOWN and returns false, so the GridView still gets the
		// rest of the gesture.
		GroupMemberGridView.setOnTouchListener(new View.OnTouchListener(){
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					Intent intent = new Intent();
					intent.setClass(GroupDetailActivity.this, GroupMemberActivity.class);
					intent.putExtra("isCreateUser", isCreateUser);
					intent.putExtra("groupId",groupId);
					startActivity(intent);
				}
				return false;
			}
		});
		
		AuthorityBtn = (Button) findViewById(R.id.AuthorityBtn);
		AuthorityBtn.setOnClickListener(this);
		
		editGroupInfo = findViewById(R.id.edit_groupinfo);
		editGroupInfo.setOnClickListener(this);
	}
	
	/**
	 * 页面Action Bar和按钮的点击响应
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.AuthorityBtn:
			// Members see a confirmation dialog whose title differs for the creator. Non-members
			// send a join request right away, with no dialog.
			if(isGroupMember)
			{
				String titleValue = "确定要退出该群吗？";
				if(isCreateUser)
					titleValue = "确定要解散该群吗？";
				showQuitDialog(titleValue);
			}
			else
			{
				new MyAsyncTaskJoinGroup().execute();
			}
			break;							
		// Request code 20 is matched in onActivityResult, where the selected ids become an invite
		// call.
		case R.id.right_button:			//邀请
			intent = new Intent();
			intent.setClass(this, SelectFriendsActivity.class);
			intent.putExtra("type", "groupInvite");
			
			startActivityForResult(intent,20);
			break;	
		case R.id.GroupMember:	//群成员
			intent = new Intent();
			intent.setClass(this, GroupMemberActivity.class);
			intent.putExtra("isCreateUser",isCreateUser);
			intent.putExtra("groupId",groupId);
			startActivity(intent);
			break;	
			
		// Passes the values from the detail load so the editor starts pre-filled; request code 10
		// routes its result back to the header refresh.
		case R.id.edit_groupinfo:
			intent=new Intent();
			intent.setClass(GroupDetailActivity.this, AddGroupActivity.class);
			intent.putExtra("mode", "edit");
			intent.putExtra("groupId", groupId);
			intent.putExtra("groupImageUrl", groupImageUrl);
			intent.putExtra("groupName", textGroupName);
			intent.putExtra("groupDesc", textGroupDesc);
			
			startActivityForResult(intent, 10);
			break;
			
		default: 
			break;
		} 
	}
	
	/**
	 * The confirm button starts MyAsyncTaskQuitGroup, which reads isCreateUser when it runs to
	 * choose between dismissing and quitting.
	 */
	private void showQuitDialog(String title)
	{
		Dialog builder = new AlertDialog.Builder(this)
        .setTitle(title)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override   
            public void onClick(DialogInterface dialog, int which) {
            	new MyAsyncTaskQuitGroup().execute();
            }
        })
        .setNegativeButton("取消", null)       
       .show();	     
		builder.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK returns are handled; cancelled child screens leave the page unchanged.
		if(resultCode == Activity.RESULT_OK)
		{
		    if(requestCode == 10)
		    {
		    	String url = data.getStringExtra("groupImageUrl");
		    	// Reloads the image only when the editor returns a URL different from the one kept
		    	// from the detail load.
		    	if(!groupImageUrl.equals(url))
		    	{
		    		groupImageUrl = url;
		    		ImageLoader imageLoader = new ImageLoader(this);
					imageLoader.DisplayImage(groupImageUrl, groupImage);
		    	}
		    	textGroupName = data.getStringExtra("groupName");
		    	groupName.setText(textGroupName);
		    	
		    	// The description comes back under the "groupdesc" key.
		    	textGroupDesc = data.getStringExtra("groupdesc");
		    	groupIntroduce.setText(textGroupDesc);
		    }
		    else if(requestCode == 20)
		    {		    	
		    	ArrayList<String> selectedList = data.getStringArrayListExtra("selectIds");
				
				// Builds a comma-separated id list: ["a","b"] becomes "a,b," and the trailing
				// comma is cut to give "a,b". Empty or null lists are skipped, so the substring
				// never runs on an empty string.
				if(selectedList != null && selectedList.size() > 0 )
				{
					String members = "";
					for (String string : selectedList) {
						members = members + string +",";
					}
					members = members.substring(0, members.length()-1);
					new MyAsyncTaskInviteFriends(members).execute();
				}
		    }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sends the chosen friend ids to the group invite endpoint and reports the outcome with a
	 * toast.
	 */
	protected class MyAsyncTaskInviteFriends extends AsyncTask<Void, Void, Boolean> {
        private JSONObject jsonObject;
        private String resultData;
        private String members;
		
		public MyAsyncTaskInviteFriends(String members)
        {
			this.members = members;
        }
		
		@Override
        protected Boolean doInBackground(Void... params) {

            try {
                // The form body carries the group id and the comma-joined member ids built in
                // onActivityResult.
                resultData = HttpUtils.executeHttpPost("http://api.example/rest/group/invite/", "groupId="+groupId+"&members="+members);            	                
                jsonObject = new JSONObject(resultData);                      
            } catch (Exception e) {
                // Any exception, whether from the network call or from a reply that is not JSON,
                // becomes false and leads to the failure toast.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Exceptions here, such as a reply without a "result" key, are swallowed and show no
            // toast.
            try {
                if (success) {
                	if(!jsonObject.getString("result").equals("200"))
                	{
                		Toast.makeText(GroupDetailActivity.this, "邀请失败", Toast.LENGTH_SHORT).show();
                	}
                	else
                	{
                		Toast.makeText(GroupDetailActivity.this, "邀请成功", Toast.LENGTH_SHORT).show();
                	}
                }
                else
                {
                	Toast.makeText(GroupDetailActivity.this, "邀请失败", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
            	
            }
        }
    }
	
	/**
	 * Loads the group's profile, the creator, the member list and the current user's role, then
	 * fills the page and sets the state flags the click handlers read.
	 */
	protected class MyAsyncTaskGetGroupDetail extends AsyncTask<Void, Void, Boolean> {
        private JSONObject jsonObject;
        private String resultData;
		
		@Override
        protected Boolean doInBackground(Void... params) {

            try {
                // GET with the group id in the path and no query parameters.
                resultData = HttpUtils.executeHttpGet("http://api.example/rest/group/detail/" + groupId, "");            	                
                System.out.println(resultData);
                jsonObject = new JSONObject(resultData);                      
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                if (success) {
                	// A non-200 result leaves the page unchanged with no toast; only transport or
                	// parse failures show the error toast.
                	if(jsonObject.getString("result").equals("200"))
                	{
                		// From here on, jsonObject refers to the inner "data" object, which is
                		// where the later reads of memberList and role come from.
                		jsonObject = jsonObject.getJSONObject("data");
                		
                		// 群头像URL
                		groupImageUrl= jsonObject.getString("coverUrl");
                		ImageLoader imageLoader = new ImageLoader(GroupDetailActivity.this);
						imageLoader.DisplayImage(groupImageUrl, groupImage);						
                		
                		textGroupName = jsonObject.getString("groupName");			
                		groupName.setText(textGroupName);
                		
                		groupIdView.setText(jsonObject.getString("id"));
                		
                		textGroupDesc = jsonObject.getString("groupdesc");
                		// An empty description leaves the layout's default text in place.
                		if(!textGroupDesc.isEmpty())
                			groupIntroduce.setText(textGroupDesc);                		                		
                		
                		creatUserId = jsonObject.getString("createUser"); 
                		
                		// The current user comes from the "userInfo" preferences; being the
                		// creator is a plain string comparison of user ids.
                		SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                		UserModel user = new UserModel(sp);
                		if(user.getUserId().equals(creatUserId))
                		{
                			isCreateUser = true;
                			AuthorityBtn.setText("解散该群");
                			editGroupInfo.setVisibility(View.VISIBLE);
                		}
                		else
                		{
                			isCreateUser = false;
                			AuthorityBtn.setText("退出该群");
                			editGroupInfo.setVisibility(View.GONE);
                		}
                		
                		// memberList is read as a string and parsed again into an array.
                		JSONArray data = new JSONArray(jsonObject.getString("memberList"));
                		
                		
                		// Every map holds headImg, userId and userName, and the same map object
                		// goes into both lists. With 8 members, the grid gets i = 0 to 4 (five
                		// maps) and the count shows 8.
                		for (int i = 0; i<data.length(); i++) {
                			Map<String,String> map = new HashMap<String, String>();
                			JSONObject jsonObjectTemp = data.getJSONObject(i);
                	
                			map.put("headImg", jsonObjectTemp.getString("faceUrl"));
                			map.put("userId", jsonObjectTemp.getString("userId"));
                			map.put("userName", jsonObjectTemp.getString("name"));
                			if(i < 5 && groupMemberList != null)
                				groupMemberList.add(map);
                			if(allGoupMemberList != null)
                				allGoupMemberList.add(map);
                		}
                		
                		adapter.notifyDataSetChanged();
                		if(allGoupMemberList != null)
                		{
                			groupMenberCount.setText(String.valueOf(allGoupMemberList.size()));
                			// Read only while the lists still exist. If "role" is missing, getInt
                			// throws and the catch below runs, leaving the updates made above in
                			// place.
                			int role = jsonObject.getInt("role");
                			
                			
                			
                			// A user absent from the member list gets the join button and loses
                			// the invite button. A listed user whose role is -1 is shown as
                			// pending, with the button disabled.
                			if(!CheckUtils.isGroupMember(allGoupMemberList, user.getUserId()))
                			{
                				isGroupMember = false;
                				AuthorityBtn.setText("申请加入");
                				addGroupMemberBtn.setVisibility(View.GONE);
                			}
                			else if(role == -1)
                			{
                				AuthorityBtn.setText("等待批准");
                				AuthorityBtn.setEnabled(false);
                			}
                		}
                		
                	}
                }
                else
                {
                	Toast.makeText(GroupDetailActivity.this, "获取群详情失败", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
				e.printStackTrace();
			}
        }
   }
	
	/**
	 * Dismisses the group for its creator or leaves it for a member. On success it closes the page
	 * and reports RESULT_OK to the caller.
	 */
	protected class MyAsyncTaskQuitGroup extends AsyncTask<Void, Void, Boolean>{
		private JSONObject jsonObject;
        private String resultData;
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// isCreateUser, set by the detail load, picks the dismiss endpoint or the quit
			// endpoint; both post with an empty body.
			if(isCreateUser){
				try {
					resultData = HttpUtils.executeHttpPost("http://api.example/rest/group/dismiss/" + groupId, "");            	                
	                jsonObject = new JSONObject(resultData);     
	                return true;
				} catch (Exception e) {
					e.printStackTrace();
	                return false;
	            }
			}
			else
			{
				try {
					resultData = HttpUtils.executeHttpPost("http://api.example/rest/group/quit/" + groupId, "");            	                
	                jsonObject = new JSONObject(resultData);    
	                return true;
				} catch (Exception e) {
					e.printStackTrace();
	                return false;
	            }
			}
			
		}
	
		@Override
        protected void onPostExecute(final Boolean success) {
            try {
                if (success) {
                	if(jsonObject.getString("result").equals("200"))     
                	{
                		// Raises the static refresh flag on NoticeFragment before closing, so the
                		// group's removal can be picked up there.
                		NoticeFragment.needRefresh = true;
                		setResult(Activity.RESULT_OK);  
                		finish();
                	}
                	else
                	{
                		Toast.makeText(GroupDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                	}
                }
                else
                {
                	Toast.makeText(GroupDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            	
            }
        } 
	}
	
	/**
	 * Sends a join request for the current user. On success it puts the button into the same
	 * pending state that role -1 produces in the detail load.
	 */
	protected class MyAsyncTaskJoinGroup extends AsyncTask<Void, Void, Boolean>{
		private JSONObject jsonObject;
        private String resultData;
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				resultData = HttpUtils.executeHttpPost("http://api.example/rest/group/join/" + groupId, "");            	                
	            jsonObject = new JSONObject(resultData);     
	            return true;
			} catch (Exception e) {
				return false;
	        }	
		}
	
		@Override
        protected void onPostExecute(final Boolean success) {
            try {
                if (success) {
                	if(jsonObject.getString("result").equals("200"))     
                	{
                		// Disabling the button stops a second request from being sent from this
                		// page.
                		Toast.makeText(GroupDetailActivity.this, "已向管理员发出请求", Toast.LENGTH_SHORT).show();
                		AuthorityBtn.setText("等待批准");
        				AuthorityBtn.setEnabled(false);
                	}
                	else
                	{
                		Toast.makeText(GroupDetailActivity.this, "申请失败", Toast.LENGTH_SHORT).show();
                	}
                }
                else
                {
                	Toast.makeText(GroupDetailActivity.this, "申请失败", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            	
            }
        } 
	}			
}
