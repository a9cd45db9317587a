/*
 * Shows the group list or the tag list for one file type, read from the launching intent's flags,
 * and lets the user open, add, rename, delete and upload items. initView wires the views and
 * listeners, then calls setDisplayMode, which switches between the group grid and the tag list and
 * starts MyAsyncTaskGetGroupOrTag when the shown list is empty. The background tasks call the
 * server and then change groupList or tagList in place on the UI thread, and both adapters read
 * those same lists. A successful group load appends a blank row that acts as the add cell. A long
 * press enters a selection mode, and getChoiceIds collects the checked groups for rename or
 * delete.
 */
package net.fenlalor.cloudapp.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.UploadAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	
	/**
	 * The same value is sent to the server as the type parameter and is used as the request code
	 * when picking video, audio or attachments.
	 */
	private int currentPage; // 文件类型标识：2图片，3附件，4视频，5音频

	/**
	 * Each row holds id, titleName and url, and getChoiceIds and the delete task also read a
	 * stateChoice key from it. groupAdapter wraps this exact instance, so rows are changed in
	 * place.
	 */
	private List<Map<String, String>> groupList = new ArrayList<Map<String, String>>();
	/**
	 * Each tag row holds only titleName, and tagAdapter wraps this instance in the same way.
	 */
	private List<Map<String, String>> tagList = new ArrayList<Map<String, String>>();
	private GridView groupGridView; //显示分组的GridView
	private ListView tagGridView;  //显示标签的ListView
	private TextView titleName; // 标题名
	private TextView group; // 分组
	private TextView tag; // 标签
	private GridViewAdapter groupAdapter; //分组数据适配器
	private GridViewAdapter tagAdapter;   //标签数据适配器
	private LinearLayout titleRightButton; // 标题右侧的添加按钮
	private LinearLayout returnBack;	// 标题返回按钮

	/**
	 * Holds 0 while the group grid is shown and 1 for the tag list. onItemClick reads it to choose
	 * which list a tapped position indexes.
	 */
	private int currentMode; 
	/**
	 * This is the index of the last checked group found by getChoiceIds. Rename reads and writes
	 * this row, so it only points at the right group when exactly one is checked.
	 */
	private int choicePosition;
	
	private Intent intent = null;
	/**
	 * Stops a second group fetch from starting while one is pending. It is cleared in the task's
	 * onPostExecute for mode 0, whether the fetch succeeded or failed.
	 */
	private boolean groupLoading = false; // 分组列表是否正在加载
	
	private EditText search = null;     //搜索框
	private View searchView = null;     //搜索框所在布局
	private View groupTagView = null;   //分组标签切换按钮
	private View cloudBottomTool = null; //功能按钮区域
	
	private LinearLayout confirmLayout = null;
	private Button deleteBtn = null; // 删除按钮
	private Button renameBtn = null; // 重命名按钮
	private Button cancelBtn=null;// 取消按钮
	
	private boolean isShowCheckBoxFlag = false; // 是否显示选择框标识
	
	/**
	 * Rebuilt on each getChoiceIds call. Its size decides whether rename and delete go ahead.
	 */
	private ArrayList<String> choiceArr = new ArrayList<String>(); // 每次选择的集合
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		// The file type arrives as the intent's flags, not as an extra. It must be set before
		// initView builds the title and adapters.
		currentPage = getIntent().getFlags();
		initView();
	}

	@Override
	public void onResume() {
		// Clearing focus on return lets the next tap on the field fire the focus listener again
		// and reopen the search screen.
		search.clearFocus();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The lists are nulled here, and the async tasks check for null before adding rows, so a
		// reply that arrives late does not write into them.
		if (groupList != null) {
			groupList.clear();
			groupList = null;
		}
		if (tagList != null) {
			tagList.clear();
			tagList = null;
		}
	}

	private void initView() {
		// 返回上一级
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		
		confirmLayout = (LinearLayout) findViewById(R.id.confirmLayout);
		cloudBottomTool = findViewById(R.id.cloudBottomTool);
		searchView = findViewById(R.id.search_bar);
		groupTagView = findViewById(R.id.group_tag_view);
		
		//删除，重命名，取消按钮
		deleteBtn = (Button) findViewById(R.id.cloudDelete);
		deleteBtn.setOnClickListener(this);
		renameBtn = (Button) findViewById(R.id.rename);
		renameBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);  
        
		titleName = (TextView) findViewById(R.id.title_value);
		String titleValue = "";
		// Any value other than 2, 3, 4 or 5 leaves the title empty.
		if (currentPage == 2) {
			titleValue = "我的图片";
		} else if(currentPage == 4) {
			titleValue = "我的视频";
		} else if(currentPage == 5) {
			titleValue = "我的音频";
		} else if(currentPage == 3) {
			titleValue = "我的附件";
		}
		titleName.setText(titleValue);
		titleRightButton = (LinearLayout) findViewById(R.id.right_button);
		// Only the first child button is restyled. Clicks are handled through the layout's id in
		// onClick.
		Button addBtn = (Button) titleRightButton.getChildAt(0);
		addBtn.setBackgroundResource(R.drawable.selector_title_right_button);
		titleRightButton.setVisibility(View.VISIBLE);
		titleRightButton.setOnClickListener(this);
		
		search = (EditText) findViewById(R.id.search_value);
		// Gaining focus opens CommonSearchActivity with the current file type, so no search runs
		// on this screen.
		search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Intent intent = new Intent(PhotoActivity.this, CommonSearchActivity.class);
					intent.putExtra("searchType", currentPage);
					startActivity(intent);
				}
			}
		});
		
		group = (TextView) findViewById(R.id.group);
		group.setOnClickListener(this);
		tag = (TextView) findViewById(R.id.tag);
		tag.setOnClickListener(this);
		
		groupGridView = (GridView) findViewById(R.id.group_gridview);
		groupGridView.setOnItemClickListener(this);
		groupGridView.setOnItemLongClickListener(this);
		tagGridView = (ListView) findViewById(R.id.tag_gridview);
		tagGridView.setOnItemClickListener(this);
		
		// Both adapters wrap the list objects themselves, so in-place changes followed by
		// notifyDataSetChanged refresh them without a new adapter.
		groupAdapter = new GridViewAdapter(this, groupList, currentPage, 0, false);
		groupGridView.setAdapter(groupAdapter);
		tagAdapter = new GridViewAdapter(this, tagList, currentPage, 1, false);
		tagGridView.setAdapter(tagAdapter);
		
		// Starts in group mode, which also starts the first group fetch because groupList is still
		// empty.
		setDisplayMode(0);
	}
	
	private void setDisplayMode(int mode) {
		if (mode == 0) {
			group.setBackgroundResource(R.drawable.left_border_selected);
			group.setTextColor(getResources().getColor(R.color.white));
			tag.setBackgroundResource(R.drawable.right_border_normal);
			tag.setTextColor(getResources().getColor(R.color.blue));
			// Fetches with an empty key only when no groups are cached and no group fetch is
			// pending. Switching back later reuses the loaded rows.
			if ((groupList == null || groupList.size() == 0) && !groupLoading) {
				groupLoading = true;
				new MyAsyncTaskGetGroupOrTag(currentPage, mode, "").execute();
			}
			groupGridView.setVisibility(View.VISIBLE);
			tagGridView.setVisibility(View.GONE);
		} else {
			group.setBackgroundResource(R.drawable.left_border_normal);
			group.setTextColor(getResources().getColor(R.color.blue));
			tag.setBackgroundResource(R.drawable.right_border_selected);
			tag.setTextColor(getResources().getColor(R.color.white));
			if (tagList == null || tagList.size() == 0) {
				new MyAsyncTaskGetGroupOrTag(currentPage, mode, "").execute();	
			}
			groupGridView.setVisibility(View.GONE);
			tagGridView.setVisibility(View.VISIBLE);
		}
		// Recorded after the views switch, so item clicks see which list is showing.
		currentMode = mode;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			// 上一级
			finish();
			break;
		case R.id.group:
			// 显示分组列表
			setDisplayMode(0);
			break;
		case R.id.tag:
			// 显示标签列表
			setDisplayMode(1);
			break;
		case R.id.rename:
			// 重命名操作
			String choiceId=getChoiceIds();
			System.out.println("choiceId:" + choiceId);
			if(choiceArr.size() == 1) {
				intent = new Intent();
				intent.putExtra("titleName", "重命名");
				intent.putExtra("id", choiceId);
				intent.putExtra("oldValue", groupList.get(choicePosition).get("titleName"));
				intent.setClass(this, EditActivity.class);
				// The result comes back in onActivityResult with request code 44, which writes the
				// new name into the row at choicePosition.
				startActivityForResult(intent, 44);
			}else if (choiceArr.size() == 0) {
				Toast.makeText(this, "请选择分组", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "一次只能重命名一个分组", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.cloudDelete:
			// 删除分组的动作
			String choiceIds = getChoiceIds();
			if(choiceArr.size() == 0){
				Toast.makeText(PhotoActivity.this, "请选择分组",Toast.LENGTH_SHORT).show();
			}else{
				showDeleteDialog(choiceIds);
			}
			break;

		case R.id.cancelBtn:
			
			confirmLayout.setVisibility(View.GONE);
			cloudBottomTool.setVisibility(View.GONE);
			searchView.setVisibility(View.VISIBLE);
			groupTagView.setVisibility(View.VISIBLE);
			
			// Leaving selection mode needs a new adapter, because the checkbox flag is passed only
			// through the constructor.
			isShowCheckBoxFlag = false;
			groupAdapter = new GridViewAdapter(this, groupList, currentPage, 0, isShowCheckBoxFlag);
			groupGridView.setAdapter(groupAdapter);
			break;
			
		case R.id.right_button:
			// Photos go through CommonUtils.showGetPhotoDialog. The other types open the system
			// content picker with a MIME filter and use the file type as the request code, so
			// onActivityResult uploads with the matching type.
			if (currentPage == 2) {
				CommonUtils.showGetPhotoDialog(this, "", "");
			} else if (currentPage == 4) {
				intent = new Intent();
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("video/*");

				intent.setAction(Intent.ACTION_GET_CONTENT);

				currentPage = 4;
				startActivityForResult(intent, 4);
			} else if (currentPage == 5) {
				intent = new Intent();
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("audio/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);

				currentPage = 5;
				startActivityForResult(intent, 5);
			} else if (currentPage == 3) {
				intent = new Intent();
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				intent.setAction(Intent.ACTION_GET_CONTENT); 
				
				currentPage = 3;
				startActivityForResult(intent, 3);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * UTF-8 support is required of every Java platform, so the checked exception is rethrown
	 * unchecked. For example, "a b" becomes "a+b".
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	//拼接选中分组的id
	private String getChoiceIds(){
		// A fresh list is built on each call by scanning for rows whose stateChoice is "true".
		// choicePosition ends at the last checked index.
		choiceArr = new ArrayList<String>();
		for(int i = 0 ; i < groupList.size(); i ++) {
			if ("true".equals(groupList.get(i).get("stateChoice"))) {
				choiceArr.add(groupList.get(i).get("id"));
				choicePosition = i;
			}
		}
		// For example, checked ids 3 and 5 build "3,5,", and the trailing comma is cut to give
		// "3,5". With nothing checked the result stays empty.
		String choiceIds = "";
		if (choiceArr.size() > 0 && choiceArr != null) {
			for (String id : choiceArr) {
				choiceIds += id + ",";
			}
			choiceIds = choiceIds.substring(0, choiceIds.length() - 1);
		}
		return choiceIds;
	}
	
	private void showDeleteDialog(final String choiceIds) {
		String titleName="确定要删除指定分组以及分组内的文件吗？";
		// The delete request starts only from the positive button. The ids are final so that the
		// listener can capture them.
		Dialog dialog = new AlertDialog.Builder(this).setTitle(titleName).setPositiveButton("确定",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.out.println(choiceIds);
				new MyAsyncTaskDeleteGroup(choiceIds, currentPage).execute();
			}
		}).setNegativeButton("取消", null).show();
		dialog.show();
	}

	//分组列表项点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both branches pass type and mode to ContentShowActivity. In tag mode the id is blank and
		// the tag name identifies the content.
		Bundle bundle = new Bundle();
		bundle.putInt("type", currentPage);
		bundle.putInt("mode", currentMode);
		
		if (currentMode == 1) {
			bundle.putString("id", "");
			bundle.putString("titleName", tagList.get(position).get("titleName"));
			intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(this, ContentShowActivity.class);
			startActivity(intent);
		} else {
			// The last grid cell is the blank row appended after loading, so tapping it opens the
			// add dialog instead of a group.
			if (position != parent.getCount() - 1) {
				bundle.putString("id", groupList.get(position).get("id"));
				bundle.putString("titleName", groupList.get(position).get("titleName"));
				
				intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, ContentShowActivity.class);
				startActivity(intent);
			} else {
				//显示添加分组dialog的方法
				showAddDialog();
			}
		}
	}

	/**
	 * 添加分组或标签
	 */
	private void showAddDialog() {
		String titleName = "请输入新分组名";
		
		// Empty input is rejected with a toast before any request is made. Non-empty text is
		// URL-encoded later by the task.
		final EditText groupOrTagName = new EditText(this);
		Dialog dialog = new AlertDialog.Builder(this).setTitle(titleName)
				.setIcon(R.drawable.group_blue)
				.setView(groupOrTagName)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!TextUtils.isEmpty(groupOrTagName.getText().toString())) {
							new MyAsyncTaskAddGroup(currentPage, currentMode, groupOrTagName.getText().toString()).execute();
						} else {
							Toast.makeText(PhotoActivity.this, "分组名不能为空", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("取消", null)
				.show();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code falls into the default branch, which acts only on RESULT_OK.
		switch (requestCode) {
		default:
			if (resultCode == RESULT_OK) {
				if (requestCode == 44) {
					// A rename result ends selection mode and writes the returned value into the
					// row at choicePosition, then rebuilds the adapter without checkboxes.
					cloudBottomTool.setVisibility(View.GONE);
					confirmLayout.setVisibility(View.GONE);
					searchView.setVisibility(View.VISIBLE);
					groupTagView.setVisibility(View.VISIBLE);
					String value = data.getStringExtra("value");
					groupList.get(choicePosition).put("titleName", value);
					
					isShowCheckBoxFlag = false;
					groupAdapter = new GridViewAdapter(this, groupList, currentPage, 0, isShowCheckBoxFlag);
					groupGridView.setAdapter(groupAdapter);
				} else if (requestCode != 2) { // 2: the album screen uploaded the pictures itself
					// For request code 99 the upload reads a fixed file name under external
					// storage. For picker results the returned content URI is resolved to a file
					// path by CommonUtils.getPath.
					String picPath = null;
					if (requestCode == 99) {
						picPath = Environment.getExternalStorageDirectory() + File.separator + "capture_tmpimage.jpg";
						System.out.println("拍照生成的图片路径:" + picPath);
					} else {
						Uri uri = data.getData();
						picPath = CommonUtils.getPath(this, uri);
					}
					
					// groupId is left blank and type comes from currentPage, so the upload is not
					// placed in any group.
					Map<String, String> params = new HashMap<String, String>();
					params.put("type", String.valueOf(currentPage));
					params.put("groupId", "");
					UploadAsyncTask mAsyncTask = new UploadAsyncTask(this, "http://www.cloudfiles.example/rest/fileUpload/upload", params, new String[] { picPath });
					mAsyncTask.execute();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The last row is the blank add cell, so long-pressing it does not enter selection mode.
		// Any other row shows the bottom tools and rebuilds the adapter with checkboxes.
		if (position != groupList.size() - 1) {
			cloudBottomTool.setVisibility(View.VISIBLE);
			confirmLayout.setVisibility(View.VISIBLE);
			searchView.setVisibility(View.GONE);
			groupTagView.setVisibility(View.GONE);
			
			isShowCheckBoxFlag = true;
			groupAdapter = new GridViewAdapter(this, groupList, currentPage, 0, isShowCheckBoxFlag);
			groupGridView.setAdapter(groupAdapter);
		}
		// Returning true consumes the long press, so no ordinary item click is delivered for it.
		return true;
	}

	/**
	 * Fetches groups in mode 0 or tags in mode 1 for one file type, then appends them to the
	 * shared lists on the UI thread. Every call site passes an empty key.
	 */
	private class MyAsyncTaskGetGroupOrTag extends AsyncTask<Void, Void, Boolean> {

		private JSONObject jsonObject;
		private int mode;
		private int type;
		private String key;
		
		MyAsyncTaskGetGroupOrTag(int type, int mode, String key) {
			this.mode = mode;
			this.type = type;
			this.key = key;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			String result = null;
			// Groups are addressed by file type in the URL path. Tags send a tag type that
			// CommonUtils.getTagTypebyFileType maps from the file type.
			if (mode == 0) {
				result = HttpUtils.executeHttpGet("http://www.cloudfiles.example/rest/cloud/files/grouping/" + type, "key=" + encodeParam(key));
			} else {
				result = HttpUtils.executeHttpGet("http://www.cloudfiles.example/rest/cloud/files/taglist", "type=" + getType(type) + "&key=" + encodeParam(key));
			}
			// A null or non-JSON response makes the JSONObject constructor throw. That is reported
			// as false, and the lists are left untouched.
			try {
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}
			return true;
		}
		
		protected int getType(int type) {
			return CommonUtils.getTagTypebyFileType(type);
		}

		@Override
		protected void onPostExecute(Boolean state) {
			// The loading flag is cleared before success is checked, so after a failed group
			// fetch, selecting the group view again can retry.
			if (mode == 0) {
				groupLoading = false;
			}
			// mapLast is the blank trailing row that onItemClick and onItemLongClick treat as the
			// add cell. For example, a reply with two groups yields three rows, the third with an
			// empty id and titleName.
			Map<String, String> mapLast = new HashMap<String, String>();
			mapLast.put("id", "");
			mapLast.put("titleName", "");
			if (state) {
				//构建分组列表的方法
				if (mode == 0) {
					try {
						JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
						for (int i = 0; i < jsonArray.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject object = jsonArray.getJSONObject(i);
							map.put("id", object.getString("id"));
							map.put("titleName", object.getString("name"));
							map.put("url", "http://img2.imgtn.bdimg.com/it/u=2718884904,682537658&fm=21&gp=0.jpg");
							
							// The lists are null after onDestroy, so rows from a late reply are
							// dropped.
							if (groupList != null) {
								groupList.add(map);
							}
						}
						if (groupList != null) {
							groupList.add(mapLast);
						}
						groupAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					//构建标签列表的方法
					try {
						// Tag rows read the tagName field and store it as titleName, with no id.
						JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
						for (int i = 0; i < jsonArray.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject object = jsonArray.getJSONObject(i);
							map.put("titleName", object.getString("tagName"));
							if (tagList != null) {
								tagList.add(map);
							}
						}
						tagAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * @描述：异步任务添加分组
	 */
	protected class MyAsyncTaskAddGroup extends AsyncTask<Void, Void, Boolean> {

		private JSONObject jsonObject;
		private int type;
		private int mode;
		private String name;
		
		public MyAsyncTaskAddGroup(int type, int mode, String name) {
			this.type = type;
			this.mode = mode;
			this.name = name;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			String result;
			try {
				if (mode == 0) {
					result = HttpUtils.executeHttpPost("http://www.cloudfiles.example/rest/cloud/files/addgroup", "name=" + encodeParam(name) + "&type=" + type);
					System.out.println(result);
				} else {
					result = HttpUtils.executeHttpPost("http://www.cloudfiles.example/rest/cloud/files/addtags/0", "tagName=" + encodeParam(name) + "&type=" + type);
					System.out.println(result);
				}
				jsonObject = new JSONObject(result);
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
					// Success means the result field equals "200". Both lists are then cleared and
					// only the current mode is refetched. The other list, now empty, is fetched
					// again the next time the user switches to it.
					if (jsonObject.getString("result").equals("200")) {
						if (groupList != null) {
							groupList.clear();
						}
						if (tagList != null) {
							tagList.clear();
						}
						new MyAsyncTaskGetGroupOrTag(currentPage, mode, "").execute();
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
	
	/**
	 * @描述：异步任务删除选中分组
	 */
	protected class MyAsyncTaskDeleteGroup extends AsyncTask<Void, Void, Boolean> {

		private JSONObject jsonObject;
		private int type;
		private String delChoiceId = null;

		public MyAsyncTaskDeleteGroup(String delChoiceId, int type) {
			this.type = type;
			this.delChoiceId = delChoiceId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The ids string from getChoiceIds is sent as a single id parameter without encoding,
			// for example id=3,5.
			String result = HttpUtils.executeHttpPost("http://www.cloudfiles.example/rest/cloud/files/removegroup", "id=" + delChoiceId);
			try {
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(PhotoActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();

						cloudBottomTool.setVisibility(View.GONE);
						confirmLayout.setVisibility(View.GONE);
						searchView.setVisibility(View.VISIBLE);
						groupTagView.setVisibility(View.VISIBLE);
						
						if (groupList != null) {
							// The i-- after each removal makes the loop check the row that shifts
							// into index i. For rows [a checked, b checked, c], both a and b are
							// removed.
							for (int i = 0; i < groupList.size(); i++) {
								if ("true".equals(groupList.get(i).get("stateChoice"))) {
									groupList.remove(i);
									i--;
								}
							}
						}
						
						isShowCheckBoxFlag = false;
						// The rebuilt adapter drops the checkboxes and ends selection mode, as the
						// cancel button does.
						groupAdapter = new GridViewAdapter(PhotoActivity.this, groupList, currentPage, 0, isShowCheckBoxFlag);
						groupGridView.setAdapter(groupAdapter);
					} else {
						Toast.makeText(PhotoActivity.this, R.string.delete_fail, Toast.LENGTH_SHORT).show();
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
