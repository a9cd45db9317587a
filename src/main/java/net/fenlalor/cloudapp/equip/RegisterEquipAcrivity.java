/*
 * Collects a hospital, a device model, a device identifier and a free-text description, then
 * registers the device with a remote service. The hospital and the model are picked in
 * ChooseEquipInfoActivity through startActivityForResult, and onActivityResult writes the chosen
 * ids into fields. The finish button checks those fields before it starts MyAsyncTaskFinish. That
 * task posts a form body off the UI thread and parses the reply as JSON. onPostExecute then maps
 * the reply's result code to a toast, and it closes the screen with RESULT_OK only on "200".
 */
package net.fenlalor.cloudapp.equip;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;

import java.net.URLEncoder;

import org.apache.http.util.TextUtils;
import org.json.JSONObject;

public class RegisterEquipAcrivity extends BaseActivity implements View.OnClickListener{
    
	private LinearLayout returnBack = null;
	private TextView title = null;
	private LinearLayout finishBtn = null;
	
	/**
	 * Also shows the chosen hospital's name once a selection returns.
	 */
	private Button choiceHospital;//选择医院
	private Button choiceEquipModel;//选择设备型号
	
	private EditText equipCode;//设备标识码
	private EditText equipIntroduce;//设备简介
	
	//设备所在医院省份
	private String provinceId;
	private String provinceName;
	
	//设备所在医院
	private String hospitalId;
	private String hospitalName;
	
	//设备型号
	private String equipeModelId;
	private String equipeModelName;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_equip);
        
        initView();
    }

    private void initView(){
	    returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		
		title = (TextView) findViewById(R.id.title_value);
		title.setText("注册设备");
		
		// The first child of right_button is cast to Button, so the layout must put a Button first
		// or this cast throws.
		finishBtn =  (LinearLayout) findViewById(R.id.right_button);
		finishBtn.setOnClickListener(this);
		((Button)finishBtn.getChildAt(0)).setText("完成");
		finishBtn.setBackgroundResource(android.R.color.transparent);
		finishBtn.setVisibility(View.VISIBLE);
		
		choiceHospital=(Button)findViewById(R.id.choiceHospital);
		choiceHospital.setOnClickListener(this);
		
		choiceEquipModel = (Button)findViewById(R.id.equipModel);
		choiceEquipModel.setOnClickListener(this);
		
		equipIntroduce=(EditText)findViewById(R.id.equipIntroduce);
		equipCode = (EditText)findViewById(R.id.equipCode);
		equipIntroduce = (EditText)findViewById(R.id.equipIntroduce);
    }
    
    /**
     * Request codes that let onActivityResult tell the two pickers' replies apart.
     */
    private static final int HOSPITAL =10;//选择医院
    private static final int MODEL= 20;//选择设备型号
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.returnBack:
				finish();
				break;	
			case R.id.choiceHospital:	
				Intent intent =new Intent(RegisterEquipAcrivity.this, ChooseEquipInfoActivity.class);
	            // The same picker activity serves both choices; the type extra selects the flow,
	            // and the reply arrives under HOSPITAL.
	            intent.putExtra("type", "provnice");
	            startActivityForResult(intent, HOSPITAL);
				break;
			case R.id.equipModel:
				Intent intent1 =new Intent(RegisterEquipAcrivity.this, ChooseEquipInfoActivity.class);
	            intent1.putExtra("type", "model");
	            startActivityForResult(intent1, MODEL);
				break;	
			// Checks run in order (hospital, then identifier, then model), and only the first
			// missing item is reported. The description is optional. An identifier of only spaces
			// counts as blank.
			case R.id.right_button:
				if(hospitalId==null || "".equals(hospitalId)){						
					Toast.makeText(this, "请选择设备所在医院", Toast.LENGTH_SHORT).show();					
				}
				else if(TextUtils.isBlank(equipCode.getText())){
					Toast.makeText(this, "请输入设备标识码", Toast.LENGTH_SHORT).show();
				}
				else if(equipeModelId==null || "".equals(equipeModelId)){
					Toast.makeText(this, "请选择设备型号", Toast.LENGTH_SHORT).show();
				}
				else{
					new MyAsyncTaskFinish().execute();	
				}								
				break;	
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers are ignored, so earlier selections survive. A RESULT_OK reply is
		// expected to carry an Intent, because data is read without a null check.
		if (resultCode==RESULT_OK){
			if (requestCode == HOSPITAL){
				provinceId = data.getStringExtra("provinceId");//省份id
				provinceName = data.getStringExtra("provinceName");//省份名称				
				hospitalId = data.getStringExtra("hospitalId");//医院id
				hospitalName = data.getStringExtra("hospitalName");//医院名称				
				choiceHospital.setText(hospitalName);
			}
			else if(requestCode ==MODEL){
				equipeModelId = data.getStringExtra("equipeModelId");
				equipeModelName = data.getStringExtra("equipeModelName");
				choiceEquipModel.setText(equipeModelName);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Runs the registration request off the UI thread and keeps the parsed reply in jsonObject for
	 * onPostExecute.
	 */
	protected class MyAsyncTaskFinish extends AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String deviceURL = "http://www.medcloud.example/rest/device/register"; 		
				// The form body is serial, area, type and description. Only user-typed text is
				// URL-encoded: an identifier "A B&1" becomes serial=A+B%261. The ids from the
				// pickers are appended as they are.
				StringBuilder postRequest = new StringBuilder();		
				postRequest.append("serial=");
				postRequest.append(URLEncoder.encode(equipCode.getText().toString(), "UTF-8"));
				postRequest.append("&area=");
				postRequest.append(hospitalId);
				postRequest.append("&type=");
				postRequest.append(equipeModelId);
				postRequest.append("&description=");
				postRequest.append(URLEncoder.encode(equipIntroduce.getText().toString(), "UTF-8"));
				String json = HttpUtils.executeHttpPost(deviceURL, postRequest.toString());
				// A network, encoding or JSON parse failure falls into the empty catch and returns
				// false, so onPostExecute shows the network-failure toast and never reads
				// jsonObject.
				jsonObject = new JSONObject(json);
				return true;
			} catch (Exception e) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {	
					// Only the codes 508, 501, 505, 507 and 200 produce a toast. Any other code
					// shows nothing and leaves the screen open. A reply without a "result" key
					// throws JSONException, which is only printed.
					if(jsonObject.getString("result").equals("508")){
						Toast.makeText(RegisterEquipAcrivity.this, "您还未通过认证,只有认证用户才能添加设备！", Toast.LENGTH_SHORT).show();
					}
					else if(jsonObject.getString("result").equals("501")){
						Toast.makeText(RegisterEquipAcrivity.this, "数据库错误,请稍后再试！", Toast.LENGTH_SHORT).show();
					}
					else if(jsonObject.getString("result").equals("505")){
						Toast.makeText(RegisterEquipAcrivity.this, "该设备已存在！", Toast.LENGTH_SHORT).show();
					}
					else if(jsonObject.getString("result").equals("507")){
						Toast.makeText(RegisterEquipAcrivity.this, "参数错误！", Toast.LENGTH_SHORT).show();
					}					
					else if(jsonObject.getString("result").equals("200")){
						Toast.makeText(RegisterEquipAcrivity.this, "注册成功！", Toast.LENGTH_SHORT).show();
						// The result is set before finish so the calling activity receives
						// RESULT_OK.
						setResult(RESULT_OK);
						finish();
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(RegisterEquipAcrivity.this, "注册失败,请检查网络后重试！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
