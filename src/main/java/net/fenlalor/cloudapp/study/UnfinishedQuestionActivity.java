/*
 * Shows a fixed list of unfinished question sets with a back button in the title bar. initView
 * builds two rows as maps and hands the list to UnfinishedQuestionAdapter, which reads the same
 * five keys to fill each row; onDestroy clears and drops the list.
 */
package net.fenlalor.cloudapp.study;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;

public class UnfinishedQuestionActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Each map must carry questionType, questionName, questionIndicator, questionScore and
	 * questionImage.
	 */
	List<Map<String, Object>> listGetUnfinishedQuestion = new ArrayList<Map<String,Object>>();
	
	private LinearLayout returnBack=null;
	private TextView title=null;
	private ListView unfinishedQuestionList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unfinished_question);
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(listGetUnfinishedQuestion!=null){
			listGetUnfinishedQuestion.clear();
			listGetUnfinishedQuestion=null;
		}
	}

	public void initView(){
		title=(TextView) findViewById(R.id.title_value);
		title.setText("未完成试题");
		returnBack=(LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		
		// All values are Strings because the adapter casts each one to String; questionIndicator
		// is shown as stored, e.g. 24/30, not computed.
		Map<String,Object> map1 = new HashMap<String, Object>();
		map1.put("questionType", "血液");
		map1.put("questionName", "第一套题");
		map1.put("questionIndicator", "24/30");
		map1.put("questionScore", "90");
		map1.put("questionImage", "1231");
		listGetUnfinishedQuestion.add(map1);
		
		Map<String,Object> map2 = new HashMap<String, Object>();
		map2.put("questionType", "尿液");
		map2.put("questionName", "第二套题");
		map2.put("questionIndicator", "25/31");
		map2.put("questionScore", "100");
		map2.put("questionImage", "1231");
		listGetUnfinishedQuestion.add(map2);
		
		unfinishedQuestionList = (ListView) findViewById(R.id.unfinished_question_list);
		// The adapter keeps this same list object, so rows added later appear after
		// notifyDataSetChanged.
		UnfinishedQuestionAdapter adapter=new UnfinishedQuestionAdapter(this, listGetUnfinishedQuestion);
		unfinishedQuestionList.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			this.finish();
			break;

		default:
			break;
		}
	}

}
