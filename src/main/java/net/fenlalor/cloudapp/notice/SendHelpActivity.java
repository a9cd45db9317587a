/*
 * A compose screen for a help request. It collects a title, patient gender and age, sample type,
 * magnification and staining method, per-sample detail fields, medication history, other
 * diagnoses, and two photo sets (question images and background images), then submits them.
 * Submission runs as two chained background tasks: MyAsyncTaskUploadImages uploads every image and
 * fills urlList and thumbUrlList, and only on success does its callback start MyAsyncTaskSendHelp,
 * which reads those lists, flattens the form into one content string, posts it, and on a "200"
 * result broadcasts the request over XMPP and opens HelpChatActivity. The two image lists are
 * static, so they outlive this activity; they are cleared after a successful post or when the user
 * confirms leaving.
 */
package net.fenlalor.cloudapp.notice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.ImageSelectActivity;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageItem;
import net.fenlalor.cloudapp.tool.MD5Util;
import net.fenlalor.cloudapp.tool.ResolutionUtils;
import net.fenlalor.cloudapp.tool.StringUtils;
import net.fenlalor.cloudapp.tool.TaskCallback;
import net.fenlalor.cloudapp.tool.ViewUtils;
import net.fenlalor.cloudapp.tool.XmppTool;
import net.fenlalor.cloudapp.view.MyGridView;
import net.fenlalor.cloudapp.view.animation.MyAnimationUtils;
import net.fenlalor.xml.bean.HelpBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.TextUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.json.JSONException;
import org.json.JSONObject;

