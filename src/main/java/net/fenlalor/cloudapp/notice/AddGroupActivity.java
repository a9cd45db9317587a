/*
 * Lets the user create a group or, when started with mode "edit", edit one whose image URL, name
 * and description arrive as extras. The group image comes from the camera (request 99) or a
 * single-image picker (request 10). It is uploaded at once, and the returned thumbnail URL is kept
 * for the later submit. Submit requires a name, then runs a create or update task that posts the
 * form. On a "200" result, create opens the new group's detail screen and update hands the edited
 * values back to the caller. Both back and the return control ask for confirmation before closing.
 */
package net.fenlalor.cloudapp.notice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.ImageSelectSingleActivity;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.NoticeFragment;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.tool.TaskCallback;
import net.fenlalor.cloudapp.tool.UploadSingleFileAsyncTask;

import org.json.JSONObject;

public class AddGroupActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout returnBack = null;
	private TextView title = null;
	private Button finishBtn = null;
	private Button submitBtn = null;	
	private ImageView groupHeadImg = null;	
	private Button addImgBtn = null;	
	private EditText groupName = null;
	private EditText groupIntroduce = null;
	/**
	 * Links a camera launch to its result: set when capture starts, read and cleared when request
	 * 99 returns.
	 */
	private String randomFileName;
	/**
	 * Starts as the edit extra or null and is replaced by each successful upload's thumbnail; sent
	 * as coverUrl by both tasks.
	 */
	private String groupImageUrl;
	/**
	 * Only the exact value "edit" selects the edit path; any other value, including null, creates
	 * a new group.
	 */
	private String mode;
	private String textgroupName;
	private String textgroupDesc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_group);
		// Extras are read before initView because it fills the title, image and text fields from
		// them.
		mode = getIntent().getStringExtra("mode");
		if("edit".equals(mode)){
			groupImageUrl = getIntent().getStringExtra("groupImageUrl");
			textgroupName = getIntent().getStringExtra("groupName");
			textgroupDesc = getIntent().getStringExtra("groupDesc");
		}
		initView();
	}

	private void initView() {
		
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		
		title = (TextView) findViewById(R.id.title_value);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(this);
		groupHeadImg = (ImageView) findViewById(R.id.groupHeadImg);
		addImgBtn = (Button) findViewById(R.id.addImgBtn);
		addImgBtn.setOnClickListener(this);
		groupName = (EditText) findViewById(R.id.groupName);
		groupIntroduce = (EditText) findViewById(R.id.groupIntroduce);
		
		if("edit".equals(mode)){
			title.setText("编辑群资料");
			ImageLoader imageLoader = new ImageLoader(this);
			imageLoader.DisplayImage(groupImageUrl, groupHeadImg);	
			addImgBtn.setText("更换头像");
			groupName.setText(textgroupName);
			groupIntroduce.setText(textgroupDesc);
		}else{
			title.setText("创建群");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.returnBack:
				showCancelDialog();
				break;
			case R.id.addImgBtn:
				showGetPhotoDialog();
				break;
			case R.id.submitBtn:
				
				String groupNameValue = groupName.getEditableText().toString();
				// Only an exactly empty name is rejected; whitespace-only names and an empty
				// description pass through.
				if("".equals(groupNameValue)){
					Toast.makeText(this,"群名称不能为空！", Toast.LENGTH_SHORT).show();
					break;
				}
				if("edit".equals(mode)){
					new MyUpdateGroupTask().execute();
				} else {
					new MyCreateGroupTask().execute();
				}
				
				// Set when the request is started, whatever its outcome.
				NoticeFragment.needRefresh = true;
				
				break;
			default:
				break;
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Back is routed through the same confirmation as the return control instead of closing at
		// once.
		showCancelDialog();
	}

	
	/**
	 * 弹出取消编辑对话
	 */
	private void showCancelDialog() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("退出本次编辑?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Only the positive button closes the screen; the negative one has
								// no listener and just dismisses the dialog.
								finish();
							}
						}).setNegativeButton("取消", null).show();
		dialog.show();
	}

	private void showGetPhotoDialog() {

		final CharSequence[] items = { "拍照", "从相册选择", "取消" };
		AlertDialog dlg = new AlertDialog.Builder(this).setItems(items,
				new DialogInterface.OnClickListener() {
					@SuppressLint("InlinedApi")
					public void onClick(DialogInterface dialog, int item) {
						// 0: 拍照, 1: 从相册选择
						if (item == 0) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// A random name plus ".jpg" in the external storage root; the camera
							// writes the full image there, and onActivityResult rebuilds the same
							// path.
							randomFileName = CommonUtils.getRandomFileName("")+".jpg";
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(
											Environment
													.getExternalStorageDirectory(),
											randomFileName)));
							AddGroupActivity.this.startActivityForResult(intent,
									99);
						} else if (item == 1) {
							Intent intent = new Intent(AddGroupActivity.this,
									ImageSelectSingleActivity.class);
							// The picker is expected to return the chosen file's path in the
							// "filePath" extra.
							AddGroupActivity.this.startActivityForResult(intent,
									10);
						}
					}
				}).create();
		dlg.show();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,final Intent data) {
		System.out.println("requestCode:"+requestCode+",resultCode:"+resultCode);
		if (resultCode == RESULT_OK) {
			final String serverUrl = "rest/fileUpload/uploadGroupCover";
			String tmpFilePath = "";
			if (requestCode == 99) {
				tmpFilePath = Environment.getExternalStorageDirectory()
						+ File.separator + randomFileName;
				// Cleared after use so a later capture cannot reuse this name.
				randomFileName = "";
			} else if (requestCode == 10) {
				tmpFilePath = data.getStringExtra("filePath");
			}
			System.out.println("picPath:"+tmpFilePath);
			// An empty path, for example from an unmatched request code, skips the upload.
			if (TextUtils.isEmpty(tmpFilePath)) {
				return;
			}
			
			// Expects a reply shaped as {"data":{"thumbnail":...}}; on any parse error the
			// previous URL and image stay in place.
			UploadSingleFileAsyncTask mAsyncTask = new UploadSingleFileAsyncTask(serverUrl, tmpFilePath, new TaskCallback() {
				@Override
				public void doback(String str) {
					try{
						JSONObject json = new JSONObject(str);
						groupImageUrl = json.getJSONObject("data").getString("thumbnail");
						ImageLoader imageLoader = new ImageLoader(AddGroupActivity.this);
						imageLoader.DisplayImage(groupImageUrl, groupHeadImg);						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mAsyncTask.execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 创建群
	 */
	protected class MyCreateGroupTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Narrowed to the reply's data object on success, from which onPostExecute reads id,
		 * groupName and groupdesc.
		 */
		private JSONObject jsonObject;
		@Override
		protected Boolean doInBackground(Void... params) {
			String name = groupName.getText().toString();
			String introduce = groupIntroduce.getText().toString();
			// Name and description are URL-encoded; the rest are joined as raw text. If no image
			// was chosen, groupImageUrl is null and is sent as "null".
			String resultData = HttpUtils.executeHttpPost("http://www.clinic-cloud.example/rest/group/new",
					"groupName="+Uri.encode(name)+"&desc="+Uri.encode(introduce)+"&coverUrl="+groupImageUrl
					);
			boolean result = false;
			try {
				jsonObject = new JSONObject(resultData);
				// Success needs the result field to be the string "200"; any network or parse
				// exception is swallowed, leaving result false.
				if("200".equals(jsonObject.getString("result"))){
					jsonObject = jsonObject.getJSONObject("data");
					result = true;					
				}
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Intent intent;
				try{
					intent = new Intent(AddGroupActivity.this, GroupDetailActivity.class);
					intent.putExtra("groupId", jsonObject.getString("id"));
					intent.putExtra("groupName", jsonObject.getString("groupName"));
					intent.putExtra("groupdesc", jsonObject.getString("groupdesc"));
					startActivity(intent); 
					// Finishing after starting the detail screen keeps back navigation from
					// returning to this form; if a key is missing, the exception is printed and
					// the screen stays open without a message.
					finish();
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				Toast.makeText(AddGroupActivity.this,"群创建失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * 更新群资料
	 */
	protected class MyUpdateGroupTask extends AsyncTask<Void, Void, Boolean> {
		private String name;
		private String description;
		private JSONObject jsonObject;
		@Override
		protected Boolean doInBackground(Void... params) {
			name = groupName.getText().toString();
			description = groupIntroduce.getText().toString();
			try {
				// groupId comes from the launching intent and is appended as is, while name and
				// description are URL-encoded.
				jsonObject = new JSONObject(HttpUtils.executeHttpPost("http://www.clinic-cloud.example/rest/group/update",
						"groupId="+getIntent().getStringExtra("groupId")+"&groupName="+Uri.encode(name)+"&desc="+Uri.encode(description)+"&coverUrl="+groupImageUrl));
				return "200".equals(jsonObject.getString("result"));
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Intent intent;
				try{
					intent = new Intent();
					// The edited values go back to the caller; the description key here is
					// "groupdesc", while the launch extra read in onCreate is "groupDesc".
					intent.putExtra("groupImageUrl", groupImageUrl);
					intent.putExtra("groupName", name);
					intent.putExtra("groupdesc", description);
					AddGroupActivity.this.setResult(RESULT_OK, intent);
					finish(); 
				}catch(Exception e){
					e.printStackTrace();
				} 
			}else{
				Toast.makeText(AddGroupActivity.this,"群资料更新失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}
}
