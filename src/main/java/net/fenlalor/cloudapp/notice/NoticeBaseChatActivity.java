/*
 * Builds the chat screen shared by its subclasses: initView inflates one of two layouts and wires
 * the buttons and input bar, and initData fills the emoji grid and gets the input method service
 * that the touch and panel handlers use. Typing swaps the voice record button for the send button
 * and keeps sendMode in step, and hidePanels closes the emoji and more panels together. Voice and
 * picture files are uploaded by tasks that pass their results to the caller's callback.
 * MyAsyncMarkMessage marks a conversation read on the server.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.ImageSelectSingleActivity;
import net.fenlalor.cloudapp.home.BaseChatActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.TaskCallback;
import net.fenlalor.cloudapp.tool.UploadSingleFileAsyncTask;
import net.fenlalor.cloudapp.view.PullToLoadMoreView;
import net.fenlalor.cloudapp.view.RecordButton;

/**
 * 单聊、群聊、求助会话的基类: 标题栏与输入栏(文字、表情、语音、图片), 上传语音/图片, 标记已读.
 * 子类实现 View.OnClickListener, 返回、表情、发送等按钮的点击交给子类处理.
 */
public abstract class NoticeBaseChatActivity extends BaseChatActivity implements View.OnTouchListener {

	// 选择图片的 requestCode, 结果带 "filePath"
	public static final int REQUEST_PICTURE = 19;
	/**
	 * The face grid's adapter is built from this array, so a tapped grid position indexes straight
	 * into it.
	 */
	private static final String[] FACES = { "😀", "😁", "😂", "😊", "😍", "😘", "😜", "😎", "😢", "😭",
			"😡", "😱", "👍", "👏", "🙏", "💪", "🌹", "❤", "☕", "🎉" };

	protected TextView mTitleNameView;
	protected PullToLoadMoreView mPullToLoadMoreView;
	protected RecordButton mRecordButton;
	protected EditText mChatEditText;
	protected View mSendMsgBtn;
	protected View ll_btn_container;
	protected boolean mIsFaceShow = false;
	protected InputMethodManager mInputMethodManager;
	protected View mFaceRoot;
	protected ImageView mFaceSwitchBtn;
	protected View inputBar;
	// "voice": 显示录音按钮; "input": 文字输入
	protected String sendMode = "voice";

