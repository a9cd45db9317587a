/*
 * Shows a horizontally paged set of image views inside a fragment, with optional wrap-around
 * paging and timed auto-advance. setData and setWheel use the pager and handler directly, so they
 * must be called after onCreateView has created them. In cycle mode, the list passed to setData
 * already holds the extra end pages, and an idle-state listener jumps from those copies to the
 * real pages. The auto-advance runnable reposts itself every time milliseconds until wheel mode is
 * turned off or the view is destroyed.
 */
package net.fenlalor.cloudapp.study;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.view.CycleViewPagerHandler;

/**
 * 轮播图。循环时数据首尾各多一页（尾页的副本在前，首页的副本在后），滑到副本时跳回对应的真实页。
 * 点击回调的 position 是该页在数据中的下标。
 */
public class CycleViewPager extends Fragment {

	private ViewPager viewPager;
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private ImageCycleViewListener mImageCycleViewListener;
	private CycleViewPagerHandler handler;
	private boolean isCycle = false;
	private boolean isWheel = false;
	private int time = 5000;

	public interface ImageCycleViewListener {
		void onImageClick(int position, View imageView);
	}

	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Steps one page forward, and the modulo wraps the last index back to 0. Example with
			// pages [C',A,B,C,A']: from 3 it scrolls to 4, the idle listener moves to 1, and the
			// next tick goes to 2.
			if (isWheel && imageViews.size() > 0) {
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageViews.size(), true);
				handler.postDelayed(runnable, time);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.study_cycle_viewpager, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.cycle_view_pager);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				int max = imageViews.size() - 1;
				// Needs at least three views (max > 1). With [C',A,B,C,A'], max is 4: idle on 0
				// jumps to 3 and idle on 4 jumps to 1. Both jumps are unanimated, so the copy is
				// swapped for its real page without a visible scroll.
				if (state == ViewPager.SCROLL_STATE_IDLE && isCycle && max > 1) {
					if (viewPager.getCurrentItem() == 0) {
						viewPager.setCurrentItem(max - 1, false);
					} else if (viewPager.getCurrentItem() == max) {
						viewPager.setCurrentItem(1, false);
					}
				}
			}
		});
		handler = new CycleViewPagerHandler(getActivity());
		// isWheel can already be true when the view is recreated for the same fragment, so
		// autoplay restarts here.
		if (isWheel) {
			handler.postDelayed(runnable, time);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		handler.removeCallbacks(runnable);
		super.onDestroyView();
	}

	/**
	 * 高度按屏幕宽高比设置：轮播图片与屏幕同比例，横放时占满屏宽
	 */
	public void setHeight() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		ViewGroup.LayoutParams params = getView().getLayoutParams();
		// Height is screen width squared divided by screen height, in integer pixels. Example:
		// 1080 × 1920 gives 1080*1080/1920 = 607.
		params.height = dm.widthPixels * dm.widthPixels / dm.heightPixels;
		getView().setLayoutParams(params);
	}

	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	public void setData(List<ImageView> views, ImageCycleViewListener listener) {
		imageViews = views;
		mImageCycleViewListener = listener;
		for (int i = 0; i < views.size(); i++) {
			final int position = i;
			// position is the index in views, copies included. In cycle mode the leading copy
			// therefore reports 0 and the first real page reports 1.
			views.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mImageCycleViewListener.onImageClick(position, v);
				}
			});
		}
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(imageViews.get(position));
				return imageViews.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Cycle mode with more than two views starts on index 1, the first real page, instead of
		// the leading copy.
		viewPager.setCurrentItem(isCycle && views.size() > 2 ? 1 : 0);
	}

	/**
	 * 是否自动轮播；每 time 毫秒翻到下一页
	 */
	public void setWheel(boolean isWheel) {
		this.isWheel = isWheel;
		// Removing the pending tick first keeps at most one queued, so repeated calls do not speed
		// up the rotation.
		handler.removeCallbacks(runnable);
		if (isWheel) {
			handler.postDelayed(runnable, time);
		}
	}

	public void setTime(int time) {
		this.time = time;
	}
}
