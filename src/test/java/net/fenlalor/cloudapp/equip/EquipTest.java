/*
 * Drives the equipment screens under Robolectric against HTTP stubs that Backend.start launches
 * once per class. Before each test a fresh user registers and logs in, certified unless a test
 * asks otherwise. Tests seed devices, warnings and login codes by posting to CLOUD paths through
 * HttpUtils, then work the activities through clicks, synthetic drags, date dialogs and results
 * handed back with back. They check what a user would read: rows and texts flatten each list row's
 * visible texts into one string. Where the UI cannot show an outcome, checks go back to the server
 * through mine, the stub endpoints or Backend.log.
 */
package net.fenlalor.cloudapp.equip;

import static net.fenlalor.cloudapp.stubs.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.MainActivity;
import net.fenlalor.cloudapp.study.ImagePagerActivity;
import net.fenlalor.cloudapp.stubs.Backend;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.zxing.CaptureActivity;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The equipment jobs against the stubs and the device stand-in (serial UA2000-0001, stubs/device/samples.txt). */
@RunWith(RobolectricTestRunner.class)
public class EquipTest {
	/**
	 * DEVICE is the serial whose samples, warnings and quality-control data the stubs answer for;
	 * CLOUD is the base that post and get put in front of every path.
	 */
	static final String DEVICE = "UA2000-0001", CLOUD = "http://www.devicecloud.example";
	/**
	 * Set before each test by login; scanLogsDeviceIn compares it with the user that the stub
	 * recorded for the device login.
	 */
	String userId;

	@BeforeClass
	public static void startStubs() throws Exception {
		Backend.start();
	}

	@Before
	public void login() throws Exception {
		// Every test starts certified; addAndRegisterRefusals later switches to an uncertified
		// user itself.
		userId = login(true);
	}

	/** A new user, logged in; certified (as a student) when asked. */
	static String login(boolean certified) throws Exception {
		// register returns a pair: element 0 is handed to login and element 1 is returned as the
		// user id.
		String[] user = Backend.register();
		Backend.login(user[0]);
		// Certification must answer result "200", otherwise the test fails before its body runs.
		if (certified) assertEquals("200", post("/rest/user/validate", "identityType=1&areaName=北京大学医学部&userName=张三&studentNo=2015001").getString("result"));
		return user[1];
	}

	@After
	public void logout() {
		Backend.logout();
	}

	static JSONObject post(String path, String body) throws Exception {
		// The body is a form-encoded string and the reply is parsed as a JSON object, so a
		// non-JSON reply throws.
		return new JSONObject(HttpUtils.executeHttpPost(CLOUD + path, body));
	}

	static JSONObject get(String path, String query) throws Exception {
		return new JSONObject(HttpUtils.executeHttpGet(CLOUD + path, query));
	}

	/** Registers a new device (model 1 at 北京协和医院); its registrant then has it in the list. */
	static String newDevice() throws Exception {
		// The nanoTime suffix keeps serials distinct across tests that share the running stubs.
		String serial = "SN" + System.nanoTime();
		assertEquals("200", post("/rest/device/register", "serial=" + serial + "&area=900001&type=1&description=检验科").getString("result"));
		return serial;
	}

	static String mine() throws Exception {
		// The data array is turned into text so that tests can look for a serial in it, or compare
		// it with "[]" for an empty list.
		return get("/rest/device/focusedDevices", "").getJSONArray("data").toString();
	}

	static Intent equip(String serial) {
		return new Intent().putExtra("equipCode", serial);
	}