	@Override
	public void initView() {
		// Views used later without null checks (edit box, send and record buttons, panels) must
		// exist in whichever layout is chosen. Only the click targets in the loop below may be
		// missing.
		setContentView(this instanceof HelpChatActivity ? R.layout.notice_activity_helpchat
				: R.layout.notice_activity_chat);
		mTitleNameView = (TextView) findViewById(R.id.title_value);
		mPullToLoadMoreView = (PullToLoadMoreView) findViewById(R.id.chat_pull_view);
		mRecordButton = (RecordButton) findViewById(R.id.record_btn);
		mChatEditText = (EditText) findViewById(R.id.chat_edit);
		mSendMsgBtn = findViewById(R.id.send);
		ll_btn_container = findViewById(R.id.ll_btn_container);
		mFaceRoot = findViewById(R.id.face_root);
		mFaceSwitchBtn = (ImageView) findViewById(R.id.face_switch_btn);
		inputBar = findViewById(R.id.input_bar);
		findViewById(R.id.returnBack).setVisibility(View.VISIBLE);

		// Clicks on these go to the subclass, so it must implement View.OnClickListener or the
		// cast throws ClassCastException. Ids not present in the current layout are skipped.
		int[] ids = { R.id.returnBack, R.id.face_switch_btn, R.id.send, R.id.expand_view, R.id.btn_reply };
		for (int id : ids) {
			View v = findViewById(id);
			if (v != null) {
				v.setOnClickListener((View.OnClickListener) this);
			}
		}

		mChatEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any text, even a single space, shows the send button and hides the record
				// button. Clearing the box switches back to voice mode.
				boolean hasText = s.length() > 0;
				mSendMsgBtn.setVisibility(hasText ? View.VISIBLE : View.GONE);
				mRecordButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
				sendMode = hasText ? "input" : "voice";
			}
		});
		mChatEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the edit box closes the emoji and more panels, leaving only the text
				// field.
				hidePanels();
			}
		});

		findViewById(R.id.chat_more_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Visibility is read before hidePanels hides the container. A tap therefore opens
				// the more panel when it was closed, and only closes it when it was open.
				boolean show = ll_btn_container.getVisibility() != View.VISIBLE;
				hidePanels();
				if (show) {
					// The keyboard is hidden first, so the keyboard and the more panel are not
					// shown together.
					mInputMethodManager.hideSoftInputFromWindow(mChatEditText.getWindowToken(), 0);
					ll_btn_container.setVisibility(View.VISIBLE);
				}
			}
		});
		findViewById(R.id.chat_picture_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ll_btn_container.setVisibility(View.GONE);
				// The picked file comes back through onActivityResult under REQUEST_PICTURE.
				startActivityForResult(new Intent(NoticeBaseChatActivity.this,
						ImageSelectSingleActivity.class), REQUEST_PICTURE);
			}
		});
	}

	@Override
	public void initData() {
		// Set here rather than in initView, and used by onTouch and the more button, so those
		// handlers need initData to have run.
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// face_root must be a GridView in both layouts, or this cast throws.
		GridView faceGrid = (GridView) mFaceRoot;
		faceGrid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, FACES));
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getSelectionStart is -1 when the box has no cursor, so the emoji then goes at
				// the start. Otherwise it is inserted at the cursor without replacing any selected
				// text.
				mChatEditText.getText().insert(Math.max(mChatEditText.getSelectionStart(), 0), FACES[position]);
			}
		});
	}

	/**
	 * 收起表情和更多面板
	 */
	private void hidePanels() {
		mFaceRoot.setVisibility(View.GONE);
		ll_btn_container.setVisibility(View.GONE);
		// Resets the toggle icon to the face image because the emoji panel is now closed.
		mFaceSwitchBtn.setImageResource(R.drawable.qzone_edit_face_drawable);
		mIsFaceShow = false;
	}

	/**
	 * 触摸消息列表时收起输入法和面板
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mInputMethodManager.hideSoftInputFromWindow(mChatEditText.getWindowToken(), 0);
			hidePanels();
		}
		// Returning false leaves the touch with the list, so scrolling and pull-to-load still work
		// after the panels close.
		return false;
	}

	/**
	 * 上传录音, 成功后 callback 得到 {data:{url, thumbnail}}
	 */
	public void sendVoice(String audioPath, int seconds, TaskCallback callback) {
		// Each call starts a new task for one file. The path given is the upload endpoint, and the
		// task's result goes to callback.
		new UploadSingleFileAsyncTask("rest/fileUpload/uploadChatVoice", audioPath, callback).execute();
	}

	/**
	 * 上传图片, 成功后 callback 得到 {data:{url, thumbnail}}
	 */
	public void sendPicture(String filePath, TaskCallback callback) {
		new UploadSingleFileAsyncTask("rest/fileUpload/uploadChatImages", filePath, callback).execute();
	}

	/**
	 * 将会话(对话/群/求助的 messageCode)的消息标记为已读
	 */
	protected class MyAsyncMarkMessage extends AsyncTask<Void, Void, Boolean> {
		private String messageCode;

		public MyAsyncMarkMessage(String messageCode) {
			this.messageCode = messageCode;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Runs in doInBackground off the main thread. The broadcast is sent only if the
				// post returns without throwing; a failed request sends no broadcast and yields
				// false.
				HttpUtils.executeHttpPost("http://api.medcloud.example/rest/message/readbycode",
						"messageCode=" + messageCode);
				// 通知刷新未读数
				sendBroadcast(new Intent("net.fenlalor.alert"));
			} catch (Exception e) {
				return false;
			}
			return true;
		}
	}
}
