/*
 * Shows the outcome of one finished exam and offers to share it. onCreate reads the exam
 * identifiers from the launching Intent, fills the user name from local preferences, then starts
 * MyAsyncTaskQueryResult. That task fetches the result by userExamId and, on success, fills the
 * type, question name and score fields. The share buttons pass userExamId with the exam share type
 * to a send screen or a post screen; the back button closes the activity.
 */
package net.fenlalor.cloudapp.study;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.notice.SendToActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.TaskCallback;
import net.fenlalor.cloudapp.view.ShareFriendsSayActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 测试结果
 *
 */
public class TestResultActivity extends BaseActivity implements View.OnClickListener {

	private Button shareFriends = null;
	private Button shareMoment = null;
	private Button backList = null;
	
	private TextView title = null;
	private TextView typeName = null;
	private TextView questionName = null;
	private TextView testScore = null;
	private TextView userName = null;	
	
	/**
	 * Reused by onClick for whichever share screen is launched; onCreate's local variable of the
	 * same name shadows it.
	 */
	private Intent intent = null;
	
	private String mode;
	private String typeId;
	private String questionId;
	private String userExamId;
	private String shareQuestionId = null;
	private String thumbUrl = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_result);
		Intent intent = getIntent();
		// The launching Intent must carry extras, as getExtras() is dereferenced directly.
		mode = intent.getExtras().getString("mode");
		typeId = intent.getExtras().getString("typeId");
		questionId = intent.getExtras().getString("questionId");
		userExamId = intent.getExtras().getString("userExamId");
		
		initView();
		
		//考试结果
		new MyAsyncTaskQueryResult(userExamId).execute();
	}

	/**
	 * 初始化
	 */
	public void initView()
	{			
		title = (TextView)findViewById(R.id.title_value);
		title.setText("测试结果");
		
		shareFriends = (Button) this.findViewById(R.id.shareFriends);
		shareFriends.setOnClickListener(this);
		
		shareMoment = (Button) findViewById(R.id.shareMoment);
		shareMoment.setOnClickListener(this);
		

		backList = (Button) this.findViewById(R.id.backList);
		backList.setOnClickListener(this);
		
		typeName = (TextView) this.findViewById(R.id.type_name);
		questionName = (TextView) this.findViewById(R.id.question_name);
		testScore = (TextView) this.findViewById(R.id.test_score);
		userName = (TextView) this.findViewById(R.id.user_name);
		// The user name comes from the "userInfo" preferences on the device, not from the exam
		// result.
		SharedPreferences sp = this.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
        UserModel user = new UserModel(sp);
        userName.setText(user.getName());
	}
	
	/**
	 * 获取考试结果
	 *
	 */
	private class MyAsyncTaskQueryResult extends AsyncTask<Void, Void, Boolean>
	{
		private String userExamId;
		private TaskCallback callback;
		private  JSONObject jsonObject = null;

		public MyAsyncTaskQueryResult(String userExamId)
		{
			this.userExamId = userExamId;
		}
		
		public void setCallback(TaskCallback callback) {
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			String resultData = HttpUtils.executeHttpGet("http://www.studyhub.example/rest/study/queryResult", "userExamId=" + userExamId);
			System.out.println(resultData);
			Boolean success;
			try {
				// A body that is not valid JSON yields false, and onPostExecute then leaves all
				// result fields as the layout set them.
				jsonObject = new JSONObject(resultData);
				success = true;
			} catch (JSONException e) {
				success = false;
			}
			return success;			
		}
		
		@Override
	    protected void onPostExecute(Boolean result) {
			if(result)
			{				
				try 
				{
					// Only a "200" result fills the fields; any other value shows nothing.
					if("200".equals(jsonObject.getString("result")))
					{
						//获取数据
						jsonObject = jsonObject.getJSONObject("data");
						// Fields are set one by one and the catch below is empty, so if "name" is
						// missing the type is shown while name and score stay unchanged.
						typeName.setText(jsonObject.getString("type"));
						questionName.setText(jsonObject.getString("name"));
						testScore.setText(jsonObject.getString("score"));
					}
				}
				catch(Exception e)
				{
					
				}
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shareFriends:
			// 发送给朋友
			intent = new Intent();
			intent.putExtra("shareId", userExamId);
			// Both share paths send the exam id with the EXAM share type turned into a string; the
			// post screen also gets a title and thumbUrl.
			intent.putExtra("shareType", GlobalConst.TagRefTypeEnum.EXAM.getValue()+"");
			intent.setClass(TestResultActivity.this, SendToActivity.class);
			startActivity(intent);
			break;
		case R.id.shareMoment:
			// 分享给好友说说
			intent = new Intent();
			intent.putExtra("shareId", userExamId);
			intent.putExtra("shareType", GlobalConst.TagRefTypeEnum.EXAM.getValue()+"");
			intent.putExtra("shareTitle", "测试结果");
			intent.putExtra("thumbUrl", thumbUrl);
			intent.setClass(TestResultActivity.this, ShareFriendsSayActivity.class);
			startActivity(intent);
			break;
			
		case R.id.backList:
			this.finish();
			break;
		default:
			break;
		}
	}
}
