/*
 * Keeps one app-wide overlay on the system WindowManager that switches between a small draggable
 * button and a full-screen menu. Both views share one LayoutParams and the static status flag.
 * addIconView and addMainView each remove the other view before adding their own, so normally only
 * one is attached. Dragging the button moves it, and on release it snaps to the nearest top,
 * bottom or side edge, while a tap opens the menu. Menu items kill background processes, open the
 * home screen or start a new note, and tapping outside the menu returns to the button.
 */
package net.fenlalor.cloudapp.view.floatwindow;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.NoteDetailActivity;

public class WMInstance {
	/*
	 * 0:悬浮按钮 1:主界面
	 */
	private static int status = -1;

	/**
	 * Created from the first Activity passed to getInstance; later calls reuse it and ignore their
	 * argument.
	 */
	private static WMInstance wmInstance;

	private Context context;
	private WindowManager windowManager;
	private LayoutParams layoutParams;

	private View mainView;
	private Button iconView;

	private ViewHolder viewHolder;

	private int width;
	private int height;
	/**
	 * Estimated status-bar height, 25 dp rounded up to pixels; density 2.0 gives 50. It turns raw
	 * screen y into window y.
	 */
	private double stateHeight;

	/**
	 * Finger offset inside the button at ACTION_DOWN, so the button's top-left corner follows the
	 * finger at that same offset.
	 */
	private float startX = 0;
	private float startY = 0;
	/**
	 * Raw screen point of ACTION_DOWN, used to measure drag distance; cleared after each gesture.
	 */
	private float startRawX = 0;
	private float startRawY = 0;

	/**
	 * Last button position, restored whenever addIconView re-adds the button after the menu has
	 * overwritten the shared params.
	 */
	private int iconViewX = 0;
	private int iconViewY = 0;

	private Activity activity;
	private DevicePolicyManager devicePolicyManager;
	private ActivityManager activityManager;
	private int currentProcessId;

	/**
	 * Ends by adding the button, so status is 0 when getInstance checks it and the button is not
	 * added twice.
	 */
	private WMInstance(Activity activity) {
		this.context = activity.getApplicationContext();
		this.activity = activity;
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;
		height = metric.heightPixels;
		float density = context.getResources().getDisplayMetrics().density;
		stateHeight = Math.ceil(25 * density);
		devicePolicyManager = (DevicePolicyManager) activity
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		activityManager = (ActivityManager) activity
				.getSystemService(Activity.ACTIVITY_SERVICE);
		currentProcessId = android.os.Process.myPid();
		createWM();
		addIconView();
	}

	/**
	 * Calling this while a view is already shown adds nothing.
	 */
	public static WMInstance getInstance(Activity activity) {
		if (wmInstance == null)
			wmInstance = new WMInstance(activity);
		if (status == -1)
			wmInstance.addIconView();
		return wmInstance;
	}

	public LayoutParams getLayoutParams() {
		return layoutParams;
	}

	/**
	 * TYPE_SYSTEM_ALERT draws above other apps; FLAG_NOT_FOCUSABLE leaves key input with the
	 * window underneath.
	 */
	private void createWM() {
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new LayoutParams();
		layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
	}

	/**
	 * A second call finds status -1 and removes nothing.
	 */
	public void hide() {
		// 当前状态为0,存在悬浮按钮;为1,存在主界面
		if (status == 0) {
			windowManager.removeView(iconView);
		} else if (status == 1) {
			windowManager.removeView(mainView);
		}
		status = -1;
	}

