/*
 * Screen where the user enters a device serial and name and registers the device with a server.
 * initView wires the back and "完成" buttons. onClick checks that both fields are non-blank and
 * starts MyAsyncTaskAddEquip, which posts them form-encoded off the UI thread and parses the JSON
 * reply. onPostExecute turns the reply's result code into a toast, or on "200" sets RESULT_OK and
 * closes so the launching activity receives that result.
 */
package net.fenlalor.cloudapp.equip;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.apache.http.util.TextUtils;
import org.json.JSONObject;

public class AddEquipActivity extends BaseActivity implements OnClickListener{
	private LinearLayout returnBack = null;
	private TextView title = null;
	private LinearLayout finishBtn = null;
	private EditText equipCodeView;
	private EditText equipNameView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_equip);
		initView();
	}
	private void initView() {
		returnBack = (LinearLayout)findViewById(R.id.returnBack);
	       returnBack.setOnClickListener(this);
			returnBack.setVisibility(View.VISIBLE);
	       
	        title = (TextView)findViewById(R.id.title_value);
	        title.setText("添加设备");
	        
	        finishBtn = (LinearLayout) findViewById(R.id.right_button);
	        finishBtn.setOnClickListener(this);
	        ((Button)finishBtn.getChildAt(0)).setText("完成");
	        finishBtn.getChildAt(0).setBackgroundResource(android.R.color.transparent);
	        finishBtn.setVisibility(View.VISIBLE);	
	        
	        equipCodeView = (EditText) findViewById(R.id.equip_code);
	        equipNameView = (EditText) findViewById(R.id.equip_name);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.right_button:
			// isBlank is true for empty or whitespace-only text; the break skips the request, so
			// nothing is sent until both fields are filled.
			if(TextUtils.isBlank(equipCodeView.getText())){
				Toast.makeText(this, "请输入设备序列号！", Toast.LENGTH_SHORT).show();
				break;
			}
			if(TextUtils.isBlank(equipNameView.getText())){
				Toast.makeText(this, "请输入设备名！", Toast.LENGTH_SHORT).show();
				break;
			}
			new MyAsyncTaskAddEquip().execute();
			break;
		default:
			break;
		}
		
	}
	protected class MyAsyncTaskAddEquip extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set in doInBackground and read in onPostExecute, which runs only after doInBackground
		 * has finished.
		 */
		private JSONObject jsonObject;
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Uri.encode percent-escapes each field, so an & or = typed by the user cannot split
			// the form body.
			String result = HttpUtils.executeHttpPost("http://www.devicehub.example/rest/device/band", 
						"serial="+Uri.encode(equipCodeView.getText().toString())+"&deviceName="+Uri.encode(equipNameView.getText().toString())
					);
			try {
				jsonObject = new JSONObject(result);
				return true;
			} catch (Exception e) {
				// Any failure, such as a reply that is not a JSON object, yields false, and
				// onPostExecute then shows nothing.
				e.printStackTrace();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				try {
					// Only codes 508, 502, 505, 501 and 200 get a reaction; any other code leaves
					// the screen as it is, and a missing result key ends in the catch below.
					if(jsonObject.getString("result").equals("508")){
						Toast.makeText(AddEquipActivity.this, "您还未通过认证,只有认证用户才能添加设备！", Toast.LENGTH_SHORT).show();
					}else if(jsonObject.getString("result").equals("502")){
						Toast.makeText(AddEquipActivity.this, "该设备不存在！", Toast.LENGTH_SHORT).show();
					}else if(jsonObject.getString("result").equals("505")){
						Toast.makeText(AddEquipActivity.this, "你已添加过该设备！", Toast.LENGTH_SHORT).show();
					}else if(jsonObject.getString("result").equals("501")){
						Toast.makeText(AddEquipActivity.this, "数据库错误,请稍后再试！", Toast.LENGTH_SHORT).show();
					}else if(jsonObject.getString("result").equals("200")){
						// Marks success for the launching activity before finish closes this
						// screen.
						AddEquipActivity.this.setResult(Activity.RESULT_OK);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}
}
