/*
 * Runs the study screens under Robolectric against the stub backend, opening each activity with
 * the extras its caller would pass and then following the intents it starts. Each test logs in as
 * an account registered just before it, and logout resets the HTTP client afterwards. Local
 * helpers open screens, count list rows without headers or footers, take the next activity started
 * for a result, and call the study hub directly. The condition waits, taps and text reads come
 * from Backend's static members. The flows cover the study tab, article paging and sharing, exam
 * locks and identity checks, answering and scoring, study records, the picture gallery, and failed
 * loads.
 */
package net.fenlalor.cloudapp.study;

import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.lrr.UserInfoAuthActivity;
import net.fenlalor.cloudapp.notice.SendToActivity;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.ShareFriendsSayActivity;
import net.fenlalor.cloudapp.view.WebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The study jobs against the stubs: each starts at the screen its caller opens, with that caller's extras. */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {
	/**
	 * Base address of the study hub calls; get() appends a call path such as exam/101/detail.
	 */
	static final String HUB = "http://www.studyhub.example/rest/study/";
	String login;

	@BeforeClass
	public static void startStubs() throws Exception {
		Backend.start();
	}

	@Before
	public void login() throws Exception {
		// Registers before every test and keeps the first element; it is the login used here and
		// again after the profile update in lockedBankAsksForIdentityFirst.
		login = Backend.register()[0];
		Backend.login(login);
	}

	@After
	public void logout() {
		CloudHttpClient.resetHttpClient();
	}

	/**
	 * extras are read as key and value pairs, so their count must be even; an odd count throws
	 * ArrayIndexOutOfBoundsException at extras[i + 1]. For example, open(X.class, "mode", "1")
	 * puts the single string extra mode=1.
	 */
	static <T extends Activity> T open(Class<T> type, String... extras) {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return Backend.open(type, intent);
	}

	/**
	 * Counts only data rows: a HeaderViewListAdapter wraps headers and footers, so its wrapped
	 * adapter is counted instead, and a list with no adapter counts 0.
	 */
	static int rows(ListView list) {
		return list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() : list.getAdapter() == null ? 0 : list.getCount();
	}

	/**
	 * Takes the next activity that a started for a result off the shadow's queue, so consecutive
	 * calls see consecutive starts; if none was started, reading intent throws a
	 * NullPointerException. Fails unless the target class matches type.
	 */
	static Intent started(Activity a, Class<?> type) {
		Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Calls the study hub directly through HttpUtils, bypassing the screens, and parses the reply
	 * as JSON; params is a query such as type=1.
	 */
	static JSONObject get(String call, String params) throws Exception {
		return new JSONObject(HttpUtils.executeHttpGet(HUB + call, params));
	}

	@Test
	public void studyTab() throws Exception {
		// Opening MainActivity with defaultFragement=study puts the study tab's views within reach
		// of findViewById below.
		final MainActivity main = open(MainActivity.class, "defaultFragement", "study");
		final ListView articles = (ListView) main.findViewById(R.id.listview_article);
		until(() -> rows(articles) == 5);
		assertEquals("脑脊液细胞学检查的进展", ((TextView) articles.getAdapter().getView(0, null, articles).findViewById(R.id.noteTitle)).getText());
		ViewPager banner = (ViewPager) main.findViewById(R.id.cycle_view_pager);
		// Clicks only the banner page whose left edge equals the pager's scroll offset, that is,
		// the page being shown; the click must start StudyPictureActivity with type 1.
		for (int i = 0; i < banner.getChildCount(); i++)
			if (banner.getChildAt(i).getLeft() == banner.getScrollX()) banner.getChildAt(i).performClick();
		assertEquals("1", started(main, StudyPictureActivity.class).getStringExtra("type"));
		PieChart chart = (PieChart) main.findViewById(R.id.chart);
		// The touch radius is 70% of half the smaller side; for a 400 by 300 chart, r = 150 * 0.7
		// = 105.
		float r = Math.min(chart.getWidth(), chart.getHeight()) / 2f * 0.7f;
		for (int slice = 0; slice < 3; slice++) {
			// Aims at the middle of the slice-th 120-degree sector, measured clockwise from the
			// top. Slice 0 uses 60 degrees, which on the chart above gives x = 200 + sin(60°)*105
			// ≈ 290.9 and y = 150 - cos(60°)*105 = 97.5; y is subtracted because screen y grows
			// downward.
			double a = Math.toRadians(120 * slice + 60);
			chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
					chart.getWidth() / 2f + (float) (Math.sin(a) * r), chart.getHeight() / 2f - (float) (Math.cos(a) * r), 0));
			// Each slice must open ManagementStudyActivity with mode equal to its index, 0 to 2.
			assertEquals("" + slice, started(main, ManagementStudyActivity.class).getStringExtra("mode"));
		}
		main.findViewById(R.id.rl_study).performClick();
		assertEquals("0", started(main, TypeSelectActivity.class).getStringExtra("mode"));
		main.findViewById(R.id.rl_zxlx).performClick();
		assertEquals("1", started(main, TypeSelectActivity.class).getStringExtra("mode"));
		main.findViewById(R.id.rl_sjlx).performClick();
		// The random-practice intent is then opened as a screen of its own, and its indicator must
		// reach 1/5.
		Intent random = started(main, QuestionDetailActivity.class);
		final QuestionDetailActivity q = Backend.open(QuestionDetailActivity.class, random);
		until(() -> "1/5".equals(text(q, R.id.current_test_indicator)));
		main.findViewById(R.id.study_more_article).performClick();
		assertEquals("article", started(main, ArticleListActivity.class).getStringExtra("pageType"));
	}

	@Test
	public void articlesPageAndOpen() throws Exception {
		final ArticleListActivity list = open(ArticleListActivity.class, "pageType", "article");
		final ListView rowsView = (ListView) list.findViewById(R.id.refreshable_notelist_view);
		// The first page fills 15 data rows; the footer is the adapter's last item, and clicking
		// its first child loads two more.
		until(() -> rows(rowsView) == 15);
		assertEquals("优秀文章精粹", text(list, R.id.title_value));
		View footer = rowsView.getAdapter().getView(rowsView.getAdapter().getCount() - 1, null, rowsView);
		((ViewGroup) footer).getChildAt(0).performClick();
		until(() -> rows(rowsView) == 17);
		// The refresh call drops the extra page and goes back to the first 15 rows.
		list.onRefresh();
		until(() -> rows(rowsView) == 15);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) rowsView.getAdapter();
		// The second data row comes from the wrapped adapter, so the index skips any header;
		// clicking it must open the article with refId 216.
		adapter.getWrappedAdapter().getView(1, null, rowsView).performClick();
		Intent page = started(list, WebViewActivity.class);
		assertEquals("216", page.getStringExtra("refId"));
		// getIntExtra defaults to 0, so a missing fromPage would pass only if STUDYARTICLE_PAGE
		// were 0.
		assertEquals(config.STUDYARTICLE_PAGE, page.getIntExtra("fromPage", 0));
		WebViewActivity web = Backend.open(WebViewActivity.class, page);
		assertEquals("0", text(web, R.id.articleHasReadCount));
		assertEquals("文章详情", text(web, R.id.title_value));
		web.findViewById(R.id.right_button).performClick();
		// The share popup is read from the activity's private popupWindow field by reflection;
		// ReflectionHelpers throws if no field has that name.
		PopupWindow share = ReflectionHelpers.getField(web, "popupWindow");
		share.getContentView().findViewById(R.id.shareMoment).performClick();
		Intent moment = started(web, ShareFriendsSayActivity.class);
		assertEquals("216", moment.getStringExtra("shareId"));
		// Sharing an article to moments carries shareType 11, while the exam result share in
		// answerQuestionsAndSeeTheScore carries 13.
		assertEquals("11", moment.getStringExtra("shareType"));
	}

	@Test
	public void lockedBankAsksForIdentityFirst() throws Exception {
		// Sets the profile's province and hospital before the login below, so the screens opened
		// afterwards run after that update.
		HttpUtils.executeHttpPost("http://www.medcloud.example/rest/user/updateProfile", "provinceId=320000&hospitalId=900022");
		Backend.login(login);
		TypeSelectActivity types = open(TypeSelectActivity.class, "mode", "1");
		final ListView typeList = (ListView) types.findViewById(R.id.type_select_list);
		until(() -> rows(typeList) == 3);
		// Tapping the first type starts ExamSelectActivity, which is then opened from that same
		// intent so it gets the extras TypeSelectActivity sent.
		tap(typeList, 0);
		final ExamSelectActivity exams = Backend.open(ExamSelectActivity.class, started(types, ExamSelectActivity.class));
		final ListView banks = (ListView) exams.findViewById(R.id.question_select_list);
		until(() -> rows(banks) == 2);
		// Before identity is confirmed, bank 0 shows no lock and bank 1 does.
		assertEquals(View.GONE, banks.getAdapter().getView(0, null, banks).findViewById(R.id.lock).getVisibility());
		assertEquals(View.VISIBLE, banks.getAdapter().getView(1, null, banks).findViewById(R.id.lock).getVisibility());
		tap(banks, 1);
		// Tapping the locked bank must raise the identity dialog; confirm presses its positive
		// button, which must start UserInfoAuthActivity.
		confirm("身份认证^v^本试题只对本学院的师生开发，请确认您的身份。");
		// Feeds back result code 28 with the hospital, name and student number, as if
		// UserInfoAuthActivity had returned them; verifyType in the userInfo preferences must then
		// become 1, and bank 1 loses its lock.
		shadowOf(exams).receiveResult(started(exams, UserInfoAuthActivity.class), 28, new Intent().putExtra("tvHospital", "南京医科大学")
				.putExtra("userName", "张三").putExtra("studentNo", "2013001"));
		until(() -> "1".equals(exams.getSharedPreferences("userInfo", 0).getString("verifyType", "")));
		assertEquals(View.GONE, banks.getAdapter().getView(1, null, banks).findViewById(R.id.lock).getVisibility());
		tap(banks, 1);
		// With the lock gone, the same tap goes straight to the questions with examId 106.
		assertEquals("106", started(exams, QuestionDetailActivity.class).getStringExtra("examId"));
	}

	@Test
	public void answerQuestionsAndSeeTheScore() throws Exception {
		// Exam 102 in mode 1 has three questions; option 2 of the first carries both an image and
		// a radio button.
		final QuestionDetailActivity q = open(QuestionDetailActivity.class, "typeId", "1", "mode", "1", "examId", "102");
		until(() -> "1/3".equals(text(q, R.id.current_test_indicator)));
		ListView options = (ListView) q.findViewById(R.id.question_option_list);
		View row = options.getAdapter().getView(2, null, options);
		assertEquals(View.VISIBLE, row.findViewById(R.id.question_option_image).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.question_option_radiobutton).getVisibility());
		tap(options, 2);
		q.findViewById(R.id.next_question_button).performClick();
		until(() -> "2/3".equals(text(q, R.id.current_test_indicator)));
		// options is the same ListView throughout; its adapter is read again after each move, so
		// it shows the current question's options.
		tap(options, 1);
		q.findViewById(R.id.next_question_button).performClick();
		until(() -> "3/3".equals(text(q, R.id.current_test_indicator)));
		// The third question shows checkboxes, so options 0 and 2 can both be chosen.
		assertEquals(View.VISIBLE, options.getAdapter().getView(0, null, options).findViewById(R.id.question_option_checkbox).getVisibility());
		tap(options, 0);
		tap(options, 2);
		q.findViewById(R.id.finish_question_button).performClick();
		// Finishing closes the question screen and starts TestResultActivity, whose score must
		// read 100 for these answers.
		until(() -> q.isFinishing());
		final TestResultActivity result = Backend.open(TestResultActivity.class, started(q, TestResultActivity.class));
		until(() -> "100".equals(text(result, R.id.test_score)));
		assertEquals("临床血液学检验", text(result, R.id.type_name));
		assertEquals("血细胞形态识别练习", text(result, R.id.question_name));
		assertEquals("测试", text(result, R.id.user_name));
		// The userExamId the result screen received must be the shareId in both share intents.
		String userExamId = result.getIntent().getStringExtra("userExamId");
		result.findViewById(R.id.shareFriends).performClick();
		Intent friend = started(result, SendToActivity.class);
		assertEquals(userExamId, friend.getStringExtra("shareId"));
		result.findViewById(R.id.shareMoment).performClick();
		Intent moment = started(result, ShareFriendsSayActivity.class);
		assertEquals(userExamId, moment.getStringExtra("shareId"));
		assertEquals("13", moment.getStringExtra("shareType"));
	}

	@Test
	public void studyRecords() throws Exception {
		// Exam 101 is fetched with type=1 and exam 103 with type=2; the first userQuestionList
		// entry of each reply gives the userExamId the answers are saved under.
		String done = get("exam/101/detail", "type=1").getJSONObject("data").getJSONArray("userQuestionList").getJSONObject(0).getString("userExamId");
		HttpUtils.executeHttpPost(HUB + "saveAnswer", "userExamId=" + done + "&questionId=1011&answer=B");
		HttpUtils.executeHttpPost(HUB + "saveAnswer", "userExamId=" + done + "&questionId=1012&answer=C");
		// After the two saved answers, queryResult must report 33 for exam 101's record.
		assertEquals("33", get("queryResult", "userExamId=" + done).getJSONObject("data").getString("score"));
		String open = get("exam/103/detail", "type=2").getJSONObject("data").getJSONArray("userQuestionList").getJSONObject(0).getString("userExamId");
		HttpUtils.executeHttpPost(HUB + "saveAnswer", "userExamId=" + open + "&questionId=1031&answer=A");
		// Expected row for each mode, in the order type, name, indicator, score: mode 0 matches
		// exam 103, where one answer was saved, as 1/2 and 50; mode 1 matches exam 101, with two
		// answers saved, as 2/3 and 33.
		String[][] expect = { { "临床体液检验", "尿液有形成分", "1/2", "50" }, { "临床血液学检验", "血细胞形态学基础", "2/3", "33" } };
		for (int mode = 0; mode < 2; mode++) {
			ManagementStudyActivity a = open(ManagementStudyActivity.class, "mode", "" + mode);
			final ListView list = (ListView) a.findViewById(R.id.management_study_list);
			until(() -> rows(list) == 1);
			View row = list.getAdapter().getView(0, null, list);
			// ids lines up with the columns of expect[mode], one view per column.
			int[] ids = { R.id.question_type, R.id.question_name, R.id.question_indicator, R.id.question_score };
			for (int i = 0; i < 4; i++)
				assertEquals(expect[mode][i], ((TextView) row.findViewById(ids[i])).getText().toString());
		}
		// Mode 2 shows a line chart instead of a list; the chart's private mData stays null until
		// data arrives, and its first point must equal the score 33.
		ManagementStudyActivity scores = open(ManagementStudyActivity.class, "mode", "2");
		final LineChart chart = (LineChart) scores.findViewById(R.id.lineChart);
		until(() -> ReflectionHelpers.getField(chart, "mData") != null);
		assertEquals(View.VISIBLE, chart.getVisibility());
		Entry point = ((LineData) ReflectionHelpers.getField(chart, "mData")).getDataSets().get(0).getYVals().get(0);
		assertEquals(33f, point.getVal(), 0);
	}

	@Test
	public void leaveRecordsOrQuestionsBeforeTheyCome() throws Exception {
		// Creates and destroys each screen at once, before its loads return; afterQueuedTasks then
		// runs whatever is still pending, and the test passes as long as nothing throws.
		Robolectric.buildActivity(ManagementStudyActivity.class, new Intent().putExtra("mode", "1")).create().destroy();
		Robolectric.buildActivity(QuestionDetailActivity.class, new Intent().putExtra("typeId", "1").putExtra("mode", "0").putExtra("examId", "101")).create().destroy();
		afterQueuedTasks();
	}

	@Test
	public void pictureGallery() throws Exception {
		// Type 1 fills 15 pictures; the footer refresh adds one more once the main looper has been
		// idled a second forward.
		final StudyPictureActivity pictures = open(StudyPictureActivity.class, "type", "1");
		final AdapterView<?> grid = (AdapterView<?>) pictures.findViewById(R.id.studyPictureGridView);
		until(() -> grid.getCount() == 15);
		pictures.onFooterRefresh(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		until(() -> grid.getCount() == 16);
		pictures.findViewById(R.id.right_button).performClick();
		// The popup exists only after the button click and is read from the private popupWindow
		// field; tapping tag row 1 narrows the grid to 2 pictures.
		until(() -> ReflectionHelpers.getField(pictures, "popupWindow") != null);
		PopupWindow popup = ReflectionHelpers.getField(pictures, "popupWindow");
		tap((ListView) popup.getContentView().findViewById(R.id.studyPictureTagListView), 1);
		until(() -> grid.getCount() == 2);
		tap(grid, 1);
		// Tapping the second picture opens the pager at it, titled 2/2 and showing that picture's
		// description.
		final ImagePagerActivity pager = Backend.open(ImagePagerActivity.class, started(pictures, ImagePagerActivity.class));
		assertEquals("2/2", text(pager, R.id.title_value));
		assertEquals("淡黄色双凹圆盘状，低渗尿中可呈影细胞。", text(pager, R.id.image_description));
		// Type 5 is expected to yield no pictures; the grid's parent then shows its fourth child,
		// a TextView with the empty-data text.
		StudyPictureActivity none = open(StudyPictureActivity.class, "type", "5");
		final ViewGroup frame = (ViewGroup) none.findViewById(R.id.studyPictureGridView).getParent();
		until(() -> frame.getChildAt(3).getVisibility() == View.VISIBLE);
		assertEquals("暂无数据", ((TextView) frame.getChildAt(3)).getText().toString());
	}

	@Test
	public void tapOnAPictureOptionChoosesIt() throws Exception {
		final QuestionDetailActivity q = open(QuestionDetailActivity.class, "typeId", "1", "mode", "1", "examId", "102");
		final ListView options = (ListView) q.findViewById(R.id.question_option_list);
		// Waits until all four option rows are laid out, since their screen positions are needed
		// below.
		until(() -> options.getChildCount() == 4);
		View image = options.getChildAt(2).findViewById(R.id.question_option_image);
		int[] at = new int[2];
		// The image's window position plus 5 pixels puts the touch just inside its top-left
		// corner; DOWN and then UP are sent through the decor view, the way a real tap is
		// dispatched.
		image.getLocationInWindow(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			q.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + 5, at[1] + 5, 0));
		// Advances the main looper a second so any delayed handling of the tap runs; option 2 must
		// then be marked with optionStatus 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		until(() -> "1".equals(((QuestionOptionAdapter) options.getAdapter()).GetDetailList().get(2).get("optionStatus")));
	}

	/**
	 * Title and message are joined with no separator, so title must be both texts end to end, and
	 * a missing title or message shows up as null in the string. After OK is pressed, idling the
	 * main looper runs whatever the click posted.
	 */
	static void confirm(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, "" + shadowOf(dialog).getTitle() + shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void resumeSkipAndFinishWithUnanswered() throws Exception {
		// examId 999 must fail to load, giving the failure toast and an invisible question area.
		final QuestionDetailActivity missing = open(QuestionDetailActivity.class, "typeId", "1", "mode", "0", "examId", "999");
		until(() -> "题库获取失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, missing.findViewById(R.id.scrollView_question).getVisibility());
		final QuestionDetailActivity first = open(QuestionDetailActivity.class, "typeId", "1", "mode", "0", "examId", "101");
		until(() -> "1/3".equals(text(first, R.id.current_test_indicator)));
		// Tapping the analysis area reveals the first question's analysis text.
		first.findViewById(R.id.analysis_layout).performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.analysis_content).getVisibility());
		assertEquals("成人外周血白细胞中中性粒细胞约占50%~70%。", text(first, R.id.analysis_content));
		tap((ListView) first.findViewById(R.id.question_option_list), 1);
		first.findViewById(R.id.next_question_button).performClick();
		until(() -> "2/3".equals(text(first, R.id.current_test_indicator)));
		// Ending early at question 2 asks for confirmation and then closes the screen.
		first.findViewById(R.id.right_button).performClick();
		confirm("确定要提前结束答题吗？");
		assertTrue(first.isFinishing());
		// Reopening exam 101 must resume at 2/3, and going back must show option 1 still chosen.
		final QuestionDetailActivity again = open(QuestionDetailActivity.class, "typeId", "1", "mode", "0", "examId", "101");
		until(() -> "2/3".equals(text(again, R.id.current_test_indicator)));
		again.findViewById(R.id.last_question_button).performClick();
		ListView options = (ListView) again.findViewById(R.id.question_option_list);
		assertEquals("1", ((QuestionOptionAdapter) options.getAdapter()).GetDetailList().get(1).get("optionStatus"));
		// Next from question 1 returns to 2/3; next again, with question 2 unanswered, must reach
		// 3/3 at once, since it is asserted without waiting.
		again.findViewById(R.id.next_question_button).performClick();
		until(() -> "2/3".equals(text(again, R.id.current_test_indicator)));
		again.findViewById(R.id.next_question_button).performClick();
		assertEquals("3/3", text(again, R.id.current_test_indicator));
		// Submitting with questions left unanswered asks first; the score must then read 33.
		again.findViewById(R.id.finish_question_button).performClick();
		confirm("还有题目未完成，确定要提交吗？");
		final TestResultActivity result = Backend.open(TestResultActivity.class, started(again, TestResultActivity.class));
		until(() -> "33".equals(text(result, R.id.test_score)));
	}

	@Test
	public void questionsFailToLoad() throws Exception {
		ServerSocket proxy = new ServerSocket(0); // the network: it drops the request once the screen is drawn
		// Points the HTTP proxy properties at the local socket's port, so the screen's request
		// connects here instead of to the backend.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
		try {
			final QuestionDetailActivity q = open(QuestionDetailActivity.class, "typeId", "1", "mode", "0", "examId", "101");
			// Blocks until the screen's request connects, then idles the main looper before
			// cutting the connection.
			Socket request = proxy.accept();
			shadowOf(Looper.getMainLooper()).idle();
			proxy.close(); // a retry is refused
			// Closing the accepted socket without a reply makes the pending request fail; the
			// screen must then show the load-failure toast and hide the question area.
			request.close();
			until(() -> "题库获取失败".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.INVISIBLE, q.findViewById(R.id.scrollView_question).getVisibility());
		} finally {
			// Closing an already closed ServerSocket does nothing; clearing both properties keeps
			// the proxy from affecting later tests in the same JVM.
			proxy.close();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void lockedBankStaysLockedForOthers() throws Exception {
		// Unlike lockedBankAsksForIdentityFirst, this test does not update the profile first.
		final ExamSelectActivity exams = open(ExamSelectActivity.class, "typeId", "1", "mode", "1");
		final ListView banks = (ListView) exams.findViewById(R.id.question_select_list);
		until(() -> rows(banks) == 2);
		// Runs two rounds of identity checks: result code 28 must set verifyType 1 and code 29
		// must set 2, yet bank 1 keeps its lock after each.
		for (String[] step : new String[][] { { "28", "1" }, { "29", "2" } }) {
			tap(banks, 1);
			confirm("身份认证^v^本试题只对本学院的师生开发，请确认您的身份。");
			shadowOf(exams).receiveResult(started(exams, UserInfoAuthActivity.class), Integer.parseInt(step[0]),
					new Intent().putExtra("tvHospital", "北京协和医院").putExtra("userName", "李四").putExtra("studentNo", "2014002"));
			until(() -> step[1].equals(exams.getSharedPreferences("userInfo", 0).getString("verifyType", "")));
			assertEquals(View.VISIBLE, banks.getAdapter().getView(1, null, banks).findViewById(R.id.lock).getVisibility());
		}
		tap(banks, 1);
		// The third tap must bring a refusal dialog instead, and no activity may be started after
		// it.
		confirm("提示^v^对不起，本试题只对该院校的师生开发，您无权访问。");
		assertEquals(null, shadowOf(exams).getNextStartedActivityForResult());
	}
}
