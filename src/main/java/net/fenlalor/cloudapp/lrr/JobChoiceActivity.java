/*
 * Lets the user pick a job from four fixed choices. The choice goes back as "jobName" with
 * config.RESULT_CODE_JOB as the result code, not RESULT_OK. Pressing back finishes without setting
 * a result.
 */
package net.fenlalor.cloudapp.lrr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.BaseActivity;

/**
 * 选择职业; returns RESULT_CODE_JOB with "jobName". "学生" makes the caller ask for the student
 * number and name.
 */
public class JobChoiceActivity extends BaseActivity {
	/**
	 * The list position indexes this array directly, so the display order and the returned name
	 * always match.
	 */
	private static final String[] JOBS = { "医生", "护士", "技师", "学生" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listchoice);
		((TextView) findViewById(R.id.ListChoiceTitle)).setText("请选择职业");
		((Button) findViewById(R.id.returnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.List);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.listview_listchoice, JOBS));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("jobName", JOBS[position]);
				// A custom result code lets the caller tell this reply apart from other child
				// screens.
				setResult(config.RESULT_CODE_JOB, intent);
				finish();
			}
		});
	}
}
