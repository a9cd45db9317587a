/*
 * Lets the user fill in verification details and returns them to the screen that opened this one.
 * The hospital, department and job rows each open a picker for a result, and onActivityResult
 * copies the chosen value into the matching TextView. A job result also shows or hides the num and
 * name inputs. Pressing request_verify puts the current texts into a result Intent and finishes;
 * whether num is visible picks the student or non-student result code. The intent field first
 * holds the launching Intent, which supplies the starting hospital, department and province
 * values, and each picker launch replaces it.
 */
package net.fenlalor.cloudapp.lrr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.LG;

/**
 * 信息认证
 */
public class UserInfoAuthActivity extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout returnBack=null;
	
	private LinearLayout requestVerify=null;
	
	private TextView title=null;
	
	private TextView tvHospital=null;
	
	private TextView tvDepartment=null;
	
	private TextView tvJob=null;
	
	private EditText num=null;
	
	private EditText name=null;
	
	/**
	 * Holds the launching Intent until the first picker click replaces it with the picker's
	 * Intent.
	 */
	private Intent intent=null;
	
	private RelativeLayout hospital=null;
	
	private RelativeLayout department=null;
	
	private RelativeLayout job=null;
	
	/**
	 * Province id from the launcher; it is forwarded to SearchActivity as "ProvniceId".
	 */
	private String chooseProvniceId=null;
	
	private ImageView ivHospital=null;
	
	/**
	 * Starts as the default job name and is replaced by the job picker's "jobName" extra.
	 */
	private String jobName="医生";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before initView, because initView reads the tvHospital and tvDepartment
		// extras through this field.
		intent=getIntent();
		setContentView(R.layout.activity_userinfo_auth);
		initView();
		// Read in onCreate, before any click can replace the intent field, so it still comes from
		// the launching Intent.
		chooseProvniceId=intent.getStringExtra("chooseProvniceId");
	}

	private void initView() {
		
		returnBack=(LinearLayout) findViewById(R.id.returnBack);
		requestVerify=(LinearLayout) findViewById(R.id.request_verify);
		returnBack.setOnClickListener(this);
		requestVerify.setOnClickListener(this);
		
		returnBack.setVisibility(View.VISIBLE);
		title=(TextView) findViewById(R.id.title_value);
		title.setText("信息认证");
		
		hospital=(RelativeLayout) findViewById(R.id.hospital);
		department=(RelativeLayout) findViewById(R.id.department);
		job=(RelativeLayout) findViewById(R.id.job);
		tvHospital=(TextView) findViewById(R.id.tv_hospital);
		tvDepartment=(TextView) findViewById(R.id.tv_department);
		tvJob=(TextView) findViewById(R.id.tv_job);
		num=(EditText) findViewById(R.id.num);
		name=(EditText) findViewById(R.id.name);
		ivHospital=(ImageView) findViewById(R.id.iv_hospital);
		
		hospital.setOnClickListener(this);
		department.setOnClickListener(this);
		job.setOnClickListener(this);
		
		tvHospital.setText(intent.getStringExtra("tvHospital"));
		tvDepartment.setText(intent.getStringExtra("tvDepartment"));
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			UserInfoAuthActivity.this.onBackPressed();
			break;
		case R.id.hospital:
			// The request codes 0, 1 and 2 are never checked; onActivityResult dispatches only on
			// resultCode.
			intent=new Intent(this,SearchActivity.class);
			intent.putExtra("ProvniceId",chooseProvniceId);
			startActivityForResult(intent, 0);
			break;
		case R.id.department:
			intent=new Intent(this,DepartmentChoiceActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.job:
			intent=new Intent(this,JobChoiceActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.request_verify:
			LG.w(UserInfoAuthActivity.class, "申请认证------");
			// The visibility of num acts as the student switch. The job result sets it to VISIBLE
			// only for the student job name and to GONE for any other job.
			if(this.num.getVisibility()==View.VISIBLE){
				// Both inputs must be non-empty, with no trimming, so input made only of spaces
				// passes. If either is empty, a toast is shown and the screen stays open.
				if (!(this.num.getText().toString().isEmpty())&&!(this.name.getText().toString().isEmpty())) {
					Intent intent=new Intent();
					intent.putExtra("studentNo",num.getText().toString());
					intent.putExtra("userName",name.getText().toString());
					LG.w(UserInfoAuthActivity.class, "申请认证------1");
					intent.putExtra("tvHospital",tvHospital.getText().toString());
					LG.w(UserInfoAuthActivity.class, "申请认证------2");
					intent.putExtra("tvDepartment",tvDepartment.getText().toString());
					LG.w(UserInfoAuthActivity.class, "申请认证------3");
					this.setResult(config.RESULT_CODE_STU_VERIFY,intent);
					this.finish();
					break;
				} else {
					Toast.makeText(UserInfoAuthActivity.this, "请输入信息^v^", Toast.LENGTH_SHORT).show();
					break;
				}
			}else{
				// Non-student path: it needs no input check and sends only the hospital and
				// department texts.
				Intent intent=new Intent();
				intent.putExtra("tvHospital",tvHospital.getText().toString());
				intent.putExtra("tvDepartment",tvDepartment.getText().toString());
				this.setResult(config.RESULT_CODE_DOT_VERIFY, intent);
				this.finish();
				break;
			}
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LG.e(UserInfoAuthActivity.class, ""+resultCode);
			// Chosen by result code. 21 carries the hospital under "Name", 20 carries the
			// department under "DepartmentName", and config.RESULT_CODE_JOB carries the job. Any
			// other code, such as a cancel, leaves every view unchanged.
			if(resultCode==21){
				tvHospital.setText(data.getExtras().getString("Name"));
			}
			else if(resultCode==config.RESULT_CODE_JOB){
				jobName= data.getExtras().getString("jobName");
				// Example: "学生" makes num and name visible, so request_verify validates them and
				// returns RESULT_CODE_STU_VERIFY. Any other name hides both and leads to
				// RESULT_CODE_DOT_VERIFY.
				if (jobName.equals("学生")) {
					num.setVisibility(View.VISIBLE);
					name.setVisibility(View.VISIBLE);
				}else{
					num.setVisibility(View.GONE);
					name.setVisibility(View.GONE);
				}
				tvJob.setText(jobName);
			}
			else if(resultCode==20){
				tvDepartment.setText(data.getExtras().getString("DepartmentName"));
			}
			
	}

	
	
}
