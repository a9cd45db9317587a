/*
 * A filter screen where the user picks a start and end date and, for one caller, enters a code;
 * the values go back to the calling activity as its result. The caller's "pageName" extra decides
 * both what is shown and what is returned. "EquipWarning" shows the code field and returns all
 * three values as typed. "onlineControl" will not finish until both dates are filled, and any
 * other page gets RESULT_OK with no extras. Each date view opens its own date picker, and the
 * picked date is written back into that view.
 */
package net.fenlalor.cloudapp.equip;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;

import org.apache.http.util.TextUtils;

public class SetSearchValueActivity extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout returnBack = null;
    private TextView title = null;
    private LinearLayout finishBtn = null;
    
	private Button batchNumbe;
	private Button particle;
	private EditText code;
	private TextView startTime;
	private TextView endTime;
	
	private Calendar c = null;
	private TextView timeView;
	/**
	 * Set from the Intent and compared against "EquipWarning" and "onlineControl" to choose what
	 * is shown and returned.
	 */
	private String pageName;
	private String startTimeStr = "";
    private String endTimeStr = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_searchvalue);
        
        pageName = this.getIntent().getStringExtra("pageName");
        // The dates are prefilled from the caller; a missing extra leaves the view empty.
        startTimeStr = this.getIntent().getStringExtra("startTime");
        endTimeStr = this.getIntent().getStringExtra("endTime");
        initView();
	}
	
	private void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title_value);
		title.setText("筛选");

		finishBtn = (LinearLayout) findViewById(R.id.right_button);
		finishBtn.setOnClickListener(this);
		((Button) finishBtn.getChildAt(0)).setText("完成");
		((Button) finishBtn.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
		finishBtn.setVisibility(View.VISIBLE);
		
		startTime = (TextView) findViewById(R.id.startTime);
		startTime.setOnClickListener(this);
		startTime.setText(startTimeStr);
		
		endTime = (TextView) findViewById(R.id.endTime);
		endTime.setOnClickListener(this);
		endTime.setText(endTimeStr);
		
		
		batchNumbe = (Button) findViewById(R.id.batch_numbe);
		batchNumbe.setOnClickListener(this);
		particle = (Button) findViewById(R.id.particle);
		particle.setOnClickListener(this);
		
		code = (EditText) findViewById(R.id.code);
		// The code field is made visible only for EquipWarning; on other pages it keeps the
		// layout's visibility.
		if ("EquipWarning".equals(pageName)) {
			code.setVisibility(View.VISIBLE);
		}
				
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		// Builds the result Intent, whose extras depend on pageName, and returns it with
		// RESULT_OK.
		case R.id.right_button:
			Intent intent = new Intent(); 
			if ("EquipWarning".equals(pageName)) {
				intent.putExtra("startTime",  startTime.getText().toString());
				intent.putExtra("endTime",  endTime.getText().toString());
				intent.putExtra("code",  code.getText().toString());
			}else if ("onlineControl".equals(pageName)){
				//isBlank：判断字符串是否为空、长度为0或仅由空白符(whitespace)构成
				if(TextUtils.isBlank(startTime.getText())){
					Toast.makeText(this, "请选择开始日期！", Toast.LENGTH_SHORT).show();
		    		// Breaking out of the switch skips setResult and finish, so the screen stays
		    		// open until both dates are chosen.
		    		break;
				}
				if(TextUtils.isBlank(endTime.getText())){
					Toast.makeText(this, "请选择结束日期！", Toast.LENGTH_SHORT).show();
		    		break;
				}
				intent.putExtra("startTime",  startTime.getText().toString());
				intent.putExtra("endTime",  endTime.getText().toString());
			}
			setResult(RESULT_OK, intent); // 注意，这里的RESULT_OK是系统自设常量
            finish();
			break;
		case R.id.startTime:
			// Dialog id 1 fills the start date and id 2 fills the end date.
			showDialog(1);
			break;
		case R.id.endTime:
			showDialog(2);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			// timeView is aimed at the view for this id. An id other than 1 or 2 leaves it as it
			// was.
			timeView = startTime;
			break;
		case 2:
			timeView = endTime;
			break;
		default:
			break;
		}
		
		// 对话框会被缓存复用，因此每个对话框固定写入创建时对应的控件
		final TextView targetView = timeView;
		// The picker opens on today's date.
		c = Calendar.getInstance();
		Dialog dialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker dp, int year,
							int month, int dayOfMonth) {
						// The picker's month is zero-based, hence month + 1, with no zero padding:
						// month index 0 with day 9 is written ending in "-1-9".
						targetView.setText(new StringBuilder().append(year)
								.append("-").append(month + 1).append("-")
								.append(dayOfMonth));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		return dialog;
	}

}
