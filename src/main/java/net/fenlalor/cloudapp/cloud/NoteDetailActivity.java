/*
 * Screen for creating, viewing and editing a note whose body is rich text with inline images. The
 * launching intent's "fromPage" extra ("add", "edit" or "download") sets which widgets appear and
 * whether fields can be edited. In the "edit" case the screen also switches between a view mode
 * and an edit mode, held in the mode field. Saving turns the editable text into HTML and posts it
 * on a background AsyncTask. Delete and upload tasks store the server reply in the shared
 * jsonObject field and read it back in onPostExecute. Each picked or captured image is uploaded by
 * its own task, and the returned thumbnail URL is inserted at the cursor; saving locally writes a
 * row to the download table through DBManager.
 */
package net.fenlalor.cloudapp.cloud;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageItem;
import net.fenlalor.cloudapp.view.popwindow.SharePopwindow;
import net.fenlalor.cloudapp.view.tagselect.TagSelectorSelectedActivity;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteDetailActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
	private View layoutview = null;
	private LinearLayout returnBack = null;
	private TextView title = null;
	private LinearLayout more = null;
	private Button detailTag = null;
	
	/**
	 * Per-row tag selection state: onItemClick writes "1" or "0" under "selectFlg" at the clicked
	 * position; onDestroy clears the list and nulls it.
	 */
	private List<Map<String, String>> tagListData = new ArrayList<Map<String,String>>();;
	
	private EditText editTitle;
	/**
	 * Stays "" unless the "edit" extras supply it; the delete, tag, edit-upload and local-save
	 * paths all send or store this value.
	 */
	private String noteId = "";
	
	private EditText edit;
	private View editMethod;
	
	private SharePopwindow sharePopupWindow = null;
	private PopupWindow popupWindow = null;
	
	private Button detailDelete = null;
	private Button detailSaveLocal;
	
	//进度条
	private View mProgressView = null;
	
	/**
	 * Shared between the two network tasks: doInBackground assigns the parsed reply and
	 * onPostExecute reads it on the UI thread.
	 */
	private JSONObject jsonObject = null;
	
	/**
	 * "0" is view mode and any other value is edit mode; it only changes in the "edit" flow,
	 * through the focus listener and the save button.
	 */
	private String mode = "0";
	
	private URLImageGetter imageGetter;
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick apart from a camera capture.
	 */
	private int INSERTIMG_CODE = 501; 
	private int PICTUREBUTTONCODE = 502;
	/**
	 * Set when the camera is launched and read again in onActivityResult to rebuild the photo
	 * path, so it must survive until the result returns.
	 */
	private String randomFileName = "";
	/**
	 * Taken from the "message" extra and passed to the share popup as its title.
	 */
	private String noteValue;
	private String fromPage; 
	private String fullTitle ="";
	private String initText = "";
	private LayoutInflater inflater;
	private String thumbImage;
	private View footer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notedetail);
		dbManager = new DBManager(this, config.DATABASE_VERSION);
		Intent intent = getIntent();
		// getExtras() must be non-null. fromPage is read before initView because initView branches
		// on it.
		fromPage = intent.getExtras().getString("fromPage");
		initView();
		
		 // Any other fromPage value leaves both fields empty.
		 if ("add".equals(fromPage)) {
			 editTitle.requestFocus();
		 } else if ("edit".equals(fromPage)) {
			 fullTitle = intent.getExtras().getString("fullTitle");
			 editTitle.setText(fullTitle);
			 initText = intent.getExtras().getString("content");
		 	 noteId = intent.getExtras().getString("noteId");
		 	 thumbImage = intent.getExtras().getString("thumbImage");
		 	 noteValue = intent.getExtras().getString("message");
		    // Relies on initView having created imageGetter, which resolves the img tags in the
		    // stored HTML while it is parsed into spans.
		    edit.setText(Html.fromHtml(initText, imageGetter, null));
		 } else if ("download".equals(fromPage)) {
		    String title = intent.getExtras().getString("noteTitle");
		    String contentValue = intent.getExtras().getString("contentValue");
		    edit.setText(Html.fromHtml(contentValue, imageGetter, null));
		    editTitle.setText(title);
		 }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(tagListData!=null){
			tagListData.clear();
			tagListData = null;
		}
	}
	
	public void initView(){
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		footer = findViewById(R.id.noteDetailFooter);
		editMethod = findViewById(R.id.edit_method);
		edit = (EditText)findViewById(R.id.edit_text);
		editTitle = (EditText)findViewById(R.id.edit_title);
		
		//init progress bar
		mProgressView =  findViewById(R.id.progressbar);
		
		returnBack = (LinearLayout)findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		
		layoutview = findViewById(R.id.layoutview);
	
		title = (TextView)findViewById(R.id.title_value);
		more = (LinearLayout)findViewById(R.id.right_button);
		more.setOnClickListener(this);
		
		// The first child of right_button is a Button whose label switches between save and more;
		// the casts in this class depend on that layout.
		more.getChildAt(0).setBackgroundResource(android.R.color.transparent);
		more.setVisibility(View.VISIBLE);
		imageGetter = new URLImageGetter(this, edit);
		// Download mode is read-only: the action button is hidden and none of the footer or
		// toolbar buttons get listeners, so their fields stay null.
		if ("download".equals(fromPage)) {
		  title.setText("笔记详情");
    	    	 
		  more.setVisibility(View.GONE);
		  edit.setEnabled(false);
		  editTitle.setEnabled(false);	
		 } else {
		   if ("add".equals(fromPage)) {
			   title.setText("添加笔记");
			   ((Button)more.getChildAt(0)).setText("保存");
			   editMethod.setVisibility(View.VISIBLE);
		   } else if ("edit".equals(fromPage)) {
			   title.setText("笔记详情");
			   ((Button)more.getChildAt(0)).setText("更多");
			   footer.setVisibility(View.VISIBLE);
		   }
		   		   
		   detailTag = (Button)findViewById(R.id.detailTag);
		   detailTag.setOnClickListener(this);
		   detailDelete = (Button) findViewById(R.id.detailDelete);
		   detailDelete.setOnClickListener(this);
		   detailSaveLocal = (Button)findViewById(R.id.detailSavelocal);
		   detailSaveLocal.setOnClickListener(this);
		
		   Button insertImg = (Button) findViewById(R.id.insert_img);
		   // Opens the picker with "isUploadNeeded" set to "false"; the picked ImageItem list
		   // comes back through onActivityResult and is uploaded from there.
		   insertImg.setOnClickListener(new OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   Intent intent = new Intent(NoteDetailActivity.this,
						                      ImageSelectActivity.class);
				   intent.putExtra("isUploadNeeded", "false");
				   startActivityForResult(intent, INSERTIMG_CODE);
			   }
		
	
		   });
        
		   Button takePhoto = (Button)findViewById(R.id.takePhoto);
		   takePhoto.setOnClickListener(new OnClickListener(){

			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				
				if (Build.VERSION.SDK_INT>=19) {
					
				} else {
					
				}
				
				Intent capture1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);		
				// The camera writes its photo to this name in the external storage root;
				// onActivityResult later builds the same path from randomFileName.
				randomFileName = CommonUtils.getRandomFileName("") + ".jpg";
				capture1.putExtra(MediaStore.EXTRA_OUTPUT, 
						          Uri.fromFile(new File(Environment.getExternalStorageDirectory(), randomFileName)));			
				startActivityForResult(capture1, PICTUREBUTTONCODE);
				
				
			}		
		   });
	
	       // In "edit" view mode, the first time the body gains focus the screen switches to edit
	       // mode, showing the toolbar and relabelling the button as save.
	       edit.setOnFocusChangeListener(new OnFocusChangeListener() {

		   @Override
		   public void onFocusChange(View v, boolean hasFocus) {
			   if (hasFocus && "0".equals(mode) && "edit".equals(fromPage)) {
				   mode = "1";
				   setViewVisible(mode);
			   }
		   }	
		});
     }
   }
	
	private void showProgress(final boolean show) {
       int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
       // Visibility is set at once and set again when the fade ends, so showing happens before the
       // fade-in and hiding is confirmed after the fade-out.
       mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
       mProgressView.animate().setDuration(shortAnimTime).alpha(
               show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
           @Override
           public void onAnimationEnd(Animator animation) {
               mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
           }
       });
    }
	
	
	/*"0" 为查看模式，其他为编辑模式*/
	private void setViewVisible(String mode){
		// View mode shows the footer with the tag, delete and save-local buttons and hides the
		// editing toolbar; edit mode does the reverse.
		if("0".equals(mode)){
			editMethod.setVisibility(View.GONE);
			footer.setVisibility(View.VISIBLE);
			((Button)more.getChildAt(0)).setText("更多");
		} else {
			editMethod.setVisibility(View.VISIBLE);
			footer.setVisibility(View.GONE);
			((Button)more.getChildAt(0)).setText("保存");
		}		
	}
	
	protected void saveFile(){
		edit.getText().toString();
		Editable eb=edit.getEditableText();
		// Html.toHtml serialises the spans, image spans included, into markup before it is written
		// to disk.
		String conent=Html.toHtml(eb);
		writeFileData(conent);
	}
		
	public void writeFileData( String message ){
		try{ 
			// The target directory is external storage plus "/noteCloud" plus the download path
			// for type 1; mkdirs creates any missing parents and does nothing if the directory
			// exists.
			String path               = Environment.getExternalStorageDirectory()+"/noteCloud"+CommonUtils.getdownloadPath(1);
			File destDir              = new File(path);
			destDir.mkdirs();
			String fileName           = noteId+".html";
			File file                 = new File(path, fileName); 
			// An existing file is never overwritten; the user only gets a toast.
			if(file.exists()){
				 Toast.makeText(this, "该笔记在本地已存在", Toast.LENGTH_SHORT).show();
			}else{
				
				FileOutputStream fout = new FileOutputStream(file);  
				byte[]  bytes         = message.getBytes();  
				
				fout.write(bytes);	
				fout.close();
			}		
					 
		}catch(Exception e){ 
			// Every failure is printed and swallowed, so callers get no signal that the write
			// failed.
			e.printStackTrace(); 
			System.out.println("写入失败");	
		} 
		    
	}
	
	//读文件
	public String readFileData( String fileNamePath ){
		String res=""; 
		FileInputStream fin       = null;
		    try{ 
		    String noy_path          = CommonUtils.getdownloadPath(1);
			// The file is resolved against getdownloadPath(1) alone.
			fin                      = new FileInputStream(new File(noy_path,fileNamePath));
		    // The buffer is sized from available() and filled by one read call, then decoded as
		    // UTF-8.
		    int length                = fin.available(); 
		    byte [] buffer            = new byte[length]; 
		    fin.read(buffer);     
		    res                       = EncodingUtils.getString(buffer, "utf-8");
		    
		    } catch (Exception e) {
			System.out.println("读取失败"+e);
		    }finally{
		    	if(fin!=null){
		    		try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		    	}
		    }
		    // Returns "" when opening or reading fails.
		    return res; 
	}
	
	@Override
  	/*
  	 * 笔记图片需要上传至云端
  	 * */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
		 String[] picPath = new String[0];	
		
		 if (requestCode == INSERTIMG_CODE) {
		   if (null == data) {
		     return;
		   }
		   
		   // The picker returns its selection as a serializable ArrayList of ImageItem, and only
		   // the image paths are kept.
		   ArrayList<ImageItem> selectData = (ArrayList<ImageItem>) data.getSerializableExtra("data");
		   picPath = new String[selectData.size()];
		   for (int i = 0; i < selectData.size(); i++) {
		     picPath[i] = selectData.get(i).getImagePath();
		   }
		 } else if (requestCode == PICTUREBUTTONCODE) {
			 picPath = new String[1];
			 // Rebuilds the path the camera intent was told to write to.
			 picPath[0] = Environment.getExternalStorageDirectory()+File.separator+randomFileName;
		 }
		 
		 if (null != picPath) {
			 if (picPath.length>0) {
				 for (int i = 0; i < picPath.length; i++) {
				  // One task per image; each shows the progress bar when it is built, and images
				  // go in at the cursor in the order their uploads finish.
				  NotePictureUploadAsync notePictureUploadTask = new NotePictureUploadAsync(picPath[i]);
				  notePictureUploadTask.execute();
			    }	
			 }
		 }	
		}
		
	}
  	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.layoutview:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.returnBack:
			finish();
			break;
		case R.id.right_button:
			// In "add" mode the right button always saves and then breaks here. The "edit" mode
			// falls through to the view/edit logic below.
			if ("add".equals(fromPage)) {	
			  if (checkInput()) {
			    //upload
			    Editable eb= edit.getEditableText();
			    String conent= Html.toHtml(eb);
			    // Html.toHtml writes non-ASCII characters as numeric entities, for example "&#65;"
			    // instead of "A"; unescaping turns them back into characters before the text is
			    // URL-encoded.
			    conent = StringEscapeUtils.unescapeHtml4(conent);
		    	MyAsyncTaskUploadNote uploadNote = new MyAsyncTaskUploadNote(conent, editTitle.getEditableText().toString());
		    	uploadNote.execute();
			  }
			   break;
			}
			

				// In view mode the button opens the share popup, set up with this note's id, the
				// note tag type, the thumbnail and the title.
				if("0".equals(mode)){

					
					View popupWindow_view = getLayoutInflater().inflate(R.layout.popwindow_share, null, false);
					sharePopupWindow = new SharePopwindow(this,popupWindow_view, more, "");
					
					popupWindow = sharePopupWindow.createPopWindow();
					
					sharePopupWindow.setShareId(noteId);
					sharePopupWindow.setShareType(GlobalConst.TagRefTypeEnum.NOTE.getValue()+"");
					sharePopupWindow.setThumbUrl(thumbImage);
					sharePopupWindow.setShareTitle(noteValue);
				} else {
					/* 获取图文混编的内容*/
					if (checkInput()) {
						// Focus is cleared and the keyboard hidden before returning to view mode,
						// and the mode changes before the upload finishes, whatever its outcome.
						edit.clearFocus();
						InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm2.hideSoftInputFromWindow(edit.getWindowToken(), 0);
						mode = "0";
						setViewVisible(mode);
						edit.getText().toString();
						Editable eb= edit.getEditableText();
						String conent= Html.toHtml(eb);
						conent = StringEscapeUtils.unescapeHtml4(conent);
						MyAsyncTaskUploadNote uploadNote = new MyAsyncTaskUploadNote(conent, editTitle.getEditableText().toString());
				    	uploadNote.execute();
					}
				}
			
			break;
		case R.id.detailTag:
            Intent intent = new Intent();
            intent.putExtra("refId", noteId+"");
            intent.putExtra("refType", GlobalConst.TagRefTypeEnum.NOTE.getValue()+"");
            intent.setClass(this, TagSelectorSelectedActivity.class);
            startActivity(intent);
			break;
	  case R.id.detailDelete:		
		showDeleteDialog();
		break;
    case R.id.detailSavelocal: 

    	// A non-empty result for this id with type "1" means a local copy already exists, so the
    	// user is asked whether to replace it instead of getting a second row.
    	List<Map<String,Object>> downloadList = CommonUtils.isDownloaded(this, noteId, String.valueOf(1));
    	if(downloadList!=null && downloadList.size()>0){
    		showReplaceDialog();
    	}else{
    		 insertDownloadInfo();
    		 Toast.makeText(this, "笔记保存成功", Toast.LENGTH_SHORT).show();
    	}
    	
		break;
	}	
	}
	
	// 删除弹出框
	private void showDeleteDialog() {
		String titleName = "确定要删除这篇笔记吗？";
		Dialog dialog = new AlertDialog.Builder(this)
				 .setTitle(titleName)
				 .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
					      // Deletion only starts after the user confirms; the task handles the
					      // server call and local cleanup.
					      new MyAsyncTaskDeleteNote().execute();
					 }
				 })
				.setNegativeButton("取消", null)
				.show();
		dialog.show();
	}
	
	//decode chinese unicode 
	public static String unicodeToGBK2(String s) {
		// Turns decimal references such as "&#65;" into characters by splitting on ';'. For
		// example "x&#65;y" splits into "x&#65" and "y"; the first gives "x" plus (char) 65, which
		// is 'A', so the result is "xAy". Semicolons that are not part of a reference are dropped,
		// and non-digits after "&#" make parseInt throw.
		String[] k = s.split(";");
		String rs = "";
		for (int i = 0; i < k.length; i++) {
			int strIndex = k[i].indexOf("&#");
			String newstr = k[i];
			if (strIndex > -1) {
				if (strIndex > 0) {
					String kstr = newstr.substring(0, strIndex);
					rs = rs + kstr;
					newstr = newstr.substring(strIndex);
				}
				int m = Integer.parseInt(newstr.replace("&#", ""));
				char c = (char) m;

				rs = rs + c;
			} else {
				rs = rs + k[i];
			}
		}

		return rs;
	}
	
	private class NotePictureUploadAsync extends AsyncTask<Void, Void, Boolean> {
		private String filePath;
		private String serverUrl;
		/**
		 * Built on the UI thread, so the progress bar appears as soon as each upload is created.
		 */
		public NotePictureUploadAsync(String val) {
			super();
			this.filePath = val;
			showProgress(true);
		}
		
		@Override
		protected Boolean doInBackground(Void...params) {
		  MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		  builder.setCharset(Charset.forName("UTF-8"));//设置请求的编码格式
		  builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		  // The upload is sent as type "2" with an empty groupId, and the image as the "file"
		  // part.
		  builder.addTextBody("type", String.valueOf(2));//文图
		  builder.addTextBody ("groupId", "");
		  builder.addPart("file", new FileBody(new File(filePath)));//上传文件 
		  String result = HttpUtils.uploadFiles("http://api.cloudnotes.example/rest/fileUpload/upload", builder.build());
		  try {
		    JSONObject jsonObject = new JSONObject(result);
		    // Success requires the reply's "result" to be "200"; the thumbnail URL is then read
		    // from data.thumbnailUrl, and a malformed reply counts as failure.
		    if (!"200".equals(jsonObject.getString("result"))) {
		       return false;
		    }
		    serverUrl = jsonObject.getJSONObject("data").getString("thumbnailUrl");
		  } catch (JSONException e) {
		     return false;
	      }		
		
		  return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			 if (result) {
				 Editable eb= edit.getEditableText();
				 // The image goes in at the current selection start, wrapped in line breaks; its
				 // src is the server URL behind a fixed path prefix, which imageGetter then loads.
				 int startPosition = edit.getSelectionStart();
				 
				 eb.insert(startPosition,
						   Html.fromHtml("<br/><img src='/clinic/Image.action?url="+serverUrl+"'/><br/>", imageGetter, null)
						   );
			 } else {
				 Toast.makeText(NoteDetailActivity.this, "图片添加失败", Toast.LENGTH_SHORT).show();
			 }
			 // The progress bar is hidden whether the upload succeeded or failed.
			 showProgress(false);
			 super.onPostExecute(result);
		}		
	}

	protected class MyAsyncTaskDeleteNote extends AsyncTask<Void, Void, Boolean> {
		String resultData;
		public MyAsyncTaskDeleteNote() {
			
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The id is URL-encoded into the form body. The reply goes into the shared
				// jsonObject, and any exception, including a parse error, makes the task return
				// false.
				String resultData = HttpUtils.executeHttpPost("http://api.cloudnotes.example/rest/cloud/note/recycle", "&id="+URLEncoder.encode(noteId, "UTF-8"));
				jsonObject = new JSONObject(resultData);
				return true;
			} catch (Exception e) {

				return false;
			}

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == true) {
				try {
					// Only a "200" reply deletes the local table_notelist row for this note,
					// returns RESULT_OK with the launching intent and closes the screen.
					if (jsonObject.getString("result").equals("200")) {
						Map<String, String> params = new HashMap<String, String>();
						
						params.put("noteId", noteId);
						dbManager.delete("table_notelist", params);
						
						Toast.makeText(NoteDetailActivity.this, "笔记删除成功",Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK, NoteDetailActivity.this.getIntent());
						finish();
					} else  {
						 Toast.makeText(NoteDetailActivity.this, "笔记删除失败",Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {

					e.printStackTrace();
					Toast.makeText(NoteDetailActivity.this, "笔记删除失败",Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(NoteDetailActivity.this, "笔记删除失败",Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	private Boolean checkInput(){
		Boolean b = true;
		// The title is checked before the body, so at most one toast appears; whitespace-only
		// input counts as blank.
		if(TextUtils.isBlank(editTitle.getText())){
			Toast.makeText(this, "请输入标题", Toast.LENGTH_SHORT).show();
			b=false;
		}else if(TextUtils.isBlank(edit.getText())){
			Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
			b=false;
		}
		return b;
	}
	
	protected class MyAsyncTaskUploadNote extends AsyncTask<Void, Void, Boolean> {
		private String noteContent;
		private String  noteTitle;
		public MyAsyncTaskUploadNote(String value, String title) {
			noteContent = value;
			noteTitle = title;
		}
	    
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String resultData;
				// Title and content are URL-encoded as UTF-8 so that '&' and '=' inside the note
				// cannot break the form body.
				String encodedTitle = URLEncoder.encode(noteTitle, "UTF-8");
				String encodedContent = URLEncoder.encode(noteContent, "UTF-8");

				// "add" posts to the create endpoint without an id; every other mode posts to the
				// edit endpoint with the note id.
				if ("add".equals(fromPage)) {
					resultData = HttpUtils.executeHttpPost("http://api.cloudnotes.example/rest/cloud/note/new",
	                                "title="+ encodedTitle + "&content="	+ encodedContent + "&images=");
				} else {
				   resultData = HttpUtils.executeHttpPost("http://api.cloudnotes.example/rest/cloud/note/edit",
								"id=" + URLEncoder.encode(noteId, "UTF-8") + "&title="+ encodedTitle + "&content=" + encodedContent + "&images=");
				}
				jsonObject = new JSONObject(resultData);
				// Returns true only on a "200" result; a parse or network exception, or any other
				// code, returns false.
				if (jsonObject.getString("result").equals("200")) {
					
					return true;
				}
			} catch (Exception e) {
				return false;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {		
			if (result == true) {
				Toast.makeText(NoteDetailActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
				// A static flag tells the note list to reload when it next checks.
				NoteListActivity.needRefreshNote = true;
				if ("add".equals(fromPage)) {
					try {
						// In "add" mode the new id from data.id goes back to the caller. If it is
						// missing, the screen still closes without setting a result. Edit mode
						// stays open.
						String noteId = jsonObject.getJSONObject("data").getString("id");
						Intent intent = new Intent();
						intent.putExtra("noteId", noteId);
						setResult(RESULT_OK, intent);
					} catch (JSONException e) {
					}
				  finish();
				}
			}else {
				Toast.makeText(NoteDetailActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Toggles the row's checked state and mirrors it into tagListData at the same position,
		// which must already hold a map there.
		CheckedTextView chechedView = (CheckedTextView)view;
		if(chechedView.isChecked()){
			tagListData.get(position).put("selectFlg", "0");
			chechedView.setChecked(false);
		}else{
			tagListData.get(position).put("selectFlg", "1");
			chechedView.setChecked(true);
		}
	}
	
	private void showReplaceDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("是否要替换之前保存版本？");
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Replacing means deleting the existing download row for this id with type "1",
				// then inserting a fresh one from the current title and body.
				dbManager = new DBManager(NoteDetailActivity.this, config.DATABASE_VERSION);
				Map<String,String> params = new HashMap<String,String>();
				params.put("type", String.valueOf(1));
				params.put("id", noteId);
				dbManager.delete("table_download", params);
				insertDownloadInfo();
				Toast.makeText(NoteDetailActivity.this, "笔记保存成功", Toast.LENGTH_SHORT).show();
			}
		});
        // Cancel does nothing, so the earlier saved copy is kept.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
        builder.create().show();
	}
	
	private void insertDownloadInfo(){
    	// The save time is recorded as local time in "yyyy-MM-dd HH:mm:ss" form.
    	SimpleDateFormat  format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	String time = format.format(new Date());
    	
    	List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
    	Map<String,String> data = new HashMap<String,String>();
    	data.put("id", noteId);
    	data.put("name", editTitle.getText().toString());
    	data.put("status", "1");
    	// Type "1" matches the type that the isDownloaded lookup and the replace dialog's delete
    	// use for notes.
    	data.put("type", String.valueOf(1));
    	data.put("time", time);
    	
    	//同样存储html格式
    	Editable eb = edit.getEditableText();
    	String htmlEncodedString = Html.toHtml(eb);
    	// The body is stored as HTML with entities unescaped, the same conversion used for
    	// uploads.
    	String conent = StringEscapeUtils.unescapeHtml4(htmlEncodedString);
    	data.put("contentValue", conent);
    	
    	dataList.add(data);
    	// A single row is inserted through a fresh DBManager instance.
    	new DBManager(this, config.DATABASE_VERSION).insert2("table_download", dataList);
	}
	
}
