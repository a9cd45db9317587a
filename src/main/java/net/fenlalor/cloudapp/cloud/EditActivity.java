/*
 * Lets the user edit one text value handed over by the launching Intent, then posts the new value
 * to a server and returns it to the caller. onCreate reads the "titleName", "oldValue" and
 * optional "id" extras before initView builds the header, fills the edit box and opens the soft
 * keyboard. A save click checks that the text is not empty, starts MySaveAsyncTask and hides the
 * keyboard. The task posts in the background and parses the reply as JSON. onPostExecute finishes
 * with RESULT_OK only when the reply's "result" field is "200"; otherwise it shows a failure toast
 * and the screen stays open.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONObject;

/**
 * 用于更改标题、描述、重命名
 *
 */
public class EditActivity extends BaseActivity implements View.OnClickListener {

    private EditText editValue;
    //左侧取消按钮
    private LinearLayout cancelButton;
    //右侧保存按钮
    private LinearLayout saveButton;
    private TextView title;
    //传递过来的标题
    private String titleName;
    //传递过来的内容
    private String oldValue;
    /**
     * Stays -1 when no "id" extra is given, and is then appended to the request URL as -1.
     */
    private long id = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        Intent intent = getIntent();
        titleName = intent.getStringExtra("titleName");
        oldValue = intent.getStringExtra("oldValue");
        // The id arrives as a string extra, and Long.valueOf throws NumberFormatException if it is
        // not a whole number.
        if (!TextUtils.isEmpty(intent.getStringExtra("id"))){
            id = Long.valueOf(intent.getStringExtra("id"));
        }
        // Must run after the extras are read, because initView displays titleName and oldValue.
        initView();
    }

    private void initView() {
        // 设置取消按钮
        cancelButton = (LinearLayout) findViewById(R.id.returnBack);
        cancelButton.setOnClickListener(this);
        cancelButton.setVisibility(View.VISIBLE);
       
        title = (TextView) findViewById(R.id.title_value);
        title.setText(titleName);
        //设置保存按钮
        saveButton = (LinearLayout) findViewById(R.id.right_button);
        ((Button)saveButton.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
        ((Button)saveButton.getChildAt(0)).setText("保存");
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
        // 设置编辑框
        editValue = (EditText) findViewById(R.id.edit_value);
        editValue.setFocusable(true);  
        editValue.setFocusableInTouchMode(true);  
        // Focus is requested before showSoftInput so the keyboard opens for this edit box.
        editValue.requestFocus(); 
        InputMethodManager inputManager =  
                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
        inputManager.showSoftInput(editValue, 0);  
        // A null or empty old value leaves the box empty and shows the hint instead.
        if(oldValue != null && !"".equals(oldValue)){
        	editValue.setText(oldValue);
        }else{
        	editValue.setHint("添加描述...");
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		// The listener sits on the whole right_button layout, so its id, not the inner Button's
		// id, arrives here.
		case R.id.right_button:
			String saveValue = editValue.getText().toString();
			// Empty text is refused with a toast and nothing is sent; text made only of spaces
			// still passes.
			if(saveValue == null || saveValue.equals("")){
				Toast.makeText(this, "内容不可为空!", Toast.LENGTH_SHORT).show();
				break;
			}
            // A new task is built for each click because an AsyncTask instance can only be
            // executed once.
            MySaveAsyncTask mSaveAsyncTask = new MySaveAsyncTask(saveValue);
            mSaveAsyncTask.execute();
            InputMethodManager inputManager =  
                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
            inputManager.hideSoftInputFromWindow(editValue.getWindowToken(), 0);
			break;
		default:
			break;
		}
	}
	
    /**
     * Keeps the text captured at click time; jsonObject is set in doInBackground and read in
     * onPostExecute.
     */
    private class MySaveAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private String value;
        private JSONObject jsonObject;

        public MySaveAsyncTask(String value) {
            this.value = value;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	String result = "";
        	String url = "http://www.medcloud.example/rest/cloud/files";
            // titleName picks the endpoint and parameter. For example "描述" with id 42 and value "a
            // b" posts "description=a%20b" to the description path ending in /42. An unmatched
            // title leaves result as "", which fails to parse, so the task returns false.
            if("名称".equals(titleName)){
            	result = HttpUtils.executeHttpPost(url + "/fileName/" + id, "name="+Uri.encode(value));
            } else if("描述".equals(titleName)){
            	result = HttpUtils.executeHttpPost(url+"/description/" + id, "description="+Uri.encode(value));
            } else if("重命名".equals(titleName)){
            	result = HttpUtils.executeHttpPost(url+"/rename/" + id, "name="+Uri.encode(value));
            }
            // true only means the reply parsed as a JSON object; the server's status is checked in
            // onPostExecute.
            try {
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
            	try{
            		// A missing "result" key throws, is caught, and falls through to the failure
            		// toast.
            		if(jsonObject.getString("result").equals("200")){
		                Intent intent = new Intent();
		                intent.putExtra("value", value);
		                // The caller reads the saved text from the "value" extra.
		                setResult(RESULT_OK, intent);
		              
		                finish();
		                return;
            		}
            	}catch(Exception e){
            		
            	}
                
            }
            Toast.makeText(EditActivity.this, "保存失败", 0).show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