// 编写求助
public class SendHelpActivity extends BaseActivity implements OnClickListener,
		OnItemLongClickListener {

	private LinearLayout returnBack = null;
	private TextView title = null;
	// 选中问题的图片
	public static ArrayList<ImageItem> SelectedImages = new ArrayList<ImageItem>();
	// 选中背景的图片
	public static ArrayList<ImageItem> SelectedImagesBGD = new ArrayList<ImageItem>();
	private MyGridView helpImages;
	private HelpImagesAdapter helpImagesAdapter;
	private MyGridView helpImagesBgd;
	private HelpImagesAdapter helpImagesBgdAdapter;
	/**
	 * Name of the camera output file, chosen just before the capture intent starts and read back
	 * in onActivityResult to rebuild the same path; reset to "" once the photo is added.
	 */
	private String randomFileName;
	private CheckBox auto;
	private CheckBox noauto;

	private LinearLayout nonautomatic;

	// 发送至
	private View sendToView;
	private TextView sendToTextView;
	/**
	 * Target group sent with the request; stays "10000" unless the group picker (request 20)
	 * returns another id.
	 */
	private String sendToGroupId = "10000";
	private String sendToGroupName;

	private Button submitButton;
	// 标题
	private EditText helpTitle;
	private EditText helpUserName;
	// 发布用户相关信息
	private View maleView;
	private CheckedTextView male;
	private View femaleView;
	private CheckedTextView female;
	private EditText ageView;
	/**
	 * Only ever "male" or "female"; preContent turns it into the gender text of the submitted
	 * content.
	 */
	private String selectedGender = "male";
	// 样本相关信息
	private View sampleView;
	private View methodView;
	private View multiplyView;
	private TextView selectedSampleName;
	private String selectedSampleId;
	private TextView selectedMethodName;
	private TextView selectedMultiplyName;
	private EditText medicationHistoryContent;
	private EditText otherDiagnosisContent;
	private EditText methodIndicatorEt;
	/**
	 * Text of the chosen sample type, set by the sample popup; setNonautomaticChildVisable matches
	 * it against samples to pick which detail group to show.
	 */
	private String SampleName;
	// 是否匿名
	private CheckBox anonym;
	/**
	 * 0 or 1, mirrored from the anonym checkbox and appended unencoded to the post body.
	 */
	private int anonymous = 0;
	
	
	
	private PopupWindow popupWindow;
	private Dialog mProgressbarDialog;
	/**
	 * popupwindow 显示后根部view（方便相对该view进行定位）
	 */
	private View rootView;
	/**
	 * Used as popup titles, as prefixes in the submitted content, and by the popup click handler
	 * to tell which list was picked.
	 */
	private final String[] titles = { "样本类型", "放大倍率", "检测方法" };
	/**
	 * Index i of this array pairs with child i of the nonautomatic layout; the 14 entries match
	 * the loop bound of 14 used wherever those children are walked.
	 */
	private final String[] samples = { "血片细胞", "尿液涂片细胞", "粪便细胞", "寄生虫", "胸水细胞", "腹水细胞", "心包积液细胞",
			"脑脊液细胞", "腹腔透析细胞", "关节腔积液细胞", "支气管肺泡灌洗液细胞", "囊肿/脓肿穿刺液细胞",
			"其他部位穿刺液细胞", "阴道分泌物(白带)细胞" };
	private final String[] multiplies = { "100倍", "400倍", "1000倍"};
	/**
	 * Choosing index 3 reveals methodIndicatorEt, and its typed text replaces this entry in the
	 * submitted content.
	 */
	private final String[] methods = { "瑞氏染色", "瑞吉染色", "贝索染液染色", "其他" };
	
	/**
	 * Filled by MyAsyncTaskUploadImages and read by MyAsyncTaskSendHelp; entry i of this list and
	 * of thumbUrlList come from the same upload response.
	 */
	private ArrayList<String> urlList = new ArrayList<String>();
	private ArrayList<String> thumbUrlList = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a field because initPopWindow anchors the bottom popup to this root view.
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_send_help, null);
		setContentView(rootView);
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title_value);
		title.setText("编写求助");

		// 发布对象
		sendToView = findViewById(R.id.view_sendto);

		sendToView.setOnClickListener(this);
		sendToTextView = (TextView) findViewById(R.id.send_to);

		helpTitle = (EditText) findViewById(R.id.ask_help_title);
		helpUserName = (EditText) findViewById(R.id.help_username);
		ageView = (EditText) findViewById(R.id.age);
		ViewUtils.setRegion(ageView, this, "年龄不得为0", "年龄不得超过120", 120, 1);
		
		// 性别处理
		maleView = findViewById(R.id.male_view);
		maleView.setOnClickListener(this);
		male = (CheckedTextView) findViewById(R.id.male);
		femaleView = findViewById(R.id.female_view);
		femaleView.setOnClickListener(this);
		female = (CheckedTextView) findViewById(R.id.female);

		// 样本处理
		sampleView = findViewById(R.id.view_sample);
		methodView = findViewById(R.id.view_method);
		multiplyView = findViewById(R.id.view_multiply);
		methodIndicatorEt = (EditText) findViewById(R.id.method_indicator_et);
		// 样本 染色方法
		sampleView.setOnClickListener(this);
		methodView.setOnClickListener(this);
		multiplyView.setOnClickListener(this);
		selectedSampleName = (TextView) findViewById(R.id.sample);
		selectedMethodName = (TextView) findViewById(R.id.method);
		selectedMultiplyName = (TextView) findViewById(R.id.multiply);
		// 是否匿名
		auto = (CheckBox) findViewById(R.id.auto);
		noauto = (CheckBox) findViewById(R.id.noauto);
		anonym = (CheckBox) findViewById(R.id.anonym);
		// Keeps the anonymous flag in step with the checkbox so the send task can read it
		// directly.
		anonym.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					anonymous = 1;
				} else
					anonymous = 0;

			}
		});
		nonautomatic = (LinearLayout) findViewById(R.id.nonautomatic);
		// 判断自动还是非自动
		noauto.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (TextUtils.isEmpty(selectedSampleName.getText())) {
						Toast.makeText(SendHelpActivity.this, "请先选择样本类型", Toast.LENGTH_LONG).show();
						buttonView.setChecked(false);
					} else
						setNonautomaticChildVisable(nonautomatic);// nonautomatic
																	// 显示
				} else
					setNonautomaticChildGone(nonautomatic);

			}
		});
		medicationHistoryContent = (EditText) findViewById(R.id.medication_history);
		otherDiagnosisContent = (EditText) findViewById(R.id.other_diagnosis);
		// 选中问题的图片
		helpImages = (MyGridView) findViewById(R.id.help_images);
		// Transparent selector removes the default press highlight on the image cells.
		helpImages.setSelector(new ColorDrawable(Color.TRANSPARENT));
		helpImagesAdapter = new HelpImagesAdapter(this, 0);
		helpImages.setAdapter(helpImagesAdapter);
		// The cell at position equal to the image count is the one after the last image; with 2
		// images, a tap on position 2 opens the photo dialog. Any tap also clears delete mode for
		// that position.
		helpImages.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 添加图片
				if (position == SelectedImages.size()) {
					showGetPhotoDialog(0);
				}
				helpImagesAdapter.setIsShowDelete(false, position);
			}
		});
		helpImages.setOnItemLongClickListener(this);// 设置长按事件
		// Deletion removes the image from the static list by index and refreshes the grid, so list
		// order and grid order stay aligned.
		helpImagesAdapter.setDeleteView(new HelpImagesAdapter.DeleteView() {
			@Override
			public void delete(int id) {
				SelectedImages.remove(id);
				helpImagesAdapter.notifyDataSetChanged();
			}
		});

		// 背景图片
		helpImagesBgd = (MyGridView) findViewById(R.id.help_images_bgd);
		helpImagesBgd.setSelector(new ColorDrawable(Color.TRANSPARENT));
		helpImagesBgdAdapter = new HelpImagesAdapter(this, 1);
		helpImagesBgd.setAdapter(helpImagesBgdAdapter);

		// Same add-cell rule as the question grid, but counted against SelectedImagesBGD and
		// opening the dialog in background mode.
		helpImagesBgd.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 添加图片
				if (position == SelectedImagesBGD.size()) {
					showGetPhotoDialog(1);
				}
				helpImagesBgdAdapter.setIsShowDelete(false, position);
			}
		});

		helpImagesBgd.setOnItemLongClickListener(this);// 设置长按事件
		helpImagesBgdAdapter.setDeleteView(new HelpImagesAdapter.DeleteView() {
			@Override
			public void delete(int id) {
				SelectedImagesBGD.remove(id);
				helpImagesBgdAdapter.notifyDataSetChanged();
			}
		});

		// The background image grid is visible only while this box is checked.
		auto.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					helpImagesBgd.setVisibility(View.VISIBLE);
				} else {
					helpImagesBgd.setVisibility(View.GONE);
				}

			}
		});
		submitButton = (Button) findViewById(R.id.submit_btn);
		submitButton.setOnClickListener(this);

	}

	

	/**
	 * Walks the first 14 children of the detail layout, plays an out animation on any visible one
	 * and hides it, then shows the child whose index equals SampleName's position in samples. For
	 * example, picking "寄生虫" (index 3) leaves only child 3 visible. It relies on SampleName having
	 * been set by the sample popup.
	 */
	private void setNonautomaticChildVisable(LinearLayout nonautomatic) {

		for (int i = 0; i < 14; i++) {
			if (nonautomatic.getChildAt(i).getVisibility() == View.VISIBLE) {
				nonautomatic.getChildAt(i).startAnimation(MyAnimationUtils.makeOutAnimation(this, false));
				nonautomatic.getChildAt(i).setVisibility(View.GONE);
			}

			if (SampleName.equals(samples[i])) {
				nonautomatic.getChildAt(i).startAnimation(MyAnimationUtils.makeInAnimation(this, true));
				nonautomatic.getChildAt(i).setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Starts the out animation on each visible group and sets it GONE 500 ms later, so the
	 * animation can play before the view disappears; j copies i because the Runnable needs a final
	 * value.
	 */
	private void setNonautomaticChildGone(final LinearLayout nonautomatic) {

		for (int i = 0; i < 14; i++) {
			if (nonautomatic.getChildAt(i).getVisibility() == View.VISIBLE) {

				nonautomatic.getChildAt(i).startAnimation(MyAnimationUtils.makeOutAnimation(this, false));
				final int j = i;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						nonautomatic.getChildAt(j).setVisibility(View.GONE);
					}
				}, 500);

			}

		}
	}

	// 拍照或从相册选择
	private void showGetPhotoDialog(int type) {
		// Index 0 takes a photo, index 1 opens the gallery picker, and "取消" matches neither
		// branch, so the dialog just closes.
		CharSequence[] items = { "拍照", "从相册选择", "取消" };
		final int selType = type;
		AlertDialog dlg = new AlertDialog.Builder(SendHelpActivity.this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			@SuppressLint("InlinedApi")
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					if (Build.VERSION.SDK_INT >= 19) {
					}

					String action = MediaStore.ACTION_IMAGE_CAPTURE;
					Intent intent = new Intent(action);

					// 使用隐式意图，调用系统摄像头拍照
					// 指定调用相机拍照后照片的储存路径
					randomFileName = CommonUtils.getRandomFileName("") + ".jpg";
					File file = new File(Environment.getExternalStorageDirectory(), randomFileName);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					if (selType == 0)
						startActivityForResult(intent, 99);
					else if (selType == 1)
						startActivityForResult(intent, 98);
				} else if (which == 1) {
					// The picker receives the count already chosen for the target list and answers
					// with request code 10 (question images) or 9 (background).
					Intent intent = new Intent(SendHelpActivity.this, ImageSelectActivity.class);
					intent.putExtra("isUploadNeeded", "false");
					if (selType == 0) {
						intent.putExtra("selectedNum", SelectedImages.size());
						startActivityForResult(intent, 10);
					} else if (selType == 1) {
						intent.putExtra("selectedNum", SelectedImagesBGD.size());
						startActivityForResult(intent, 9);
					}
				}
			}
		}).create();
		dlg.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, so a cancelled capture or pick changes nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 99) {
				// 拍照
				String picPath = Environment.getExternalStorageDirectory() + File.separator + randomFileName;

				// 加入图片集
				ImageItem imageItem = new ImageItem();
				imageItem.setImagePath(picPath);
				// The 200x200 scaled bitmap is only for the grid preview; the full file path is
				// what gets uploaded later.
				Bitmap bitmap = CommonUtils.getScaleBitmap(picPath, 200, 200);
				imageItem.setBitmap(bitmap);
				SelectedImages.add(imageItem);
				helpImagesAdapter.notifyDataSetChanged();
				randomFileName = "";
			} else if (requestCode == 98) {
				// 拍照 背景

				String picPath = Environment.getExternalStorageDirectory() + File.separator + randomFileName;

				// 加入图片集
				ImageItem imageItem = new ImageItem();
				imageItem.setImagePath(picPath);
				Bitmap bitmap = CommonUtils.getScaleBitmap(picPath, 200, 200);
				imageItem.setBitmap(bitmap);
				SelectedImagesBGD.add(imageItem);
				helpImagesBgdAdapter.notifyDataSetChanged();
				randomFileName = "";
			} else if (requestCode == 10) {
				// 从相册选取
				ArrayList<ImageItem> selectData = (ArrayList<ImageItem>) data.getSerializableExtra("data");
				for (int i = 0; i < selectData.size(); i++) {
					Bitmap bitmap = CommonUtils.getScaleBitmap(selectData.get(i).getImagePath(), 200, 200);
					selectData.get(i).setBitmap(bitmap);
				}
				SelectedImages.addAll(selectData);
				helpImagesAdapter.notifyDataSetChanged();
			} else if (requestCode == 9) {
				ArrayList<ImageItem> selectData = (ArrayList<ImageItem>) data.getSerializableExtra("data");
				for (int i = 0; i < selectData.size(); i++) {
					Bitmap bitmap = CommonUtils.getScaleBitmap(selectData.get(i).getImagePath(), 200, 200);
					selectData.get(i).setBitmap(bitmap);
				}
				SelectedImagesBGD.addAll(selectData);
				helpImagesBgdAdapter.notifyDataSetChanged();
			} else if(requestCode == 20) {
				// Result of SelectGroupActivity: both the id used in the post and the name shown
				// on screen are replaced.
				sendToGroupId = data.getStringExtra("groupId");
				sendToGroupName = data.getStringExtra("groupName");
				sendToTextView.setText(sendToGroupName);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			// The title-bar back button goes through the same discard check as the hardware back
			// key.
			clear();
			break;
		// 设置发布用户性别
		case R.id.male_view:
			maleView.setBackgroundResource(R.drawable.bg_male_selected);
			femaleView.setBackgroundResource(android.R.color.transparent);
			male.setChecked(true);
			female.setChecked(false);
			selectedGender = "male";
			break;
		case R.id.female_view:
			maleView.setBackgroundResource(android.R.color.transparent);
			femaleView.setBackgroundResource(R.drawable.bg_female_selected);
			male.setChecked(false);
			female.setChecked(true);
			selectedGender = "female";
			break;
		case R.id.view_sample:
			// The keyboard is hidden first so it does not overlap the bottom popup.
			hideSoftInput(v.getWindowToken());
			initPopWindow((ViewGroup) v, titles[0], samples);
			break;
		case R.id.view_multiply:
			hideSoftInput(v.getWindowToken());
			initPopWindow((ViewGroup) v, titles[1], multiplies);
			break;
		case R.id.view_method:
			hideSoftInput(v.getWindowToken());
			initPopWindow((ViewGroup) v, titles[2], methods);
			break;
		case R.id.view_sendto:
			Intent intent = new Intent();
			intent.setClass(this, SelectGroupActivity.class);
			startActivityForResult(intent, 20);
			break;
		case R.id.submit_btn:
			// Checks run in order and stop at the first failure with a toast. The extra method
			// text is required only while it is visible, that is when "其他" is the chosen method.
			if (TextUtils.isEmpty(helpTitle.getText())) {
				Toast.makeText(this, "请输入标题", Toast.LENGTH_SHORT).show();
				return;
			} else if (TextUtils.isEmpty(selectedSampleName.getText())) {
				Toast.makeText(this, "请选择样本类型", Toast.LENGTH_SHORT).show();
				return;
			} else if (TextUtils.isEmpty(medicationHistoryContent.getText())) {
				Toast.makeText(this, "请输入用药史", Toast.LENGTH_SHORT).show();
				return;
			} else if (TextUtils.isEmpty(otherDiagnosisContent.getText())) {
				Toast.makeText(this, "请输入其他诊断结果", Toast.LENGTH_SHORT).show();
				return;
			} else if (TextUtils.isEmpty(ageView.getText())) {
				Toast.makeText(this, "请输入年龄", Toast.LENGTH_SHORT).show();
				return;
			} else if (methodIndicatorEt.getVisibility() == View.VISIBLE && TextUtils.isEmpty(methodIndicatorEt.getText())) {
				Toast.makeText(this, "请输入其他检测方法", Toast.LENGTH_SHORT).show();
				return;
			}
			// Background paths come first, then question paths. With 2 background and 3 question
			// images, indices 0–1 hold background and 2–4 hold question images, and urlList keeps
			// that same order.
			String[] filePaths = new String[SelectedImages.size() + SelectedImagesBGD.size()];
			for (int i = 0; i < SelectedImagesBGD.size(); i++) {
				filePaths[i] = SelectedImagesBGD.get(i).getImagePath();
			}
			for (int i = 0; i < SelectedImages.size(); i++) {
				filePaths[i + SelectedImagesBGD.size()] = SelectedImages.get(i).getImagePath();
			}
			// The send task starts only from the upload callback, so it always reads the lists the
			// upload has just filled.
			new MyAsyncTaskUploadImages(filePaths, new TaskCallback() {
				@Override
				public void doback(String result) {
					new MyAsyncTaskSendHelp().execute();
				}
			}).execute();
			
			break;
			default:
				break;
		
		
		}
	}

	/**
	 * Uploads each path in filePath one by one and, if all succeed, hands control to the callback;
	 * it shares urlList, thumbUrlList and mProgressbarDialog with the activity.
	 */
	public class MyAsyncTaskUploadImages extends AsyncTask<Void, Void, Boolean> {
		private String[] filePath;
		private String result = null;
		private TaskCallback callback = null;

		public MyAsyncTaskUploadImages(String[] filePaths, TaskCallback callback) {
			filePath = filePaths;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			// The non-cancelable progress dialog opened here is dismissed by this task only on
			// failure; on success it stays open until MyAsyncTaskSendHelp finishes.
			mProgressbarDialog = CommonUtils.getProgressbarDialog(SendHelpActivity.this, "正在提交...");
			mProgressbarDialog.show();
			mProgressbarDialog.setCancelable(false);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Clearing first means a retried submit starts from empty lists instead of appending
			// to earlier results.
			urlList.clear();
			thumbUrlList.clear();
			for (int i = 0; i < filePath.length; i++) {
				// Each file is sent in its own multipart request under the part name "file", with
				// UTF-8 text encoding.
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setCharset(Charset.forName("UTF-8"));
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				builder.addPart("file", new FileBody(new File(filePath[i])));
				result = HttpUtils.uploadFiles("http://www.helpdesk.example/rest/fileUpload/uploadHelpImages", builder.build());
				try {
					// The response must be JSON with data.url and data.thumbnail. A parse error or
					// missing key stops the loop and returns false; if the third of five files
					// fails, both lists hold two entries.
					JSONObject jsonObject = new JSONObject(result);
					String url = jsonObject.getJSONObject("data").getString("url");
					String thumbnail = jsonObject.getJSONObject("data").getString("thumbnail");
					urlList.add(url);
					thumbUrlList.add(thumbnail);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			// With no images the loop does nothing and the task still reports success, so a
			// request without images can be sent.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean flag) {
			// Runs on the UI thread, so the callback can start the next AsyncTask directly.
			if (flag) {
				if (callback != null) {
					callback.doback("");
				}
			} else {
				mProgressbarDialog.dismiss();
				Toast.makeText(SendHelpActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(flag);
		}
	}
	/**
	 * 将输入的值发送到服务器
	 */
	public class MyAsyncTaskSendHelp extends AsyncTask<Void, Void, Boolean> {
		/**
		 * These initializers run when the task object is created inside the upload callback, so
		 * they take a snapshot of the form at that moment.
		 */
		private String groupId = sendToGroupId;
		private String title = helpTitle.getText().toString();
		private String userName = helpUserName.getText().toString();
		private String gender = selectedGender;
		private String age = ageView.getText().toString();
		private String sampleId = selectedSampleId;
		private String sampleName = null;
		private String methodName = null;
		private String multiplyName = null;
		private String nonautomaticContent = "";
		private String content = "";
		/**
		 * The request identifier is the MD5 of the current time in milliseconds as a decimal
		 * string; it goes into the post, the XMPP message and the chat screen.
		 */
		private String helpCode = MD5Util.string2MD5(new Date().getTime() + "");
		private String urls = "";
		private String thumbnails = "";
		private String resultData = null;
		private JSONObject jsonObject;
		@Override
		protected void onPreExecute() {
			// URLs are joined with "@@@@" and the trailing separator is cut off. [a, b] becomes
			// "a@@@@b@@@@" and then "a@@@@b"; an empty list leaves "".
			if (urlList != null) {
				for (String url : urlList) {
					urls += url + "@@@@";
				}
			}
			if (thumbUrlList != null) {
				for (String thumbnail : thumbUrlList) {
					thumbnails += thumbnail + "@@@@";
				}
			}
			if (urls.length() > 4) {
				urls = urls.substring(0, urls.length() - 4);
			}
			if (thumbnails.length() > 4) {
				thumbnails = thumbnails.substring(0, thumbnails.length() - 4);
			}
			// The content starts with gender and age, then adds only the sample, magnification and
			// method parts that have a value, each followed by a comma.
			String preContent = "性别:" + (gender.equals("male") ? "男" : "女") + "," + "年龄:" + age + ",";
			if (!(TextUtils.isEmpty(selectedSampleName.getText()))) {
				sampleName = selectedSampleName.getText().toString();
				preContent += titles[0] + ":" + sampleName + ",";
			}
			if (!TextUtils.isEmpty(selectedMultiplyName.getText())) {
				multiplyName = selectedMultiplyName.getText().toString();
				preContent += titles[1] + ":" + multiplyName + ",";
			}
			if (!TextUtils.isEmpty(selectedMethodName.getText())) {
				methodName = selectedMethodName.getText().toString();
				// For "其他" the typed method name is sent instead of the word itself.
				if (methodName.equals(methods[3])) {
					methodName = methodIndicatorEt.getText().toString();
				}
				preContent += titles[2] + ":" + methodName + ",";
			}
			// 只取第一个可见的样本分组
			for (int i = 0; i < 14; i++) {
				if (nonautomatic.getChildAt(i).getVisibility() == View.VISIBLE) {
					ViewGroup nonautomaticViewGroup = (ViewGroup) nonautomatic.getChildAt(i);
					int k = nonautomaticViewGroup.getChildCount();
					for (int j = 0; j < k; j++) {
						ViewGroup nonautomaticLl = (ViewGroup) nonautomaticViewGroup.getChildAt(j);
						int n = nonautomaticLl.getChildCount();
						if (n == 3) {
							if (!TextUtils.isEmpty(((EditText) nonautomaticLl.getChildAt(1)).getText())) {
								nonautomaticContent += ((TextView) nonautomaticLl.getChildAt(0)).getText() + ":"
										+ ((EditText) nonautomaticLl.getChildAt(1)).getText()
										+ ((TextView) nonautomaticLl.getChildAt(2)).getText() + ",";
							}
						} else if (n == 2) {
							if (nonautomaticLl.getChildAt(1) instanceof Spinner) {
								Spinner spinner = (Spinner) nonautomaticLl.getChildAt(1);
								int position = spinner.getSelectedItemPosition();
								if (!spinner.getSelectedItem().toString().equals("")) {
									String str = "";
									// The spinner's text is looked up by selected position in one
									// of three string arrays chosen by the spinner's id; any
									// spinner other than the first two uses the protein array.
									if (spinner.getId() == R.id.sppiner_xz) {
										str = getResources().getStringArray(R.array.character)[position];
									} else if (spinner.getId() == R.id.sppiner_qjd) {
										str = getResources().getStringArray(R.array.cleanliness)[position];
									} else {
										str = getResources().getStringArray(R.array.protein)[position];
									}
									nonautomaticContent += ((TextView) nonautomaticLl.getChildAt(0)).getText() + ":" + str + ",";
								}
							} else {
								if (!TextUtils.isEmpty(((EditText) nonautomaticLl.getChildAt(1)).getText())) {
									nonautomaticContent += ((TextView) nonautomaticLl.getChildAt(0)).getText() + ":"
											+ ((EditText) nonautomaticLl.getChildAt(1)).getText() + ",";

								}
							}
						}
					}
					break;
				}
			}
			if (!TextUtils.isEmpty(medicationHistoryContent.getText())) {
				String temp = medicationHistoryContent.getText().toString();
				// Medication history and other diagnoses are each passed through
				// StringUtils.BparttoQ before being added.
				temp = StringUtils.BparttoQ(temp);
				content += "用药史:" + temp + ",";
			}
			if (!TextUtils.isEmpty(otherDiagnosisContent.getText())) {
				String temp = otherDiagnosisContent.getText().toString();
				temp = StringUtils.BparttoQ(temp);
				content += "其他诊断结果:" + temp + "。";
			}
			// The final order is base fields, then detail fields, then history, ending with "。".
			// For example: "性别:男,年龄:30,样本类型:寄生虫,...,用药史:x,其他诊断结果:y。".
			content = preContent + nonautomaticContent + content;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// A URL-encoded form body; anonymous is appended as is because it is only ever 0
				// or 1.
				String param = "groupId=" + URLEncoder.encode(String.valueOf(groupId), "UTF-8")
						+ "&title=" + URLEncoder.encode(title, "UTF-8")
						+ "&content=" + URLEncoder.encode(content, "UTF-8")
						+ "&imageUrls=" + URLEncoder.encode(urls, "UTF-8")
						+ "&imageThumbnails=" + URLEncoder.encode(thumbnails, "UTF-8")
						+ "&helpCode=" + URLEncoder.encode(String.valueOf(helpCode), "UTF-8")
						+ "&anonymous=" + anonymous;
				System.out.println("param:" + param);
				resultData = HttpUtils.executeHttpPost("http://www.helpdesk.example/rest/help/send", param);
				// A network error or a response that is not JSON lands in the catch and returns
				// false, which onPostExecute reports as a failed submit.
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean reValue) {
			if (reValue) {
				try {
					// Success requires the "result" field to equal "200". Any other value, a
					// missing field or a background failure dismisses the dialog and shows "提交失败".
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(SendHelpActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
						MainActivity.needRefreshSquare = true;
						// The static image lists are cleared only here and in the discard dialog,
						// so a failed submit keeps the chosen images.
						SelectedImages.clear();
						SelectedImagesBGD.clear();
						mProgressbarDialog.dismiss();
						// When XMPP is not connected, sendHelpMessage shows a toast and finishes
						// the activity, and the chat screen is still started right after.
						sendHelpMessage(groupId, title, content, helpCode, urls, thumbnails);
						Intent intent = new Intent();
						intent.setClass(SendHelpActivity.this, HelpChatActivity.class);
						intent.putExtra("helpCode", helpCode);
						startActivity(intent);
						finish();
					} else {
						mProgressbarDialog.dismiss();
						Toast.makeText(SendHelpActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					mProgressbarDialog.dismiss();
					Toast.makeText(SendHelpActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else {
				mProgressbarDialog.dismiss();
				Toast.makeText(SendHelpActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(reValue);
		}
	}

	
	/**
	 * 底部下拉菜单初始化
	 * @param viewGroups
	 * @param title
	 * @param strs
	 */
	private void initPopWindow(final ViewGroup viewGroups, final String title,
			final String strs[]) {
		// 加载视图布局
		View contentView = getLayoutInflater().inflate(R.layout.bottom_popup, null);
		// Making the content focusable in touch mode lets its key listener below receive the back
		// key.
		contentView.setFocusableInTouchMode(true);
		// Full width and a third of the screen height; the final true makes the popup focusable.
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
				ResolutionUtils.getScreenHeight(this) / 3, true);
		// 显示标题
		TextView textView = (TextView) contentView.findViewById(R.id.bottom_title);
		textView.setText(title);
		// 显示数据
		ListView listView = (ListView) contentView.findViewById(R.id.bottom_lv);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, strs);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((TextView) viewGroups.getChildAt(1)).setText(strs[position]);
				Log.i("cjl", "strs[position]---" + strs[position]);
				hideWindow();
				// A new sample choice updates SampleName and, if manual details are on, swaps the
				// visible detail group; a method choice toggles the free-text method field.
				if (title.equals(titles[0])) {
					if (!TextUtils.isEmpty(selectedSampleName.getText())) {
						SampleName = selectedSampleName.getText().toString();
						if (noauto.isChecked()) {
							setNonautomaticChildVisable(nonautomatic);
						}
					}
				} else if (title.equals(titles[2])) {
					if (selectedMethodName.getText().toString().equals(methods[3])) {
						methodIndicatorEt.setVisibility(View.VISIBLE);
					} else {
						methodIndicatorEt.setVisibility(View.GONE);
					}
				}
			}
		});

		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(R.style.AnimationTopBottomFade);
		popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// The screen is dimmed while the popup shows; hideWindow restores full opacity.
		ViewUtils.setBackgroundAlpha(this, 0.7f);
		contentView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideWindow();
				return false;
			}
		});
		contentView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					hideWindow();
				}
				return false;
			}
		});
	}

	/**
	 * Dismisses the popup and drops the reference so a new one is built on the next open; the
	 * background alpha is reset even when no popup is showing.
	 */
	private void hideWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		ViewUtils.setBackgroundAlpha(this, 1f);
	}

	@Override
	public void onBackPressed() {
		clear();
	}

	/**
	 * Leaves at once only when title, other diagnoses and medication history are blank and both
	 * image lists are empty; any other input, including photos alone, brings up the confirm
	 * dialog. Age and sample choices are not checked.
	 */
	private void clear() {
		if (TextUtils.isBlank(helpTitle.getText())
				&& TextUtils.isBlank(otherDiagnosisContent.getText())
				&& SelectedImages.size() == 0
				&& TextUtils.isBlank(medicationHistoryContent.getText())
				&& SelectedImagesBGD.size() == 0) {
			finish();
		} else {
			showCancelDialog();
		}

	}

	private void showCancelDialog() {
		Dialog dialog = new AlertDialog.Builder(SendHelpActivity.this)
				.setTitle("退出本次编辑?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The static lists are cleared before finishing so the next compose screen
						// starts without these images.
						SelectedImages.clear();
						SelectedImagesBGD.clear();
						finish();
					}
				})
				.setNegativeButton("取消", null)
				.show();
		dialog.show();
	}

	/**
	 * 发送求助
	 */
	private void sendHelpMessage(String groupId, String title, String content,
			String helpCode, String urls, String thumbnails) {
		// Builds a HelpBean from the request and the user profile in the "userInfo" preferences,
		// wraps it in StreamXMLBean, converts it to XML and sends it through a chat addressed to
		// the group's broadcast address on the message center. Any failure shows a toast and is
		// not rethrown.
		if (XmppTool.isConnected()) {
			try {
				HelpBean help = new HelpBean();
				SharedPreferences sp = getSharedPreferences("userInfo",
						Context.MODE_PRIVATE);
				UserModel user = new UserModel(sp);
				help.setThumbnails(thumbnails);
				help.setUrls(urls);
				help.setText(content);
				help.setTitle(title);
				help.setTime(DateUtil.getCurrentTime());
				help.setSessionCode(GlobalConst.code);
				help.setHelpCode(helpCode);
				help.setTo(groupId);
				help.setFrom(GlobalConst.userId);
				help.setFromName(user.getName());
				help.setFromFaceUrl(user.getHeadImageUrl());
				help.setHelpUserFaceUrl(user.getHeadImageUrl());
				help.setHelpUserName(user.getName());
				help.setHelpUserId(user.getUserId());
				StreamXMLBean xml = new StreamXMLBean();
				xml.setHelp(help);
				ChatManager chatManager = XmppTool.getChatManager();
				Chat newchat = chatManager.createChat(groupId + "@broadcast."
						+ net.fenlalor.cloudapp.config.config.MESSAGE_CENTER_IP + "/Smack", null);
				newchat.sendMessage(XStreamUtil.convertBeanToXML(xml));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "发送消息通知失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "无法登陆消息中心,请稍后重试", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	// 设置长按事件
	private boolean isShowDelete = false;

	/**
	 * A single flag serves both grids and flips on each long press, so a long press on one grid
	 * can turn delete mode off for the other. Returning true consumes the event, so no click
	 * follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (isShowDelete) {
			// 取消删除
			isShowDelete = false;
		} else {
			// 显示删除
			isShowDelete = true;
		}
		if (parent.getId() == R.id.help_images) {
			helpImagesAdapter.setIsShowDelete(isShowDelete, position);
		} else if (parent.getId() == R.id.help_images_bgd) {
			helpImagesBgdAdapter.setIsShowDelete(isShowDelete, position);
		}
		return true;
	}

	

}