	/** What each row of a list shows (header and footer left out): its texts joined by " ". */
	static List<String> rows(AdapterView<?> list) {
		ListAdapter a = (ListAdapter) list.getAdapter();
		// Unwrapping HeaderViewListAdapter leaves header and footer views out of the count, so
		// index 0 is the first data row.
		if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		List<String> rows = new ArrayList<String>();
		// A list with no adapter yields an empty list instead of failing.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			// Rows are built outside any window, so each is measured at an exact width of 1000 px
			// with an unconstrained height and then laid out before its texts are read.
			row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
			row.layout(0, 0, 1000, row.getMeasuredHeight());
			// trim drops the leading space that texts puts before every piece.
			rows.add(texts(row).trim());
		}
		return rows;
	}

	static String texts(View v) {
		// Each visible TextView adds a space and its text, depth first. A Button is a TextView
		// too, which is why device rows begin with 解绑. For example, children "A", a hidden "B",
		// and "C" give " A C", trimmed to "A C".
		String s = v instanceof TextView && v.getVisibility() == View.VISIBLE ? " " + ((TextView) v).getText() : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** Hands what the started screen finished with back to the screen that started it. */
	static void back(Activity caller, Intent started, Activity done) {
		// Passes the finished screen's own result code and intent, as the system would on
		// returning.
		shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** A finger drag on a view from (x, y) by (dx, dy). */
	static void drag(View v, float x, float y, float dx, float dy) {
		// All events share down time t: DOWN at t, ten MOVEs 10 ms apart that each add a tenth of
		// the distance, then UP at t+120. With dy 300, y steps by 30 up to y+300.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	static void pickDate(Activity a, int field, Calendar day) {
		a.findViewById(field).performClick();
		// The click must have opened a DatePickerDialog, otherwise this cast fails.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based like DatePicker's month argument, so it passes through
		// unchanged.
		d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the date-set callback and whatever it triggers have run before
		// the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The offset is in days from now; negative values go back, for example -1 is yesterday.
	 */
	static Calendar day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return c;
	}

	static String ymd(Calendar c) {
		// Same yyyy-MM-dd form as the dates shown in the row texts the tests compare with.
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	static MainActivity equipTab() {
		// The defaultFragement extra, spelled as the screen reads it, opens the main screen on its
		// equipment tab.
		return open(MainActivity.class, new Intent().putExtra("defaultFragement", "equip"));
	}

	static ListView devices(MainActivity main) {
		return (ListView) main.findViewById(R.id.listview_equip);
	}

	/** Taps 更多 on the device list and then a row of its menu (0 添加设备, 1 注册设备, 2 扫码登陆). */
	static Intent menu(MainActivity main, int row, Class<?> target) {
		((View) devices(main).getParent()).findViewById(R.id.right_button).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.studyPictureTagListView)).performItemClick(null, row, row);
		return next(main, target);
	}

	/** Swipes the first device row open and taps its 解绑. */
	static void unbindFirst(ListView list) {
		// Child 0 of the list is not a device row, so child 1 is the first device.
		View row = list.getChildAt(1);
		// The drag starts 10 px in from the right edge at the row's vertical centre and moves 200
		// px left; the negative translation of front then shows the row slid open.
		drag(list, list.getWidth() - 10, row.getTop() + row.getHeight() / 2, -200, 0);
		assertTrue(row.findViewById(R.id.front).getTranslationX() < 0);
		row.findViewById(R.id.cancel_btn).performClick();
	}

	@Test
	public void myDevicesRefreshAndUnbind() throws Exception {
		// Only the first serial is kept, to check afterwards that unbinding the top row removed it
		// from the server's list.
		String first = newDevice();
		newDevice();
		MainActivity main = equipTab();
		ListView list = devices(main);
		untilTicking(() -> rows(list).size() == 2);
		assertEquals("解绑 UA-2000 全自动尿液分析仪 北京协和医院", rows(list).get(0));
		newDevice();
		// The drag starts near the bottom and moves 300 px down. The third device was registered
		// after loading, so it shows only if this drag refreshed the list.
		drag(list, 10, list.getHeight() - 5, 0, 300); // pull down
		untilTicking(() -> rows(list).size() == 3);
		unbindFirst(list);
		untilTicking(() -> rows(list).size() == 2);
		assertFalse(mine().contains(first));
	}

	@Test
	public void bindBySerialAndName() throws Exception {
		String serial = newDevice();
		// Unbinding leaves the device registered but absent from the user's list, so adding it
		// back by serial can succeed.
		post("/rest/device/unband", "serial=" + serial);
		MainActivity main = equipTab();
		Intent add = menu(main, 0, AddEquipActivity.class);
		AddEquipActivity a = open(AddEquipActivity.class, add);
		((EditText) a.findViewById(R.id.equip_code)).setText(serial);
		((EditText) a.findViewById(R.id.equip_name)).setText("急诊尿液分析仪");
		a.findViewById(R.id.right_button).performClick();
		untilTicking(a::isFinishing);
		back(main, add, a);
		// The row shows the name typed on the add screen rather than the model name.
		untilTicking(() -> rows(devices(main)).equals(Arrays.asList("解绑 急诊尿液分析仪 北京协和医院")));
	}

	@Test
	public void registerDevice() throws Exception {
		MainActivity main = equipTab();
		Intent reg = menu(main, 1, RegisterEquipAcrivity.class);
		RegisterEquipAcrivity r = open(RegisterEquipAcrivity.class, reg);
		r.findViewById(R.id.choiceHospital).performClick();
		Intent pick = next(r, ChooseEquipInfoActivity.class);
		ChooseEquipInfoActivity c = open(ChooseEquipInfoActivity.class, pick);
		ListView l = (ListView) c.findViewById(R.id.result_list);
		untilTicking(() -> rows(l).contains("广东省"));
		// A province is picked first; its hospitals then replace the list, and the search text
		// narrows them.
		tap(l, rows(l).indexOf("广东省"));
		untilTicking(() -> rows(l).contains("中山大学附属第一医院"));
		((EditText) c.findViewById(R.id.search_value)).setText("人民医");
		untilTicking(() -> rows(l).contains("广东省人民医院") && !rows(l).contains("中山大学附属第一医院"));
		tap(l, rows(l).indexOf("广东省人民医院"));
		back(r, pick, c);
		assertEquals("广东省人民医院", text(r, R.id.choiceHospital));
		r.findViewById(R.id.equipModel).performClick();
		pick = next(r, ChooseEquipInfoActivity.class);
		ChooseEquipInfoActivity m = open(ChooseEquipInfoActivity.class, pick);
		ListView models = (ListView) m.findViewById(R.id.result_list);
		untilTicking(() -> rows(models).contains("US-1000 尿沉渣分析仪"));
		tap(models, rows(models).indexOf("US-1000 尿沉渣分析仪"));
		back(r, pick, m);
		((EditText) r.findViewById(R.id.equipCode)).setText("GD" + System.nanoTime());
		((EditText) r.findViewById(R.id.equipIntroduce)).setText("检验科二楼");
		r.findViewById(R.id.right_button).performClick();
		untilTicking(r::isFinishing);
		assertTrue(ShadowToast.showedToast("注册成功！"));
		back(main, reg, r);
		untilTicking(() -> rows(devices(main)).equals(Arrays.asList("解绑 US-1000 尿沉渣分析仪 广东省人民医院")));
	}

	@Test
	public void scanLogsDeviceIn() throws Exception {
		// The stub hands out a one-time code for DEVICE, the same kind of code a device would show
		// for scanning.
		String code = post("/stub/device/loginCode", "serial=" + DEVICE).getJSONObject("data").getString("randomCode");
		MainActivity main = equipTab();
		Intent scan = menu(main, 2, CaptureActivity.class);
		// Delivers the scan result directly in the DeviceLogin:<code>,DeviceSerial:<serial> form
		// that the main screen reads.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "DeviceLogin:" + code + ",DeviceSerial:" + DEVICE));
		untilTicking(() -> ShadowToast.showedToast("设备登陆成功!"));
		// The stub's record of who logged the device in must be the current test user.
		assertEquals(userId, get("/stub/device/login", "serial=" + DEVICE + "&randomCode=" + code).getJSONObject("data").getString("userId"));
	}

	@Test
	public void deviceMenu() throws Exception {
		String serial = newDevice();
		MainActivity main = equipTab();
		untilTicking(() -> rows(devices(main)).size() == 1);
		// Tapping the front layer of the first row, not its unbind button, opens the per-device
		// menu.
		devices(main).getChildAt(1).findViewById(R.id.front).performClick();
		ChooseCheckActivity menu = open(ChooseCheckActivity.class, next(main, ChooseCheckActivity.class));
		int[] buttons = { R.id.check, R.id.warning, R.id.control };
		Class<?>[] screens = { SampleListActivity.class, EquipWarningActivity.class, OnlineControlActivity.class };
		// Each of the three buttons must start its own screen carrying the same equipCode.
		for (int i = 0; i < 3; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(serial, next(menu, screens[i]).getStringExtra("equipCode"));
		}
	}

	@Test
	public void samplesOfADayAndDetail() throws Exception {
		onlineTicking();
		SampleListActivity s = open(SampleListActivity.class, equip(DEVICE));
		ListView l = (ListView) s.findViewById(R.id.sample_list);
		// The first page of today's samples holds 15 rows.
		untilTicking(() -> rows(l).size() == 15);
		assertEquals(ymd(day(0)) + " 09:39:41 【18】 成像 8/2 无需复检", rows(l).get(0));
		// Scrolls to the last row first, so the upward drag on the pull view asks for the next
		// page, which adds 3 rows for 18 in total.
		l.setSelection(14);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View pull = s.findViewById(R.id.sample_pull_refresh_view);
		drag(pull, 10, pull.getHeight() - 10, 0, -400); // pull up for the next page
		untilTicking(() -> rows(l).size() == 18);
		// Picking yesterday replaces the list with that day's 5 samples.
		pickDate(s, R.id.choose_date, day(-1));
		untilTicking(() -> rows(l).size() == 5);
		String time = ymd(day(-1)) + " 08:40:52";
		tap(l, rows(l).indexOf(time + " 【3】 结束 3/1 无需复检"));
		Intent open = next(s, SampleDetailActivity.class);
		// The sample is identified by its date and time string, not by the number in brackets.
		assertEquals(time, open.getStringExtra("sampleCode"));
		SampleDetailActivity d = open(SampleDetailActivity.class, open);
		ListView sediment = (ListView) d.findViewById(R.id.listview_sediment), chemistry = (ListView) d.findViewById(R.id.listview_chemical);
		untilTicking(() -> rows(sediment).size() == 4);
		assertEquals("红细胞 186 33.5 41", rows(sediment).get(0));
		assertEquals(Arrays.asList("蛋白质 0.3 g/L 30 mg/dL 1+", "葡萄糖 0 mmol/L neg -", "潜血 80 Ery/uL 80 Ery/uL 3+", "比重 1.020 1.020 1.020"), rows(chemistry));
		// The images button shows the grid and hides particles_view2.
		d.findViewById(R.id.images).performClick();
		AdapterView<?> grid = (AdapterView<?>) d.findViewById(R.id.gridview_images);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.particles_view2).getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		tap(grid, 1);
		Intent pager = next(d, ImagePagerActivity.class);
		// The tapped position 1 goes to the pager as image_index, together with both URLs.
		assertEquals(1, pager.getIntExtra("image_index", -1));
		String[] urls = pager.getStringArrayExtra("image_urls");
		assertEquals(2, urls.length);
		// The image is fetched from the given URL and decoded with ImageIO, so the URL must serve
		// a real 320-pixel-wide image.
		assertEquals(320, ImageIO.read(new URL(urls[1])).getWidth());
	}

	/** Sets the warning filter (days from today, code) on the screen's filter form. */
	static void filter(EquipWarningActivity w, int from, int to, String code) {
		w.findViewById(R.id.right_button).performClick();
		Intent filter = next(w, SetSearchValueActivity.class);
		SetSearchValueActivity f = open(SetSearchValueActivity.class, filter);
		pickDate(f, R.id.startTime, day(from));
		pickDate(f, R.id.endTime, day(to));
		((EditText) f.findViewById(R.id.code)).setText(code);
		f.findViewById(R.id.right_button).performClick();
		back(w, filter, f);
	}

	@Test
	public void warningsOfTwoDevicesFilterAndDetail() throws Exception {
		String other = newDevice();
		// Gives a second device one warning today at 10:00 with code E999, so it can be told apart
		// from DEVICE's warnings.
		post("/stub/device/warning", "serial=" + other + "&time=" + ymd(day(0)) + " 10:00:00&code=E999&reason=测试告警");
		EquipWarningActivity w = open(EquipWarningActivity.class, equip(DEVICE));
		ListView l = (ListView) w.findViewById(R.id.listview);
		// DEVICE shows 4 warnings in the default range, the first of them today at 08:05:12.
		untilTicking(() -> rows(l).size() == 4);
		assertEquals("告警代码：E102 " + ymd(day(0)) + " 08:05:12 吸样针堵塞，请清洗吸样针", rows(l).get(0));
		// Two days back to today with code W201 leaves the single warning from yesterday.
		filter(w, -2, 0, "W201");
		untilTicking(() -> rows(l).equals(Arrays.asList("告警代码：W201 " + ymd(day(-1)) + " 13:40:27 试纸条余量不足")));
		tap(l, 0);
		WarningDetailActivity d = open(WarningDetailActivity.class, next(w, WarningDetailActivity.class));
		assertEquals(ymd(day(-1)) + " 13:40:27 W201 试纸条余量不足", text(d, R.id.time) + " " + text(d, R.id.code) + " " + text(d, R.id.reason));
		filter(w, -5, -3, "W201");
		EquipWarningActivity o = open(EquipWarningActivity.class, equip(other));
		ListView ol = (ListView) o.findViewById(R.id.listview);
		// the other device's list loads after the empty filter's (background tasks run one after another)
		untilTicking(() -> rows(ol).equals(Arrays.asList("告警代码：E999 " + ymd(day(0)) + " 10:00:00 测试告警")));
		assertTrue(rows(l).isEmpty());
	}

	@Test
	public void qualityControlLotsAndChart() throws Exception {
		OnlineControlActivity o = open(OnlineControlActivity.class, equip(DEVICE));
		Calendar monthAgo = Calendar.getInstance();
		monthAgo.add(Calendar.MONTH, -1);
		// By default the range runs from one month back to today, joined by "~".
		assertEquals(ymd(monthAgo) + "~" + ymd(day(0)), text(o, R.id.choose_date));
		ListView low = (ListView) o.findViewById(R.id.online_control_list_low), high = (ListView) o.findViewById(R.id.online_control_list_high);
		untilTicking(() -> rows(low).size() == 1);
		assertEquals(ymd(day(-15)) + "~" + ymd(day(-1)) + " 低值 L1501 测量总数：8 名称 均值 SD CV 红细胞 50.46 1.72 3.40% 白细胞 49.98 1.65 3.31%",
				rows(low).get(0));
		// Switching to high values hides the low list.
		o.findViewById(R.id.online_high).performClick();
		assertEquals(View.GONE, low.getVisibility());
		assertTrue(rows(high).get(0).contains(" 高值 H1501 测量总数：8 名称 均值 SD CV 红细胞 204.63 13.06 6.38%"));
		tap(high, 0);
		OnlineChartActivity chart = open(OnlineChartActivity.class, next(o, OnlineChartActivity.class));
		ViewPager pager = (ViewPager) chart.findViewById(R.id.viewpager);
		untilTicking(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
		// The chart's pages and achartengine's renderer and dataset are reached by field name,
		// because the screen does not expose them.
		List<View> pages = ReflectionHelpers.getField(chart, "viewPaperList");
		GraphicalView view = (GraphicalView) ((ViewGroup) pages.get(0)).getChildAt(0);
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		XYMultipleSeriesDataset data = ReflectionHelpers.getField(view, "mDataset");
		assertEquals("红细胞", renderer.getChartTitle());
		assertEquals(8, data.getSeriesAt(0).getItemCount());
		assertEquals(236.0, data.getSeriesAt(0).getY(5), 0);
		assertEquals(180.0, data.getSeriesAt(1).getY(0), 0);
		assertEquals(220.0, data.getSeriesAt(2).getY(7), 0);
		// the run that failed (236, above the highest limit 220 + 10) stays on the chart
		assertEquals(Arrays.toString(new double[] { 170, 236 }), Arrays.toString(Arrays.copyOfRange(renderer.getRange(), 2, 4)));
	}

	@Test
	public void qualityControlLeftWhileRefreshing() throws Exception {
		// Built directly through a controller, so that the test can pause, stop and destroy the
		// screen itself.
		ActivityController<OnlineControlActivity> o = Robolectric.buildActivity(OnlineControlActivity.class, equip(DEVICE)).setup();
		ListView low = (ListView) o.get().findViewById(R.id.online_control_list_low);
		untilTicking(() -> rows(low).size() == 1);
		// Starts 10 px from the top and moves 300 px down, then the screen is torn down at once.
		drag(o.get().findViewById(R.id.online_pull_refresh_view), 10, 10, 0, 300); // pull down, then leave at once
		o.pause().stop().destroy();
		// There are no assertions: the test passes if running the pending work for 2 s after
		// destroy raises nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	@Test
	public void addAndRegisterRefusals() throws Exception {
		String serial = newDevice();
		AddEquipActivity a = open(AddEquipActivity.class, new Intent());
		// Each refusal case lists a serial and the toast it must raise; a blank " " counts as a
		// missing serial.
		String[][] cases = { { " ", "请输入设备序列号！" }, { "NO-SUCH-1", "该设备不存在！" }, { serial, "你已添加过该设备！" } };
		for (String[] c : cases) {
			((EditText) a.findViewById(R.id.equip_code)).setText(c[0]);
			((EditText) a.findViewById(R.id.equip_name)).setText("二号机");
			a.findViewById(R.id.right_button).performClick();
			toastTicking(c[1]);
		}
		RegisterEquipAcrivity r = open(RegisterEquipAcrivity.class, new Intent());
		r.findViewById(R.id.right_button).performClick();
		toastTicking("请选择设备所在医院");
		r.findViewById(R.id.choiceHospital).performClick();
		// The chooser's result extras are supplied directly instead of walking through the
		// province and hospital lists.
		shadowOf(r).receiveResult(next(r, ChooseEquipInfoActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("hospitalId", "900011").putExtra("hospitalName", "中山大学附属第一医院"));
		r.findViewById(R.id.equipModel).performClick();
		shadowOf(r).receiveResult(next(r, ChooseEquipInfoActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("equipeModelId", "2").putExtra("equipeModelName", "US-1000 尿沉渣分析仪"));
		((EditText) r.findViewById(R.id.equipCode)).setText(serial);
		r.findViewById(R.id.right_button).performClick();
		toastTicking("该设备已存在！");
		// Resetting the client drops the certified user's session before an uncertified user logs
		// in.
		CloudHttpClient.resetHttpClient();
		login(false); // only certified users may add or register devices
		a.findViewById(R.id.right_button).performClick();
		toastTicking("您还未通过认证,只有认证用户才能添加设备！");
		((EditText) r.findViewById(R.id.equipCode)).setText("NEW" + System.nanoTime());
		r.findViewById(R.id.right_button).performClick();
		toastTicking("您还未通过认证,只有认证用户才能添加设备！");
		// Neither screen finished after a refusal, and the new user's device list stays empty.
		assertFalse(a.isFinishing() || r.isFinishing());
		assertEquals("[]", mine());
	}

	@Test
	public void unbindRefusedKeepsTheRow() throws Exception {
		newDevice();
		MainActivity main = equipTab();
		ListView list = devices(main);
		untilTicking(() -> rows(list).size() == 1);
		CloudHttpClient.resetHttpClient(); // the session is gone: the server refuses
		// Splitting the log on the path gives one more piece than the path occurs in it, so a
		// larger count later means a new unbind request went out.
		int calls = Backend.log().split("device/unband").length;
		unbindFirst(list);
		untilTicking(() -> Backend.log().split("device/unband").length > calls);
		// The sleep gives the refused reply time to arrive, and idling then runs its main-thread
		// handling before the row count is checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows(list).size());
	}

	@Test
	public void scanRefusals() throws Exception {
		String code = post("/stub/device/loginCode", "serial=" + DEVICE).getJSONObject("data").getString("randomCode");
		MainActivity main = equipTab();
		// In order: a non-device code fails the scan, a wrong serial fails the login, the right
		// pair succeeds, and reusing the same code fails, so a code works only once.
		String[][] cases = { { "userId:10001", "扫描失败!" }, { "DeviceLogin:" + code + ",DeviceSerial:UA2000-0002", "设备登陆失败!" },
				{ "DeviceLogin:" + code + ",DeviceSerial:" + DEVICE, "设备登陆成功!" }, { "DeviceLogin:" + code + ",DeviceSerial:" + DEVICE, "设备登陆失败!" } };
		for (String[] c : cases) {
			shadowOf(main).receiveResult(menu(main, 2, CaptureActivity.class), Activity.RESULT_OK, new Intent().putExtra("result", c[0]));
			toastTicking(c[1]);
		}
	}

	@Test
	public void sampleListOfADeviceNotOnline() throws Exception {
		// A serial that is not logged in to the cloud, so the screen reports that instead of
		// listing samples.
		open(SampleListActivity.class, equip("UA2000-0404"));
		toastTicking("设备未登陆云端!");
	}

	@Test
	public void qualityControlDateRange() throws Exception {
		OnlineControlActivity o = open(OnlineControlActivity.class, equip(DEVICE));
		ListView low = (ListView) o.findViewById(R.id.online_control_list_low);
		untilTicking(() -> rows(low).size() == 1);
		o.findViewById(R.id.choose_date).performClick();
		Intent range = next(o, SetSearchValueActivity.class);
		SetSearchValueActivity f = open(SetSearchValueActivity.class, range);
		// When picking a range for quality control, the code field is hidden.
		assertEquals(View.GONE, f.findViewById(R.id.code).getVisibility());
		pickDate(f, R.id.startTime, day(-5));
		pickDate(f, R.id.endTime, day(-1));
		f.findViewById(R.id.right_button).performClick();
		back(o, range, f);
		// The five days up to yesterday hold 3 measurements, so the row must change from 8 to 3.
		untilTicking(() -> rows(low).size() == 1 && rows(low).get(0).contains("测量总数：3 "));
		assertTrue(rows(low).get(0).startsWith(ymd(day(-5)) + "~" + ymd(day(-1)) + " 低值 L1501"));
		tap(low, 0);
		OnlineChartActivity chart = open(OnlineChartActivity.class, next(o, OnlineChartActivity.class));
		ViewPager pager = (ViewPager) chart.findViewById(R.id.viewpager);
		untilTicking(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
		List<View> pages = ReflectionHelpers.getField(chart, "viewPaperList");
		// Page 1 is the chart's second page, and its first series must also hold just the 3 runs
		// in range.
		XYMultipleSeriesDataset data = ReflectionHelpers.getField(((ViewGroup) pages.get(1)).getChildAt(0), "mDataset");
		assertEquals(3, data.getSeriesAt(0).getItemCount());
	}
}
