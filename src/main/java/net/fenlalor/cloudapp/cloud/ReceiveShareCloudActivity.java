/*
 * Receives images shared from other apps and uploads them. onCreate sends a single-image
 * ACTION_SEND to one handler and a multi-image ACTION_SEND_MULTIPLE to another, but only when the
 * MIME type starts with "image/". Each handler turns the content URIs into file paths through the
 * MediaStore DATA column and passes the paths to an UploadAsyncTask. The activity registers itself
 * as the task's callback, and doback closes it once the upload reports back.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.TaskCallback;
import net.fenlalor.cloudapp.tool.UploadAsyncTask;

public class ReceiveShareCloudActivity extends BaseActivity implements TaskCallback{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Both branches need a non-null type. A share of text, or of any type that is not an
        // image, matches neither handler, so nothing is uploaded.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendImage(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent);
            }
        }
    }

    private void handleSendImage(Intent intent) {
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Gets the file path of the shared URI by querying only the MediaStore DATA column and
        // reading it from the first row.
        Cursor cursor = getContentResolver().query(imageUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String picPath = cursor.getString(column_index);
		cursor.close();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "2");
		params.put("groupId", "");
		UploadAsyncTask mAsyncTask = new UploadAsyncTask(this,"http://www.medcloud.example/rest/fileUpload/upload", params, new String[]{picPath});
		// The callback is registered before execute so that doback can finish this activity when
		// the upload completes.
		mAsyncTask.setCallback(this);
		mAsyncTask.execute();
    }

    private void handleSendMultipleImages(Intent intent) {
        List<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String[] picPaths = null;
        if (imageUris != null) {
        	// The paths array has one slot per URI and is filled in the same order as the shared
        	// URI list.
        	picPaths = new String[imageUris.size()];
        	int i = 0;
        	for(Uri imageUri : imageUris){
        		Cursor cursor = getContentResolver().query(imageUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
    			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    			cursor.moveToFirst();
    			String picPath = cursor.getString(column_index);
    			cursor.close();
    			picPaths[i++] = picPath;
        	}
        }
        
        // picPaths stays null only when the intent carried no URI list, and in that case no upload
        // is started.
        if(picPaths != null){
        	Map<String, String> params = new HashMap<String, String>();
			params.put("type", "2");
			params.put("groupId", "");
			UploadAsyncTask mAsyncTask = new UploadAsyncTask(this,"http://www.medcloud.example/rest/fileUpload/upload", params, picPaths);
			mAsyncTask.setCallback(this);
			mAsyncTask.execute();
        }
        
    }

	/**
	 * Finishes the activity whatever the result string is.
	 */
	@Override
	public void doback(String result) {
		finish();
	}
}
