/*
 * Collects profile details after sign-up (region, hospital, department and birth date) and saves
 * them to the server. The screen is filled from the "userInfo" preferences that RegisterActivity
 * writes, and the pickers are separate activities whose results come back through
 * onActivityResult. The birth date is written into those preferences as soon as it is picked.
 * MyAsyncTaskSave posts the profile built from the preferences, so the server receives what is
 * stored there. On a "200" reply it starts NoticeService and opens HomeActivity.
 */
package net.fenlalor.cloudapp.lrr;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.HomeActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.notice.NoticeService;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ })
public class RegisterDetailActivity extends BaseActivity implements View.OnClickListener {
	// The dialog id passed to showDialog and handled as case 0 in onCreateDialog.
	private static final int DATE_DIALOG = 0; // 时间键
	private EditText showtime = null;
	private View datatime = null;// 时间键
	private Calendar c = null;// 用来记录对话框这一刻的时间
	private TextView province = null;
	private TextView keshiName = null;// 科室
	private TextView hospitalName = null;// 医院
	private View address; // 区域选择
	// Province id as text, taken from the stored profile; it is sent to SearchActivity as the
	// ProvniceId extra and refreshed after the region picker returns.
	private String chooseProvniceId = "";//选中地区的ID号
	private View dapartment; // 科室选择
	private View hospital; // 院区选择
	private Button saveInforBtn = null;
	private MyAsyncTaskSave mTaskSave = null;
	private JSONObject jsonObject = null;
	private Intent intent =null;
	// Holds the flags of the launching intent; RegisterActivity sets them to 0.
	private int fromPage = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registerdetail);
		fromPage = this.getIntent().getFlags();
		initView();
	}
	private void initView(){
		SharedPreferences settings = this.getSharedPreferences("userInfo",
				MODE_PRIVATE);
		UserModel mUserModel = new UserModel(settings);
		//区域选择按钮的信息加载
		province = (TextView) findViewById(R.id.province);	
		// The region line is filled only when a non-blank province name is stored; otherwise the
		// layout's own text stays.
		if(mUserModel.getProvinceName()!=null&&!mUserModel.getProvinceName().trim().equals("")){
			province.setText(mUserModel.getProvinceName()+"  "+mUserModel.getCityName()+"  "
					+mUserModel.getDistrictName());
		}
		//医院选择按钮的信息加载
		hospitalName = (TextView)findViewById(R.id.hospitalName);	
		if(mUserModel.getHospitalName() != ""){
			hospitalName.setText(mUserModel.getHospitalName());
		}
		//赋值选中城市ID，便于跳转搜索界面携带传值
		chooseProvniceId = mUserModel.getProvinceId()+"";
		hospital = findViewById(R.id.hospital);
		hospital.setOnClickListener(this);
		
		showtime = (EditText) findViewById(R.id.showTime);
		showtime = (EditText) findViewById(R.id.showTime);
		datatime = findViewById(R.id.dataTime);// 设置时间按钮
		datatime.setOnClickListener(this);

		address = findViewById(R.id.address);
		address.setOnClickListener(this);
		
		dapartment =findViewById(R.id.department);
		dapartment.setOnClickListener(this);

		saveInforBtn = (Button) findViewById(R.id.saveInfor);
		saveInforBtn.setOnClickListener(this);
}
	
	
	// The activity creates each managed dialog once per id and then reuses it, so c, and with it
	// the picker's starting day, is the current date at the dialog's first showing.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker dp, int year, int month,
								int dayOfMonth) {
							// DatePicker months are 0-based, so a picked month value of 2 is shown
							// and stored as 3; day and month carry no leading zero.
							showtime.setText(new StringBuilder().append(year)
									.append("-").append(month + 1).append("-")
									.append(dayOfMonth));
							// The date is saved right away by loading the profile, setting the
							// three fields and writing the profile back, so MyAsyncTaskSave picks
							// it up with no further step.
							SharedPreferences settings = RegisterDetailActivity.this.getSharedPreferences("userInfo",
									MODE_PRIVATE);
							UserModel mUserModel = new UserModel(settings);
							SharedPreferences.Editor editor = settings.edit();
							mUserModel.setBirthDay(new StringBuilder(String.valueOf(dayOfMonth)).toString());
							mUserModel.setBirthMonth(new StringBuilder(String.valueOf(month+1)).toString());
							mUserModel.setBirthYear(new StringBuilder(String.valueOf(year)).toString());
							mUserModel.putToEditor(editor);
							editor.commit();
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			break;
		}

		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Request codes are 2 for region, 0 for hospital and 1 for department; onActivityResult
		// handles region by request code and the other two by result code.
		case R.id.address:
			Intent intent=new Intent(this,ProvniceIdChoiceActivity.class);
			intent.putExtra("COME_FROM", 0);
			startActivityForResult(intent,2);
			break;	
		case R.id.layoutview:
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);    
		    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
			break;
		case R.id.dataTime:
			showDialog(DATE_DIALOG);
			break;
		case R.id.hospital:
			Intent intent1 =new Intent(this,SearchActivity.class);
			// The hospital search receives the province id held at this moment, which is updated
			// after each region pick.
			intent1.putExtra("ProvniceId", chooseProvniceId);
			startActivityForResult(intent1,0);
			break;
		case R.id.department:
			Intent intent2 =new Intent(this,DepartmentChoiceActivity.class);
			startActivityForResult(intent2,1);
			break;
		case R.id.saveInfor:
			mTaskSave = new MyAsyncTaskSave();
			// Each click starts a new save task.
			mTaskSave.execute();
			break;
	}
}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(20 == resultCode){
			String chooseDepartmentName =intent.getExtras().getString("DepartmentName");//得到数据结果  
			keshiName = (TextView)findViewById(R.id.keshiName);
			keshiName.setText(chooseDepartmentName);
		}
		if(21 == resultCode){
			String HospitalName =intent.getExtras().getString("Name");//得到数据结果  
			hospitalName = (TextView)findViewById(R.id.hospitalName);
			hospitalName.setText(HospitalName);
		}
		if(requestCode == 2){
			//区域选择按钮的信息加载
			SharedPreferences settings = this.getSharedPreferences("userInfo",MODE_PRIVATE);
			UserModel mUserModel = new UserModel(settings);
			if(mUserModel.getProvinceName()!=null&&!mUserModel.getProvinceName().trim().equals("")){
				province.setText(mUserModel.getProvinceName()+"  "+mUserModel.getCityName()+"  "
						+mUserModel.getDistrictName());
			}
			chooseProvniceId = mUserModel.getProvinceId()+"";
		}
	}
	// Posts the stored profile to the update endpoint; any exception in building, sending or
	// parsing makes the result false and brings up the failure toast.
	protected class MyAsyncTaskSave extends AsyncTask<Void, Void, Boolean> {
		public MyAsyncTaskSave() {}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				SharedPreferences settings = RegisterDetailActivity.this.getSharedPreferences("userInfo",MODE_PRIVATE);
				String result = HttpUtils.executeHttpPost(
						"http://www.medapp.example/rest/user/updateProfile", new UserModel(settings).toParams());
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
					// Only result "200" counts as saved; a missing result key throws and is only
					// logged.
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(RegisterDetailActivity.this, "欢迎回来！",
								Toast.LENGTH_SHORT).show();
						// The notice service is started, and the home screen opened, only after a
						// successful save.
						startService(new Intent(RegisterDetailActivity.this, NoticeService.class));
						intent =new Intent(RegisterDetailActivity.this,HomeActivity.class);
						startActivity(intent);
					} else {
						Toast.makeText(RegisterDetailActivity.this, "提交详细信息失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(RegisterDetailActivity.this, "提交详细信息失败",
						Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
