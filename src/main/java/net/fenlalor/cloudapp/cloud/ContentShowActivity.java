/*
 * Shows the files of one cloud group or tag in a grid and lets the user open, upload, move and
 * delete them. onCreate reads the tab type, mode, title and id from the launching Intent, then
 * initView wires the controls and starts MyAsyncTaskGetContent, which turns each returned JSON
 * entry into a map and appends it to the shared list. That list backs every ContentShowAdapter
 * built here, and the click handlers, onActivityResult, the upload callback and both async tasks
 * all change it and then rebuild or notify the adapter. A long press switches to selection mode,
 * where each map's "stateChoice" flag decides which rows delete and move act on.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.TaskCallback;
import net.fenlalor.cloudapp.tool.UploadAsyncTask;
import net.fenlalor.cloudapp.view.LoadingAndRetryManager;
import net.fenlalor.cloudapp.view.OnLoadingAndRetryListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示云端某一分组或标签下的内容（图片，视频，音频，文件）
 */
public class ContentShowActivity extends BaseActivity implements View.OnClickListener {
	private GridView showContentGridView = null;
	/**
	 * Last parsed server reply, written in doInBackground of both async tasks and read in their
	 * onPostExecute.
	 */
	private JSONObject jsonObject = null;
	/**
	 * One map per grid cell with keys name, id, userId, headImg, imgUrl, level, description and
	 * stateChoice; the adapter holds this same list, so edits show after a notify or a new
	 * adapter.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private View cloudBottomTool = null;// 底部操作栏
	private LinearLayout returnBack = null;
	private LinearLayout titleRightButton = null;
	private Button cancelBtn = null;
	private Button deleteBtn = null;
	private Button moveBtn = null;
	private LinearLayout confirmLayout = null;
	/**
	 * Ids picked by the last delete or move click; each of those clicks starts it afresh.
	 */
	private ArrayList<String> choiceArr = new ArrayList<String>();
	private TextView title = null;
	String[] data = null;
	private boolean isShowCheckBoxFlag = false;// 是否显示选择框，默认是不显示false，长按选择事件改为true显示
	private ContentShowAdapter adapter = null;
	private Intent intent;
	/**
	 * Row last opened in the detail screen; a request code 0 result is applied to this row.
	 */
	private int currentDetailIndex;
	private int currentPage = 0;// 当前父view中tab的索引，即图片，视频，音频等等
	private int currentMode = 0;// 当前模式，0:按字段搜索，1：按标签搜索
	private String titleName = "";
	private String id = "";
	private int pageNo = 0;
	private int pageSize = 500;//先不做分页,且设置取回的最大数字条目数为500条
	private LoadingAndRetryManager mLoadingAndRetryManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_cloud_content);
		// Must run before initView, which uses titleName, id, currentPage and currentMode set
		// here.
		getIntentBundle();
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void getIntentBundle() {
		Bundle bundle = this.getIntent().getExtras();
		currentPage = bundle.getInt("type");// 当前父view中tab的索引，即图片，视频，音频等等
		currentMode = bundle.getInt("mode");
		titleName = bundle.getString("titleName");
		id = bundle.getString("id");
	}

	/*
	 * 初始化界面中的各个控件，和绑定监听事件
	 */
	public void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);// 返回按钮
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);

		titleRightButton = (LinearLayout) this
				.findViewById(R.id.right_button);
		// The right-hand title area is a layout whose first child is the add button; only its look
		// is changed, while clicks go to the layout.
		Button addBtn = (Button) titleRightButton
				.getChildAt(0);
		addBtn.setBackgroundResource(R.drawable.selector_title_right_button);
		titleRightButton.setVisibility(View.VISIBLE);// 显示右上角的添加按钮
		titleRightButton.setOnClickListener(this);

		cancelBtn = (Button) findViewById(R.id.cancelBtn);// 取消
		cancelBtn.setOnClickListener(this);
		deleteBtn = (Button) findViewById(R.id.cloudDelete);// 删除
		deleteBtn.setOnClickListener(this);
		moveBtn = (Button) findViewById(R.id.cloudMove);// 移动
		moveBtn.setOnClickListener(this);
		confirmLayout = (LinearLayout) findViewById(R.id.confirmLayout);

		cloudBottomTool = findViewById(R.id.cloudBottomTool);// 底部操作栏

		title = (TextView) findViewById(R.id.title_value);
		title.setText(titleName);

		showContentGridView = (GridView) findViewById(R.id.gridview_show_cloud_content);
		
		//重新加载gridview中的获取新内容
		mLoadingAndRetryManager = LoadingAndRetryManager.generate(showContentGridView, new OnLoadingAndRetryListener() {

			@Override
			public void setRetryEvent(View retryView) {
				// The manager hands over its retry view so the retry button can start another
				// fetch.
				retryRefreashGridview(retryView);
			}
		});
		// Runs after the loading manager exists, because refreashGridView first shows its loading
		// state.
		refreashGridView();
	}

	/**
	 * 如果加载失败，那么点击继续加载按钮，重新获取新的数据
	 * @param retryView
	 */
	private void retryRefreashGridview(View retryView){
		View btnRefesh = retryView.findViewById(R.id.id_btn_retry);
		btnRefesh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(ContentShowActivity.this, "重新获取内容", Toast.LENGTH_SHORT).show();
				refreashGridView();
				
			}
		});
	}
	/**
	 * 更新当前界面中显示的图片，视频，音频，文件列表
	 */
	private void refreashGridView(){
		mLoadingAndRetryManager.showLoading();
		// Each call starts a new task, and its rows are added to list in onPostExecute.
		new MyAsyncTaskGetContent(currentPage,currentMode,id,pageNo,pageSize).execute();
	}
	
	
	
	/*
	 * 实现onClick方法
	 */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.cloudDelete:
			String delChoiceId = "";// 传输到服务器的文件id
			choiceArr = new ArrayList<String>();
			// Ticked rows leave list right away and their ids go to choiceArr; for rows A
			// (ticked), B, C (ticked) the ids are [A, C] and list becomes [B].
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).get("stateChoice").toString().equals("true")) {
					choiceArr.add(list.get(i).get("id").toString());
					list.remove(i);
					i--;// 为了照顾删除掉一个list中元素后的顺序
				}
			}
			// Clears the flags on the rows that are left, so the next selection starts empty.
			for (int i = 0; i < list.size(); i++) {
				list.get(i).put("stateChoice", false);
			}
			Log.i("tiaoshi", choiceArr.toString());
			if (choiceArr != null && choiceArr.size() > 0) {
				for (String id : choiceArr) {
					delChoiceId += id + ",";
				}
				// Drops the trailing comma, so ids 7 and 9 give "7,9," and then "7,9".
				delChoiceId = delChoiceId.substring(0,
						delChoiceId.length() - 1);

				new MyAsyncTaskDeleteContent(delChoiceId, currentPage).execute();
			} else {
				Toast.makeText(ContentShowActivity.this, "请先选择需要删除的文件", 0)
						.show();
			}
			break;
		case R.id.cancelBtn:
			confirmLayout.setVisibility(View.GONE);
			isShowCheckBoxFlag = false;
			// The adapter's checkbox mode is fixed when it is built, so leaving selection mode
			// needs a new adapter.
			adapter = new ContentShowAdapter(ContentShowActivity.this, list,
					currentPage, isShowCheckBoxFlag);
			showContentGridView.setAdapter(adapter);
			cloudBottomTool.setVisibility(View.GONE);
			break;
		case R.id.right_button:
			// Tab indexes: 2 pictures, 3 any file, 4 video, 5 audio.
			if(currentPage == 2){//当前标签页是picture
				if(currentMode == 0){//按照字段分类图片，那么就是需要上传到当前分类下面
					CommonUtils.showGetPhotoDialog(ContentShowActivity.this,id,titleName);
				}else{//按照标签分类的模式，那么就是不需要保存到当前的标签分类，只需要一个空标签就可以了
					CommonUtils.showGetPhotoDialog(ContentShowActivity.this,"","");
				}
				
			}else if(currentPage == 4){//当前标签页是video
				intent = new Intent();
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("video/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request codes 3, 4 and 5 reach the default branch of onActivityResult, which
				// uploads the chosen file.
				startActivityForResult(intent, 4);
			}else if(currentPage == 5){//当前标签页是音频
				intent = new Intent();
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("audio/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 5);
			}else if(currentPage == 3){
				intent = new Intent();
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 3);
			}
			
			
			break;
		case R.id.cloudMove:
			String choiceId = "";// 传输到服务器的文件id
			choiceArr = new ArrayList<String>();
			// Unlike delete, this leaves the rows in list; they are removed only when the move
			// screen returns request 44 with RESULT_OK.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).get("stateChoice").toString().equals("true")) {
					choiceArr.add(list.get(i).get("id").toString());
				}
			}
			if (choiceArr != null && choiceArr.size() > 0) {
				for (String id : choiceArr) {
					choiceId += id + ",";
				}
				choiceId = choiceId.substring(0, choiceId.length() - 1);

				// 跳到选择文件夹功能页
				intent = new Intent();
				intent.putExtra("choiceArr", choiceId);
				intent.putExtra("type", currentPage);
				intent.setClass(ContentShowActivity.this,
						MoveToGroupActivity.class);
				startActivityForResult(intent, 44);
			} else {
				Toast.makeText(ContentShowActivity.this, "请先选择需要移动的文件", 0)
						.show();
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 有intent带回的参数，判断是显示返回或者删除的参数
	 * 
	 */
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode返回的是Activity 的执行路径状态码
        if (resultCode == RESULT_OK) {//这种情况，是返回带有数据的结果
            // Only RESULT_OK results get this far; any other result goes straight to super.
            switch (requestCode) {
            case 0:
                Bundle bundle = data.getExtras();//消息传递对象
                // A "delete" extra means the detail screen removed the file; otherwise its level,
                // name and description are copied into the same row.
                if(bundle.get("delete") != null){
                	list.remove(currentDetailIndex);
                	adapter.notifyDataSetChanged();
                }else{
                	int level = bundle.getInt("level");
                	list.get(currentDetailIndex).put("level", level);
                	
                	String name = bundle.getString("name");
                	String description = bundle.getString("description");
                	list.get(currentDetailIndex).put("name", name);
                	list.get(currentDetailIndex).put("description", description);
                	
                	adapter.notifyDataSetChanged();
                }
                break;
            case 44:
            	// Removes the rows that are still ticked, which are the ones sent to
            	// MoveToGroupActivity, then leaves selection mode.
            	for(int i = 0; i < list.size(); i++){
    				if ("true".equals(list.get(i).get("stateChoice").toString())) {
    					list.remove(i);//删除列表中已经被选中的元素
    					i--;//因为删除一个元素后，循环变量的计数应该变化
    				}
    			}
            	cloudBottomTool.setVisibility(View.GONE);
				confirmLayout.setVisibility(View.GONE);
				isShowCheckBoxFlag = false;
				adapter = new ContentShowAdapter(ContentShowActivity.this, list,currentPage, isShowCheckBoxFlag);
    			showContentGridView.setAdapter(adapter);
            	break;
            case 2:
            	//刷新列表
            	list.clear();
            	// list is cleared first because the fetch adds its rows to whatever list already
            	// holds.
            	new MyAsyncTaskGetContent(currentPage,currentMode,id,pageNo,pageSize).execute();
            	break;
            default:
            	String picPath;
            	// Code 99 is the camera, which writes to a fixed temporary file; every other code
            	// is a picker whose Uri CommonUtils.getPath turns into a path.
            	if(requestCode == 99){// 拍照返回，照片保存在临时文件中
            		 picPath = Environment.getExternalStorageDirectory() + File.separator + "capture_tmpimage.jpg";
            	}else{
            	
            	Uri uri = data.getData();// 获取选中文件的Uri
            	 picPath = CommonUtils.getPath(ContentShowActivity.this,uri);
            	}
        		Map<String,String> params = new HashMap<String,String>();
        		// The upload is tagged with the current tab type and the group id.
        		params.put("type", String.valueOf(currentPage));
        		params.put("groupId",id);
        		UploadAsyncTask mAsyncTask = new UploadAsyncTask(ContentShowActivity.this,"http://www.cloudapp.example/rest/fileUpload/upload",params,new String[]{picPath});
				// On reply, MyTaskCallback puts the uploaded file at the top of the grid.
				mAsyncTask.setCallback(new MyTaskCallback());
				mAsyncTask.execute();
				
            	break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Builds a row of the same shape as the fetch from the upload reply's "data" object and puts
	 * it first; a reply that fails to parse is only logged, and the grid is left as it was.
	 */
	class MyTaskCallback implements TaskCallback{

		@Override
		public void doback(String response_data) {
			try {
				JSONObject json_data = new JSONObject(response_data);
				JSONObject json_obj = json_data.getJSONObject("data");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", json_obj.get("fileName"));
				map.put("id", json_obj.get("id"));
				map.put("userId", json_obj.get("userId"));
				map.put("headImg", json_obj.get("thumbnailUrl"));
				map.put("imgUrl", json_obj.get("url"));
				map.put("level", json_obj.get("level"));
				map.put("description", json_obj.get("description"));
				map.put("stateChoice", false);
				if (list != null) {
					list.add(0, map);
				}
				adapter = new ContentShowAdapter(ContentShowActivity.this, list,
						currentPage, false);
				showContentGridView.setAdapter(adapter);
				// Switches off the loading or empty view in case the grid was showing one.
				mLoadingAndRetryManager.showContent();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	/*
	 * 删除内容的异步线程
	 */
	protected class MyAsyncTaskDeleteContent extends
			AsyncTask<Void, Void, Boolean> {
		String delChoiceId = null;
		private int type;

		public MyAsyncTaskDeleteContent(String delChoiceId, int type) {
			this.type = type;
			this.delChoiceId = delChoiceId;
		}

		// 后台运行的子线程
		@Override
		protected Boolean doInBackground(Void... params) {
			// 连接网络
			String result = HttpUtils.executeHttpPost("http://www.cloudapp.example/rest/cloud/files/removefile",
					"id=" + delChoiceId
					+ "&type=" + type);
			// 解析数据
			try {
				// Any failure from the request or the parse ends up here and sends false to
				// onPostExecute.
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		// 更新进度
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		// 耗时操作完成后调用,此处可更新UI
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {

				// 如果文件删除成功，就更新列表，然后显示提示，删除成功
				try {
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(ContentShowActivity.this,
								R.string.delete_success, 0).show();
						cloudBottomTool.setVisibility(View.GONE);
						confirmLayout.setVisibility(View.GONE);
						isShowCheckBoxFlag = false;
						adapter = new ContentShowAdapter(
								ContentShowActivity.this, list, currentPage, isShowCheckBoxFlag);
						showContentGridView.setAdapter(adapter);
					} else {
						Toast.makeText(ContentShowActivity.this,
								R.string.delete_fail, 0).show();
						list.clear(); // the ticked files were taken off before the reply: show what the server holds
						refreashGridView();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// The request or its parse failed, so the grid is reloaded in the same way.
				list.clear();
				refreashGridView();
			}
		}

		// 取消异步线程
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/*
	 * 获取内容的异步线程
	 */
	protected class MyAsyncTaskGetContent extends
			AsyncTask<Void, Void, Boolean> implements AdapterView.OnItemLongClickListener {
		int type = 0;
		int displayMode = 0;//当前的显示模式，0:按照字段分类，1：按照标签分类。如果是按照标签分类，那么就不需要传入分组的参数了
		String id = "";
		int pageNo = 0;
		int pageSize = 0;

		public MyAsyncTaskGetContent(int type,int displayMode, String id, int pageNo,
				int pageSize) {
			this.type = type;
			this.displayMode = displayMode;
			this.id = id;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}

		// 后台运行的子线程
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// 连接网络
				String result = "";
				// Mode 0 puts the group id in the path; tag mode sends the encoded tag name and a
				// refType mapped from the tab type.
				if(displayMode == 0 ){
					result = HttpUtils.executeHttpGet(
						"http://www.cloudapp.example/rest/cloud/files/fieldslist/" + id,
						"pageNo=" + pageNo + "&pageSize=" + pageSize);
				}else{
					int refType = CommonUtils.getTagTypebyFileType(type);
					result = HttpUtils.executeHttpGet("http://www.cloudapp.example/rest/cloud/files/imagelist","pageNo=" + pageNo + "&pageSize=" + pageSize + "&refType=" + refType
							+ "&tagName="+Uri.encode(titleName));
				}
				
				Log.i("ContentShowActivity",result);
				// 解析数据
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		// 更新进度
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		// 耗时操作完成后调用,此处可更新UI
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {

				try {
					// Only a "200" result fills the grid; any other result, a JSON error or a
					// failed request shows the retry view.
					if (jsonObject.getString("result").equals("200")) {
						// 如果结果返回的是成功200，而且数据也是正常的
						mLoadingAndRetryManager.showContent();
						// The inner "data" value holds the array as a string, so it is parsed a
						// second time.
						JSONArray data = new JSONArray(jsonObject
								.getJSONObject("data").getString("data"));

						for (int i = 0; i < data.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							JSONObject jsonObjectTemp = data.getJSONObject(i);
							map.put("name", jsonObjectTemp.get("fileName"));
							map.put("id", jsonObjectTemp.get("id"));
							map.put("userId", jsonObjectTemp.get("userId"));
							map.put("headImg",
									jsonObjectTemp.get("thumbnailUrl"));
							map.put("imgUrl", jsonObjectTemp.get("url"));
							map.put("level", jsonObjectTemp.get("level"));
							map.put("description", jsonObjectTemp.get("description"));// 详细信息
							map.put("stateChoice", false);
							if(list!= null ){
								list.add(map);
							}
						}

						adapter = new ContentShowAdapter(
								ContentShowActivity.this, list, currentPage, false);
						showContentGridView.setAdapter(adapter);
						// An empty list after the loop replaces the content view with the empty
						// view.
						if (list.isEmpty()) mLoadingAndRetryManager.showEmpty();
						showContentGridView.setOnItemLongClickListener(this);
						if (list != null) {
							showContentGridView
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent, View v,
												int position, long id) {
											// Recorded so the request code 0 result can update or
											// remove this row.
											currentDetailIndex = position;
											intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putLong("id", Long.parseLong(list.get(
													position).get("id").toString()));
											bundle.putString("userId",list.get(
													position).get("userId").toString());
											bundle.putString("thumbImgUrl",(String) list.get(
													position).get("headImg"));
											bundle.putString("imgUrl",
													(String) list.get(position).get(
															"imgUrl"));
											bundle.putString("name",
													(String) list.get(position).get(
															"name"));
											bundle.putInt("level",Integer.parseInt(list.get(
													position).get("level").toString()));
											bundle.putString("description",(String) list.get(position).get("description"));
											bundle.putInt("curType", currentPage);
											//传入当前Tab标签下所有图片信息的集合，field取值表示根据哪个字段取得信息
											bundle.putStringArray("imageIds", CommonUtils.getImageInfoList(list,"id"));//返回imageIds键对应的是String数组类型
											bundle.putStringArray("imageUrls",CommonUtils.getImageInfoList(list,"headImg"));//将所有图片的缩略图地址取出后存入数组
											bundle.putStringArray("imageDescription",CommonUtils.getImageInfoList(list,"description"));//将所有集合中的描述内容存入到数组
											bundle.putInt("imagePosition", position);
											intent.putExtras(bundle);
											intent.setClass(
													ContentShowActivity.this,
													PictureDetailActivity.class);
											// Request code 0 sends the edit or delete result to
											// case 0 of onActivityResult.
											startActivityForResult(intent, 0);
										}
									});
						} else {
							mLoadingAndRetryManager.showEmpty();
						}
					}else{
						mLoadingAndRetryManager.showRetry();
					}
				} catch (JSONException e) {
					mLoadingAndRetryManager.showRetry();
					e.printStackTrace();
				}
			}else{
				mLoadingAndRetryManager.showRetry();
			}
		}

		// 取消异步线程
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {
			// Shows the bottom bar and the confirm buttons, and rebuilds the adapter with
			// checkboxes. Returning true consumes the press.
			cloudBottomTool.setVisibility(View.VISIBLE);
			confirmLayout.setVisibility(View.VISIBLE);
			isShowCheckBoxFlag = true;
			adapter = new ContentShowAdapter(ContentShowActivity.this, list,
					currentPage, isShowCheckBoxFlag);
			showContentGridView.setAdapter(adapter);
			return true;
		}
	}

}