	/**
	 * Menu views are inflated and wired only on the first call and reused after that. The shared
	 * params are then set to full screen at opacity 1.
	 */
	public void addMainView() {
		if (iconView != null && status == 0)
			windowManager.removeView(iconView);
		status = 1;
		if (mainView == null) {
			mainView = LayoutInflater.from(context).inflate(
					R.layout.wm_main_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.bgView = mainView.findViewById(R.id.wm_main_bgview);
			viewHolder.layout = (RelativeLayout) mainView
					.findViewById(R.id.wm_main_layout);
			viewHolder.itemCancel = (Button) mainView
					.findViewById(R.id.wm_item_cancel);
			viewHolder.itemPhone = (Button) mainView
					.findViewById(R.id.wm_item_phone);
			viewHolder.itemHome = (Button) mainView
					.findViewById(R.id.wm_item_home);
			viewHolder.itemPower = (Button) mainView
					.findViewById(R.id.wm_item_power);

			// A tap on the dim background outside the inner layout collapses the menu back to the
			// button.
			viewHolder.bgView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					addIconView();
				}
			});
			viewHolder.layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 拦截点击,避免穿透到背景
				}
			});
			viewHolder.itemCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					addIconView();
				}
			});
			viewHolder.itemPhone.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 清理进程
					long buforeMemory = getAvailMemory();
					int killProcessCount = 0;
					List<RunningAppProcessInfo> processes = activityManager
							.getRunningAppProcesses();
					// getRunningAppProcesses may return null; in that case no toast is shown.
					if (processes == null)
						return;
					// Only processes less important than visible (a larger importance value) and
					// not this app's own pid are targeted. The count rises once per package name,
					// so a process listing two packages adds 2. Freed memory is the whole-MB
					// difference in available memory before and after.
					for (int i = 0; i < processes.size(); ++i) {
						RunningAppProcessInfo info = processes.get(i);
						if (info.importance > RunningAppProcessInfo.IMPORTANCE_VISIBLE
								&& info.pid != currentProcessId) {
							String[] pkgLists = info.pkgList;
							for (int j = 0; j < pkgLists.length; ++j) {
								activityManager.killBackgroundProcesses(pkgLists[j]);
								killProcessCount++;
							}
						}
					}
					String killProcessInfo = "共结束" + killProcessCount
							+ "个进程；" + "清理"
							+ (getAvailMemory() - buforeMemory) + "MB内存";
					Toast.makeText(context, killProcessInfo,
							Toast.LENGTH_SHORT).show();
				}
			});
			viewHolder.itemHome.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the launcher in a new task and leaves the menu overlay attached.
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addCategory(Intent.CATEGORY_HOME);
					activity.startActivity(i);
				}
			});
			viewHolder.itemPower.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Collapses the menu to the button first, then opens the note screen with
					// fromPage set to "add".
					addIconView();
					Intent intent = new Intent(activity, NoteDetailActivity.class);
					intent.putExtra("fromPage", "add");
					activity.startActivity(intent);
				}
			});
		}
		layoutParams.alpha = 1f;
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.MATCH_PARENT;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		windowManager.addView(mainView, layoutParams);
	}

	private long getAvailMemory() {// 获取android当前可用内存大小(MB)
		MemoryInfo mi = new MemoryInfo();
		activityManager.getMemoryInfo(mi);
		// availMem为当前系统的可用内存
		return mi.availMem / (1024 * 1024);
	}

	public void addIconView() {
		if (mainView != null && status == 1)
			windowManager.removeView(mainView);
		status = 0;
		// The button is created and its touch handling attached only once; later calls reuse it at
		// the saved position, 98 by 98 pixels at 0.6 opacity.
		if (iconView == null) {
			iconView = new Button(context);
			iconView.setBackgroundResource(R.drawable.floatwindow_btn_launcher);
			iconView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// y is shifted by the status-bar height into window coordinates. sumX and sumY
					// compare raw points, giving the distance from the down point.
					float x = event.getRawX();float y = (float)(event.getRawY() - stateHeight);
					int sumX = (int) (x - startRawX);int sumY = (int) (event.getRawY() - startRawY);
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = event.getX();
						startY = event.getY();
						startRawX = event.getRawX();
						startRawY = event.getRawY();
						layoutParams.alpha = 1.0f;
						windowManager.updateViewLayout(iconView, layoutParams);
						break;
					case MotionEvent.ACTION_MOVE:
						// The button moves only once the finger leaves the ±10 pixel square, so
						// jitter during a tap does not move it.
						if (!(sumX >= -10 && sumX <= 10
								&& sumY >= -10 && sumY <= 10)) {
							updateIconViewPosition(x - startX, y - startY);
						}
						break;
					case MotionEvent.ACTION_UP:// 手指移开触屏时,悬浮图标吸附到屏幕边缘
						Log.i("Log", "sumX=" + sumX + ";sumY=" + sumY);
						layoutParams.alpha = 0.6f;
						windowManager.updateViewLayout(iconView, layoutParams);
						// Uses strict bounds, unlike the inclusive check on move, so a release
						// exactly 10 pixels away counts as a drag and snaps.
						if (sumX > -10 && sumX < 10
								&& sumY > -10 && sumY < 10) {
							// 视为点击事件
							addMainView();
						} else {
							// Left half: snap to the top if the left gap exceeds the top gap, else
							// to the bottom if it exceeds the bottom gap, else to the left edge.
							// Width 1080, height 1920, newX 100, newY 500, raw y 600 gives bottom
							// gap 1222, so the button goes to x 0, y 500. The right half uses
							// width - newX - 98.
							float newX = x - startX;float newY = y - startY;// 根据左上角计算
							if (newX < width / 2) {
								if (newX > newY) {
									updateIconViewPosition(newX, 0);
								} else if (newX > height - event.getRawY() - 98) {
									updateIconViewPosition(newX, (float) (height - stateHeight - 98));
								} else {
									updateIconViewPosition(0, newY);
								}
							} else {
								if (width - newX - 98 > newY) {
									updateIconViewPosition(newX, 0);
								} else if (width - newX - 98 > height - event.getRawY() - 98) {
									updateIconViewPosition(newX, (float) (height - stateHeight - 98));
								} else {
									updateIconViewPosition(width - 98, newY);
								}
							}
						}
						startX = 0;
						startY = 0;
						startRawX = 0;
						startRawY = 0;
						break;
					}
					// Consuming every event gives this listener the whole gesture, so taps are
					// detected here and need no click listener.
					return true;
				}
			});
		}
		layoutParams.alpha = 0.6f;
		layoutParams.x = iconViewX;
		layoutParams.y = iconViewY;
		layoutParams.width = 98;
		layoutParams.height = 98;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		windowManager.addView(iconView, layoutParams);
	}

	/**
	 * Saving the position lets the button reappear in the same spot after the menu closes.
	 */
	private void updateIconViewPosition(float x, float y) {
		iconViewX = (int) x;
		iconViewY = (int) y;
		layoutParams.x = (int) x;
		layoutParams.y = (int) y;
		windowManager.updateViewLayout(iconView, layoutParams);
	}

	/**
	 * Holds the menu's views, found once when the menu is first inflated.
	 */
	private class ViewHolder {
		private View bgView;
		private RelativeLayout layout;
		private Button itemCancel;
		private Button itemPhone;
		private Button itemHome;
		private Button itemPower;
	}
}
