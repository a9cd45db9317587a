package net.fenlalor.cloudapp.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.UploadAsyncTask;

public class AddNewActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout closeBtn = null;
	private LinearLayout noteBtn = null;
	private LinearLayout pictureBtn = null;
	private LinearLayout videoBtn = null;
	private LinearLayout audioBtn = null;
	private LinearLayout attachmentBtn = null;
	private LinearLayout upDownLoadBtn = null;
	
	private Intent intent = new Intent();
	private int selectedType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_addnew);
		initView();
	}
	
	private void initView() {
		closeBtn = (LinearLayout) findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(this);
		noteBtn = (LinearLayout) findViewById(R.id.note);
		noteBtn.setOnClickListener(this);
		pictureBtn = (LinearLayout) findViewById(R.id.picture);
		pictureBtn.setOnClickListener(this);
		videoBtn = (LinearLayout) findViewById(R.id.video);
		videoBtn.setOnClickListener(this);
		audioBtn= (LinearLayout) findViewById(R.id.audio);
		audioBtn.setOnClickListener(this);
		attachmentBtn = (LinearLayout) findViewById(R.id.attachment);
		attachmentBtn.setOnClickListener(this);
		upDownLoadBtn = (LinearLayout) findViewById(R.id.upDownLoad);
		upDownLoadBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every action except closing and opening the transfer list needs the network; without it
		// the tap is ignored.
		if (v.getId() != R.id.closeBtn && v.getId() != R.id.upDownLoad && !CheckUtils.checkNetwork(this)) {
			return ;
		}
		
		switch (v.getId()) {
		case R.id.closeBtn:
			finish();
			break;
		case R.id.note:
			intent =  new Intent(this,NoteDetailActivity.class);
			intent.putExtra("fromPage", "add");
			startActivity(intent);
			break;

		case R.id.picture:
			selectedType = 2; // 图片
			CommonUtils.showGetPhotoDialog(this,"",""); 
			break;
		case R.id.video:
			 intent = new Intent();  
             intent.addCategory(Intent.CATEGORY_OPENABLE);  
             intent.setType("video/*");  
             intent.setAction(Intent.ACTION_GET_CONTENT);  
             selectedType = 4; // 视频
             startActivityForResult(intent, 4);  
			break;
		case R.id.audio:
			intent = new Intent();  
            intent.addCategory(Intent.CATEGORY_OPENABLE);  
            intent.setType("audio/*");  
            intent.setAction(Intent.ACTION_GET_CONTENT);  
            selectedType = 5; // 音频
            startActivityForResult(intent, 5);  
			break;
		case R.id.attachment:
			 intent = new Intent();  
             intent.addCategory(Intent.CATEGORY_OPENABLE);  
             intent.setType("*/*");  
             intent.setAction(Intent.ACTION_GET_CONTENT);  
             selectedType = 3; // 附件
             startActivityForResult(intent, 3); 
			break;
		case R.id.upDownLoad:
			intent = new Intent();
			intent.setClass(this, UpDownLoadActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		String path="",groupId="";
		// A cancelled or failed picker uploads nothing; the album screen (request 2) uploaded the pictures itself.
		if (resultCode == RESULT_OK && requestCode != 2) {  
			// Request code 99 is treated as a camera capture written to a fixed file in external
			// storage; every other code reads the picked content Uri from data and turns it into a
			// file path.
			if(requestCode==99){
				path= Environment.getExternalStorageDirectory() + File.separator + "capture_tmpimage.jpg";
				System.out.println("拍照生成的图片路径:"+path);
			}else{
				Uri uri = data.getData(); 
				path = CommonUtils.getPath(AddNewActivity.this, uri);
			}
			
			Map<String, String> params = new HashMap<String, String>();
			// The upload type comes from selectedType, set when the button was tapped, not from
			// requestCode, so the picture flow started through the dialog still sends type 2.
			params.put("type", String.valueOf(selectedType));
			// groupId is always sent empty from this screen.
			params.put("groupId", groupId);
			UploadAsyncTask mAsyncTask =new UploadAsyncTask(this,
					"http://www.medcloud.example/rest/fileUpload/upload", params,new String[]{path});
			mAsyncTask.execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
}
