/*
 * Shows the exam banks for the mode and type passed in the launching Intent, fetched from the
 * server into a list behind a loading/retry wrapper, and decides for each tapped row whether to
 * open the question screen or ask for identity verification. The user's hospital, province,
 * department and verification state are read from the "userInfo" preferences at creation. A locked
 * bank leads either to a refusal dialog or to UserInfoAuthActivity, whose result starts an
 * authentication POST. On success that POST updates verifyType, the adapter's unlock flag and the
 * stored preferences, state that the fetch task and click handler also read.
 */
package net.fenlalor.cloudapp.study;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.lrr.UserInfoAuthActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.LoadingAndRetryManager;
import net.fenlalor.cloudapp.view.OnLoadingAndRetryListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamSelectActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Rows built by the fetch task; each map holds examId, name, number ("finished/total") and
	 * areaId as strings. It is set to null in onDestroy, which is how a late task result knows to
	 * stop.
	 */
	private List<Map<String,Object>> examList = new ArrayList<Map<String,Object>>();;
    
	
	private TextView title = null;
	private LinearLayout returnBack = null;
	
	private ListView examSelectList = null;
	/**
	 * Response of the exam-list fetch, written on the background thread in doInBackground and read
	 * in onPostExecute; the auth task keeps its own separate object.
	 */
	private JSONObject jsonObject = null;
	/**
	 * Reused both for the verification launch and for the question-screen launch; onCreate reads
	 * the launching Intent through a local of the same name, not through this field.
	 */
	private Intent intent = null;
	private String mode = null;
	private String typeId = null;
	private int id = 0;
	
	/**
	 * The user's hospital id from preferences; a row whose areaId equals it is unlocked once the
	 * user is student-verified.
	 */
	private String areaId = "0"; 
	/**
	 * Verification state as a string: "1" after student verification (unlocks matching banks), "2"
	 * after non-student verification (locked banks show a refusal), "0" after a failed attempt.
	 * Any value other than "2" leads to the verify prompt on a locked bank.
	 */
	private String verifyType = "-1";
	/**
	 * Recomputed from verifyType on every list load, and set directly after a successful student
	 * verification.
	 */
	private boolean isValidate = false; // 本地用于存储用户的认证状态
	/**
	 * Result of the lock decision for the row just clicked; it is overwritten on each click.
	 */
	private boolean encrypt = false;
	
	private String chooseHospitalName;
	private String chooseDepartmentName;
	private ExamLockAdapter adapter = null;
	private String chooseProvniceId;
	
	private int identityType = 3; // 默认为非学生认证，当点击加密题库进行专业认证时，学生为1，非学生为3
	private JSONArray data;
	private LoadingAndRetryManager mLoadingAndRetryManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_question_select);	
		//获取用户认证信息
		SharedPreferences settings = getSharedPreferences("userInfo", 0);
		// Mode 0 is private; the auth task rewrites the same "userInfo" file after a successful
		// verification.
		UserModel userModel = new UserModel(settings);
		
		areaId = userModel.getHospitalId();
		verifyType = userModel.getVerifyType();
		chooseHospitalName = userModel.getHospitalName();
		chooseDepartmentName = userModel.getDepartmentName();
		chooseProvniceId = userModel.getProvinceId();
		
		// The mode and typeId extras are sent unchanged as style and type in the list request and
		// forwarded to QuestionDetailActivity.
		Intent intent = getIntent();
		mode = intent.getStringExtra("mode");
		typeId = intent.getStringExtra("typeId");
		
		//初始化控件属性
		this.initView();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Clearing and nulling the list lets an exam-list task that finishes after destruction
		// detect it and return early instead of touching dead views.
		if(examList != null){
			examList.clear();
			examList = null;
		}		
	}

	/**
	 * 初始化许多有关页面的东西
	 */
	public void initView(){
		this.title = (TextView) findViewById(R.id.title_value);
		this.title.setText("题库选择");
		this.returnBack = (LinearLayout) findViewById(R.id.returnBack);
		this.returnBack.setOnClickListener(this);
		this.returnBack.setVisibility(View.VISIBLE);
		this.examSelectList = (ListView) findViewById(R.id.question_select_list);
		// The manager wraps the list so it can switch between loading, content and retry views;
		// the listener passes in the retry view so its button can be wired.
		this.mLoadingAndRetryManager = LoadingAndRetryManager.generate(this.examSelectList, new OnLoadingAndRetryListener() {
			@Override
			public void setRetryEvent(View retryView) {
				retryRefreashView(retryView);			
			}
		});
		
		// The first fetch starts at once; the loading view stays up until the task's onPostExecute
		// shows content or retry.
		refreashView();
	}
	
	/**
	 * 启动异步任务，来刷新页面
	 */
	private void refreashView() {
		// 显示动画
		mLoadingAndRetryManager.showLoading();
		//启动异步任务
		new MyAsyncTaskGetQuestionList().execute();
	}
	
	/**
	 * Each retry click shows a toast and calls refreashView again, which starts a fresh task with
	 * the same mode and typeId.
	 */
	private void retryRefreashView(View retryView) {
		View view = retryView.findViewById(R.id.id_btn_retry);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ExamSelectActivity.this, "重新获取内容", Toast.LENGTH_SHORT).show();
				refreashView();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack://返回键
			this.finish();
			break;
		}
	}
	
	/**
	 * Shown for a locked bank when the user is already verified as non-student (verifyType "2"), a
	 * status that never unlocks a bank.
	 */
	private void toDoctorTips() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("对不起，本试题只对该院校的师生开发，您无权访问。");
		builder.setTitle("提示^v^");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Confirming launches UserInfoAuthActivity for a result, prefilled with the stored hospital,
	 * department and province and a fixed job; cancelling only closes the dialog.
	 */
	private void isVerify() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("本试题只对本学院的师生开发，请确认您的身份。");
		builder.setTitle("身份认证^v^");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				intent = new Intent(ExamSelectActivity.this, UserInfoAuthActivity.class);
				intent.putExtra("tvHospital", chooseHospitalName);
				intent.putExtra("tvDepartment", chooseDepartmentName);
				intent.putExtra("tvJob", "医生");
				intent.putExtra("chooseProvniceId", chooseProvniceId);
				startActivityForResult(intent, 111);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only the resultCode is checked, not the request code 111; a student result must carry
		 // hospital, userName and studentNo extras in its bundle.
		 if (config.RESULT_CODE_STU_VERIFY == resultCode) {
			 identityType = 1;
			 new MyAsyTaskAuth(data.getExtras().getString("tvHospital"), 
					 data.getExtras().getString("userName"), 
					 data.getExtras().getString("studentNo"),
					 identityType).execute();
		 }
		 if (config.RESULT_CODE_DOT_VERIFY == resultCode) {
			 identityType = 3;
			 // 非学生认证只向服务器提交 identityType=3
			 new MyAsyTaskAuth(null, null, null, identityType).execute();
		 }
	 }
	 
	 /**
	  * Posts the identity verification and, on a "200" result, records the new verifyType both in
	  * the activity field and in the preferences.
	  */
	 public class MyAsyTaskAuth extends AsyncTask<Void, Void, Boolean> {
			private JSONObject jsonObject;
			private String areaName; 
			private String userName;
			private String studentNo;
			private int identityType;
			public MyAsyTaskAuth(String areaName, String userName, String studentNo, int identityType) {
				this.areaName = areaName;
				this.userName = userName;
				this.studentNo = studentNo;
				this.identityType = identityType;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				String resultData = "";
				// Student verification sends the URL-encoded hospital, name and student number;
				// non-student sends only identityType. Any other identityType leaves resultData
				// empty, which fails parsing below and returns false.
				if (identityType == 1) {
					resultData = HttpUtils.executeHttpPost(
							"https://www.studyserver.example/rest/user/validate", "areaName="
									+ encodeParam(this.areaName) + "&userName="
									+ encodeParam(this.userName) + "&studentNo="
									+ encodeParam(this.studentNo) + "&identityType=" + this.identityType);
				} else if (identityType == 3) {
					resultData = HttpUtils
							.executeHttpPost(
									"http://www.studyserver.example/rest/user/validate",
									 "&identityType=" + this.identityType);
				}
				try {
					// A body that is not JSON is reported as false, so onPostExecute shows the
					// failure toast on the main thread.
					this.jsonObject = new JSONObject(resultData);
				} catch (Exception e) {
					e.printStackTrace();
					// 失败提示由 onPostExecute 在主线程显示
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					try {
						// identityType here is the task's own copy from the constructor, not the
						// activity field.
						if (jsonObject.getString("result").equals("200")) {
							SharedPreferences settings = getSharedPreferences("userInfo", 0);
							UserModel userModel = new UserModel(settings);
							if (identityType == 1) {
								userModel.setVerifyType("1");
								verifyType = "1";
								isValidate = true; //假如验证通过，便可以将本地存移的标志位进行更改，以免在第二次验证的时候跳到相同的页面上显示信息
								//使更改后的标志位能立即生效
								adapter.setValidate(true);
								adapter.notifyDataSetChanged();
							} else if (identityType == 3) {
								userModel.setVerifyType("2");
								verifyType = "2";
							}
							updateUserModel(settings, userModel); //更新本地存储的用户找证信息
						} else {
							// A non-"200" result, a missing "result" key or a failed request all
							// set verifyType to "0", so the next tap on a locked bank offers
							// verification again.
							verifyType = "0";
							Toast.makeText(ExamSelectActivity.this, "认证失败~",
									Toast.LENGTH_SHORT).show();
						}
						
					} catch (JSONException e) {
						verifyType = "0";
						Toast.makeText(ExamSelectActivity.this, "认证失败~",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					
				} else {
					verifyType = "0";
					Toast.makeText(ExamSelectActivity.this, "认证失败~",
							Toast.LENGTH_SHORT).show();
				}
		}
			
			private void updateUserModel(SharedPreferences settings, UserModel userModel) {
				SharedPreferences.Editor editor = settings.edit();
				userModel.putToEditor(editor);
				// commit writes synchronously, and its boolean result is ignored.
				editor.commit();
			}

			private String encodeParam(String value) {
				try {
					// Form-encodes in UTF-8, e.g. a space becomes "+"; String.valueOf turns a null
					// argument into the text "null". UTF-8 is always supported by Java, so the
					// rethrow is not reached.
					return URLEncoder.encode(String.valueOf(value), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
	}
	 
	
	/**
	 * 获取试题的异步任务
	 *
	 */
	protected class MyAsyncTaskGetQuestionList extends
			AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// The query string is built by plain concatenation, with mode as style and typeId as
			// type, without encoding.
			String result = HttpUtils.executeHttpGet("http://www.studyserver.example/rest/study/examlist", "style="+mode+"&type="+typeId);
			//将结果转换为JSONObject的同时，可以判断服务器是否有直接返回值
			try {
				// Any parse failure, including an empty or null response, becomes false and leads
				// to the retry view.
				jsonObject = new JSONObject(result);
				Log.i("ExamSelect", "部分加密非加密题库选择\n" + jsonObject.toString());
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
			// examList is null only after onDestroy, so this stops a finished fetch from updating
			// a closed screen.
			if (examList == null) {
				return;
			}

			if (result) {
				try {
					if (jsonObject.getString("result").equals("200")) {
						
						// Content is shown before the rows are parsed; a JSONException below still
						// switches to the retry view.
						mLoadingAndRetryManager.showContent();
						JSONArray data = new JSONArray(
								jsonObject.getString("data"));
						// Clearing first keeps a retried fetch from appending duplicate rows.
						examList.clear();
						for (int i = 0; i < data.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("examId", data.getJSONObject(i)
									.getString("id"));
							map.put("name", data.getJSONObject(i).getString(
									"examName"));
							map.put("number", data.getJSONObject(i).getString(
									"finishedQuestion")
									+ "/"
									+ data.getJSONObject(i).getString(
											"totalQuestion"));
							// areaId decides locking on click; "-1" and "0" are always treated as
							// unlocked.
							map.put("areaId", data.getJSONObject(i).getString(
									"areaId"));
							
							
							if (examList != null) {
								examList.add(map);
							}
						}
						
						// 根据回传的认证情况来动态确定登录状态的值
						if (verifyType.equals("1")) {
							isValidate = true;
						} else {
							isValidate = false;
						}
						Log.i("ExamSelect", "isValidate----" + isValidate);
						// Binds name and number to the two row views and also hands the adapter
						// isValidate and the user's areaId.
						adapter = new ExamLockAdapter(
								ExamSelectActivity.this,
								examList,
								R.layout.question_select_list_item,
								new String[] { "name", "number" },
								new int[] { R.id.name, R.id.question_status },
								isValidate, areaId);

						examSelectList.setAdapter(adapter);

						examSelectList
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(
											AdapterView<?> parent, View view,
											int i, long id) {
										// Lock rule, e.g. a row with areaId "12" opens only if
										// isValidate is true and the user's areaId is "12"; in
										// every other case it is locked.
										String myAreaId = examList.get(i)
												.get("areaId").toString();
										if (myAreaId.equals("-1")
												|| myAreaId.equals("0")) {
											encrypt = false;
										} else {
											if (isValidate
													&& examList.get(i)
															.get("areaId")
															.equals(areaId)) {
												encrypt = false;

											} else {
												encrypt = true;
											}
										}
										// For a locked row, a non-student-verified user only gets
										// the refusal; everyone else is offered verification.
										if (encrypt) {
											if (verifyType.equals("2")) {
												toDoctorTips();
											} else {
												isVerify();
											}
										} else {
											// The question screen gets the same mode and typeId
											// this screen was opened with, plus the row's examId.
											intent = new Intent();
											intent.putExtra("typeId", typeId);
											intent.putExtra("mode", mode);
											intent.putExtra("examId", examList
													.get(i).get("examId").toString());// 把当前题库的examId传到下一个页面
											intent.setClass(
													ExamSelectActivity.this,
													QuestionDetailActivity.class);
											System.out.println(examList.get(i).get("examId").toString()+" , "+mode+" , "+typeId);
											startActivity(intent);
										}
									}

								});
					} else {
						// The server answered with a result other than "200"; the retry view lets
						// the user run the fetch again.
						mLoadingAndRetryManager.showRetry();
						Toast.makeText(ExamSelectActivity.this, "获取题库失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					mLoadingAndRetryManager.showRetry();
					e.printStackTrace();
				}
			} else {
				mLoadingAndRetryManager.showRetry();
				Toast.makeText(ExamSelectActivity.this, "获取题库失败",
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	};

	
}
