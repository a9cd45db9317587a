/*
 * Builds a dropdown popup that lists ten labelled items, each with an icon, along with a
 * collapsible radio group and radiobutton1. create() finds these views inside the caller's pwView,
 * wires their listeners, shows the popup under dependOnView and dims the activity window to 0.7
 * alpha. The touch and radiobutton1 dismissal paths set alpha back to 1. Row clicks and the header
 * toggle both use the qk_rg_professor field, which create() assigns before it sets the adapter. An
 * optional WindowTransferHelper is called once from radiobutton1, guarded by flag_yfp.
 */
package net.fenlalor.cloudapp.view.popwindow;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;

public class SelectProfessorPW extends PopupWindow {

	private ListView mListView;
	private ProfessorAdapter adapter;
	/**
	 * The window actually shown. create() builds it, and each dismissal handler sets it to null
	 * after dismissing, so its null check stops a second dismissal.
	 */
	private PopupWindow popupWindow = null;
	private Activity activity = null;
	private View pwView = null;
	private View dependOnView = null;
	/**
	 * When false, the first radiobutton1 tap calls the helper's set() and flips this to true, so
	 * later taps skip the call. Passing true to the constructor skips it entirely.
	 */
	private boolean flag_yfp;
	private RadioButton radiobutton1;
	private RadioGroup qk_rg_professor;
	private boolean isExpanded;
	private LinearLayout qk_ll_professor;

	private WindowTransferHelper windowTransferHelper = null;

	public SelectProfessorPW(Activity activity, View pwView, View dependOnView,
			boolean flag_yfp) {
		this.activity = activity;
		this.pwView = pwView;
		this.dependOnView = dependOnView;
		this.flag_yfp = flag_yfp;

	}

	/**
	 * Row labels. Index i pairs with icons[i], and getCount() takes its size from this array, so
	 * the two arrays must keep the same length of ten.
	 */
	private final String[] types = new String[] { "血液", "尿液", "骨髓",
			"寄生虫(粪及其他)", "胸液/腹液/心包积液", "脑髓液", "肺泡灌洗液", "关节腔积液", "腹透液",
			"其他" };

	private final int[] icons = new int[] { R.drawable.icon_style_blood,
			R.drawable.icon_style_ny, R.drawable.icon_style_gs,
			R.drawable.icon_style_qsc, R.drawable.icon_style_heart,
			R.drawable.icon_style_brain, R.drawable.icon_style_fp,
			R.drawable.icon_style_gjq, R.drawable.icon_style_fty,
			R.drawable.icon_style_more };

	/**
	 * Caches the three child views of one inflated professor_item row and is stored as the row's
	 * tag, so recycled rows skip findViewById.
	 */
	public class ViewHolder {

		public TextView tv;

		public ImageView iv;

		public LinearLayout ll_professor;
	}

	public class ProfessorAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private Context mContext;

		public ProfessorAdapter(Context c) {
			mContext = c;
			mLayoutInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return types.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means there is no recycled row, so a fresh row is inflated with a
			// new holder; otherwise the holder comes back from the tag.
			if (convertView == null) {
				convertView = mLayoutInflater
						.inflate(R.layout.professor_item, null);
				holder = new ViewHolder();

				holder.tv = (TextView) convertView
						.findViewById(R.id.tv_professor);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.iv_professor);

				holder.ll_professor = (LinearLayout) convertView
						.findViewById(R.id.ll_professor);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv.setText(types[position]);
			holder.iv.setImageResource(icons[position]);
			// A new listener is set on every bind. Tapping a row only collapses the radio group;
			// it neither dismisses the popup nor reports the chosen position.
			holder.ll_professor.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					qk_rg_professor.setVisibility(View.GONE);
				}
			});
			return convertView;
		}
	}

	@SuppressWarnings("deprecation")
	public PopupWindow create() {

		adapter = new ProfessorAdapter(activity);
		mListView = (ListView) pwView
				.findViewById(R.id.lv_selectprofessor_first);
		qk_ll_professor = (LinearLayout) pwView
				.findViewById(R.id.qk_ll_professor);
		qk_rg_professor = (RadioGroup) pwView
				.findViewById(R.id.qk_rg_professor);
		radiobutton1 = (RadioButton) pwView.findViewById(R.id.radiobutton1);
		mListView.setAdapter(adapter);
		// The header tap toggles the radio group. GONE becomes VISIBLE, and any other state,
		// INVISIBLE included, becomes GONE.
		qk_ll_professor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (qk_rg_professor.getVisibility() == View.GONE) {
					qk_rg_professor.setVisibility(View.VISIBLE);
				} else {
					qk_rg_professor.setVisibility(View.GONE);
				}

			}
		});

		// Does nothing until a helper is set. With a helper, it calls set() at most once, then
		// dismisses the popup and restores full window alpha.
		radiobutton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (windowTransferHelper != null) {
					if (!flag_yfp) {
						windowTransferHelper.set();
						flag_yfp = true;
					}
					if (popupWindow.isShowing() && popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						WindowManager.LayoutParams params = activity
								.getWindow().getAttributes();
						params.alpha = 1f;
						activity.getWindow().setAttributes(params);
					}
				}

			}
		});

		// The last argument makes the window focusable, but setFocusable(false) below overrides
		// it, and update() applies that change to the window already showing.
		popupWindow = new PopupWindow(pwView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		if (popupWindow.isShowing() && popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		} else {
			popupWindow.setAnimationStyle(R.style.AnimationFade);
			popupWindow.showAsDropDown(dependOnView);
		}
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		WindowManager.LayoutParams params = activity.getWindow()
				.getAttributes();
		// Dims the whole activity window behind the popup; the touch and radiobutton1 handlers
		// reset it to 1.
		params.alpha = 0.7f;
		activity.getWindow().setAttributes(params);
		// A touch that reaches pwView's own listener closes the popup and removes the dim.
		// Returning false leaves the event to the view's normal handling.
		pwView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
						popupWindow = null;
						WindowManager.LayoutParams params = activity
								.getWindow().getAttributes();
						params.alpha = 1f;
						activity.getWindow().setAttributes(params);
					}
				}
				return false;
			}
		});

		return popupWindow;
	}

	/**
	 * Appends three RadioButtons labelled with the shown prefix plus 0, 1 and 2, each with 80 px
	 * left padding, full width and wrap height, and returns the same group.
	 */
	public RadioGroup addChild(RadioGroup group, Context mContext) {
		for (int i = 0; i < 3; ++i) {
			RadioButton tempButton = new RadioButton(mContext);
			tempButton.setPadding(80, 0, 0, 0);
			tempButton.setText("按钮 " + i);
			group.addView(tempButton, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return group;

	}

	/**
	 * Can be set before or after create(), because the radiobutton1 handler reads this field at
	 * tap time.
	 */
	public void setWindowTransferHelper(WindowTransferHelper windowTransferHelper) {
		this.windowTransferHelper = windowTransferHelper;
	}

	/**
	 * Callback fired by the first radiobutton1 tap while flag_yfp is false.
	 */
	public interface WindowTransferHelper {
		public void set();
	}
}
