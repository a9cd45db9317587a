/*
 * Shows the members of one group, fetched from the server by group id, as a list where tapping a
 * row opens a one-to-one chat with that member. For the group's creator, the title's right button
 * opens a menu whose only entry switches the list into an edit mode with checkboxes. In edit mode
 * the back button becomes a confirm button and the right button becomes cancel. Confirming asks
 * the server to remove the checked users, drops them from the shared member list and returns to
 * show mode. The state that moves between modes is held in `currentMode`, `selectedUserId` and the
 * adapter currently set on the list.
 */
package net.fenlalor.cloudapp.notice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.EquipMoreAdapter;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout returnBack=null;
	private TextView title=null;
	private LinearLayout titleRightBtn=null;
	private PopupWindow popupWindow;
    private View clickOnPopView=null;
    private ListView groupMemberList;
    private GroupMemberAdapter adapter;
	/**
	 * Entries for the popup menu; `showMenu` clears and rebuilds it each time.
	 */
	private List<Map<String, String>> listGetTag = new ArrayList<Map<String, String>>();
	/**
	 * One map per member with keys userId, name, headImg, hospital and depart, shared with every
	 * adapter this activity creates.
	 */
	private List<Map<String, Object>> listGetMember = new ArrayList<Map<String, Object>>();
	/**
	 * User ids checked in edit mode. They are joined into the removal request and emptied by
	 * `setNormalMode`.
	 */
	private ArrayList<String> selectedUserId=new ArrayList<String>(); 
	private String groupId;
	/**
	 * Read from the launching intent, defaulting to false. Only when true is the right title
	 * button shown and wired to `onClick`.
	 */
	private Boolean isCreateUser;
	/**
	 * Either "showMode" or "editMode". It decides what both title buttons do in `onClick`.
	 */
	private  String currentMode;
	private GroupMemberAdapter.OnItemClickListener onMemberClick;
	@SuppressWarnings("deprecation")
	private void initView(){
		returnBack=(LinearLayout)findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(LinearLayout.VISIBLE);		
		
		title=(TextView)findViewById(R.id.title_value);
		title.setText("群成员");
		
		if(isCreateUser){
		titleRightBtn=(LinearLayout)findViewById(R.id.right_button);
		titleRightBtn.setOnClickListener(this);
		Button btnFinish = (Button) titleRightBtn.getChildAt(0);
		btnFinish.setText("更多");
		btnFinish.setBackgroundResource(android.R.color.transparent);
		titleRightBtn.setVisibility(LinearLayout.VISIBLE);	
		}
		// The popup opened by `showMenu` is anchored to the right title button, which is only set
		// up for the group's creator.
		clickOnPopView=titleRightBtn;
		
		groupMemberList=(ListView)findViewById(R.id.groupMemberList);		
		this.adapter=new GroupMemberAdapter(this, this.listGetMember,false);
		groupMemberList.setAdapter(adapter);          		    
		// Handed to the edit-mode adapter that showMenu makes.
		onMemberClick = new GroupMemberAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(CheckBox checkBox,int position,boolean isChecked) {
				String userId=(String) listGetMember.get(position).get("userId");
				if(isChecked){
					checkBox.setChecked(false);
					selectedUserId.remove(userId);					
				}else{
					checkBox.setChecked(true);
					selectedUserId.add(userId);
				}
				if(selectedUserId.size()>0){
					returnBack.setEnabled(true);
					((Button) returnBack.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));	
				}else{
					returnBack.setEnabled(false);
					((Button) returnBack.getChildAt(0)).setTextColor(getResources().getColor(R.color.gray));	
				}
			}
		};
		groupMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// 准备到聊天界面的附带参数
				Intent intent=new Intent();				
				// The chat screen receives the member's id, name and avatar url from the tapped
				// row's map.
				intent.putExtra("toUser", (String) listGetMember.get(position).get("userId"));
				intent.putExtra("toUserName", (String) listGetMember.get(position).get("name"));
				intent.putExtra("toUserFaceUrl", (String) listGetMember.get(position).get("headImg"));		
				intent.setClass(GroupMemberActivity.this, SingleChatActivity.class);
				startActivity(intent);
			}
		});		
	}
		
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// In show mode this button leaves the screen. In edit mode it is the confirm button,
			// only enabled while something is selected, so it asks before deleting.
			case R.id.returnBack:
				if("showMode".equals(currentMode)){
					finish();
				}else{
					showDeleteDialog();
				}				
				break;
			case R.id.right_button:
				// In edit mode the right button reads 取消 and discards the selection by restoring
				// show mode.
				if("showMode".equals(currentMode)){
					showMenu();
				}else{
					setNormalMode();
				}				
				break;
		}		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_mumber);
		groupId=getIntent().getStringExtra("groupId");
		isCreateUser=getIntent().getBooleanExtra("isCreateUser", false);
		currentMode="showMode";
		initView();
		// The member list starts empty and is filled when this request completes.
		new MyAsyncTaskGetGroupMember().execute();	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The lists are nulled here, which is why both tasks check them for null before touching
		// them after a late response.
		if (listGetTag != null) {
			listGetTag.clear();
			listGetTag=null;
		}
		if (listGetMember != null) {
			listGetMember.clear();
			listGetMember=null;
		}	
		if (selectedUserId != null) {
			selectedUserId.clear();
			selectedUserId=null;
		}	
	}
	protected class MyAsyncTaskGetGroupMember extends
			AsyncTask<Void, Void, Boolean> {
		private String resultData;
		private JSONObject jsonObject;

		public MyAsyncTaskGetGroupMember() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Performs a GET on the member-list endpoint with the group id appended.
				resultData = HttpUtils
						.executeHttpGet("https://api.service.example/rest/group/memberlist/"+groupId,
								"");			
				jsonObject = new JSONObject(resultData);

			} catch (Exception e) {
				// Any network or parse failure returns false, so `jsonObject` is only read after a
				// successful parse because of the short-circuit in `onPostExecute`.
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
			try {
				// The server's "result" field is compared as the string "200". Any other value
				// leaves the list unchanged.
				if (result
						&& jsonObject.getString("result").equals(
								"200")) {
					JSONArray data = new JSONArray(jsonObject.getString("data"));	
					for (int i = 0; i < data.length(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						JSONObject jsonObjectTemp = data.getJSONObject(i);
						map.put("userId", jsonObjectTemp.getString("userId"));
						map.put("name", jsonObjectTemp.getString("name"));
						map.put("headImg", jsonObjectTemp.getString("faceUrl"));
						// hospital and depart keep whatever type the JSON holds, since `get` is
						// used rather than `getString`. The adapter later casts them to String.
						map.put("hospital", jsonObjectTemp.get("hopistalName"));
						map.put("depart", jsonObjectTemp.get("departmentName"));
						if (listGetMember != null) {
							listGetMember.add(map);
						}
					}
					System.out.println(data);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * The request is only sent when the user confirms. Cancel just closes the dialog and keeps
	 * edit mode and the selection.
	 */
	private void showDeleteDialog(){
		AlertDialog dialog = new AlertDialog.Builder(GroupMemberActivity.this)
				.setTitle("确定要删除所选成员吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new MyAsyncTaskDeleteMember().execute();	
					}
				})
				.setNegativeButton("取消",null).show();
			dialog.show();
	}
	// 请求服务端删除所选成员, 提示并恢复普通模式
	protected class MyAsyncTaskDeleteMember extends
			AsyncTask<Void, Void, Boolean> {
		private String resultData;
		private JSONObject jsonObject;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The body sends the selected ids comma-joined. For example, ids a and c are sent
				// as "members=a,c".
				resultData = HttpUtils.executeHttpPost("https://api.example/rest/group/removemember/" + groupId,
						"members=" + android.text.TextUtils.join(",", selectedUserId));
				// Succeeds only when the response parses and its "result" is "200". Any exception
				// counts as failure.
				return "200".equals(new JSONObject(resultData).getString("result"));
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure nothing changes, so the screen stays in edit mode with the same
			// selection.
			if (result && selectedUserId != null && listGetMember != null) {
				Toast.makeText(GroupMemberActivity.this, selectedUserId.toString(), Toast.LENGTH_SHORT).show();
				// Walks backwards so a removal never shifts an index not yet visited. For example,
				// with a,b,c and a,c selected: i=2 removes c, i=1 keeps b, i=0 removes a, leaving
				// [b].
				for (int i = listGetMember.size() - 1; i >= 0; i--)
					if (selectedUserId.contains(listGetMember.get(i).get("userId"))) listGetMember.remove(i);
				setNormalMode();
			}
		}
	}	
	@SuppressWarnings("deprecation")
	private void setNormalMode(){
		// A fresh checkbox-free adapter is set, so the checked states held by the edit-mode
		// adapter are dropped along with it.
		this.adapter=new GroupMemberAdapter(this, this.listGetMember,false);
		groupMemberList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		currentMode="showMode";
		Button btnFinish = (Button) titleRightBtn.getChildAt(0);
		btnFinish.setText("更多");
		
		Button btnDone = (Button) returnBack.getChildAt(0);
		btnDone.setText("");
		returnBack.setBackgroundResource(R.drawable.selector_title_return_button);
		returnBack.setEnabled(true);
		((Button) returnBack.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
		// Cleared last, after the Toast in the delete task has already shown the removed ids.
		selectedUserId.clear();		
	}
	
	@SuppressWarnings("deprecation")
	private void showMenu(){
		View popupWindow_view =getLayoutInflater().inflate(R.layout.popwindow_study,
				null, false);
		// `CommonUtils` builds and shows the popup for this inflated view, and the reference is
		// kept so the handlers below can dismiss it.
		popupWindow= CommonUtils.showPopwindowList(popupWindow_view, clickOnPopView);
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
			// Touching the popup's view closes it. Returning false leaves the touch unconsumed.
			public boolean onTouch(View v, MotionEvent event) {
				if(popupWindow!=null&&popupWindow.isShowing()){
					popupWindow.dismiss();
					popupWindow=null;
				}				
				return false;
			}
		});		
		listGetTag.clear();
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", "1");
		map.put("name", "删除成员");
		listGetTag.add(map);
		
		final ListView mListView=(ListView) popupWindow_view.findViewById(R.id.studyPictureTagListView);
		EquipMoreAdapter moreAdapter = new EquipMoreAdapter(
				this, listGetTag);
		mListView.setAdapter(moreAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				String type=listGetTag.get(position).get("id");
				// The only menu entry, id "1", installs a checkbox adapter over the same member
				// list and gives it `onMemberClick`.
				if("1".equals(type)){
					adapter=new GroupMemberAdapter(GroupMemberActivity.this, listGetMember,true);
					adapter.setOnItemClickListener(onMemberClick);
					groupMemberList.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					currentMode="editMode";
					
					Button btnFinish = (Button) titleRightBtn.getChildAt(0);
					btnFinish.setText("取消");
					
					Button btnDone = (Button) returnBack.getChildAt(0);
					btnDone.setText("完成");
					returnBack.setBackgroundResource(android.R.color.transparent);
					// The confirm button starts disabled because nothing is selected yet, and
					// `onMemberClick` enables it.
					returnBack.setEnabled(false);
					((Button) returnBack.getChildAt(0)).setTextColor(getResources().getColor(R.color.gray));
				}
				// Closes the popup after any entry is chosen.
				popupWindow.dismiss();					
			}
			});
	}
}
