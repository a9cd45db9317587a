/*
 * Shows full-screen images that the user pages through. The URL array, optional descriptions,
 * optional share ids and share type come from the launching intent. The pager adapter builds an
 * ImageView per page on demand and loads the URL into it. Each page change calls showInfo to
 * update the "n/total" title and the description line. When share ids were passed, the right title
 * button opens a share popup for the page on screen.
 */
package net.fenlalor.cloudapp.study;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.view.popwindow.SharePopwindow;

/**
 * 图片浏览：左右滑动查看 image_urls，从 image_index 开始，标题显示“第几张/共几张”，底部显示图片描述。
 * 传入 shareIds（与图片一一对应）和 shareType 时可分享当前图片。
 */
public class ImagePagerActivity extends BaseActivity implements View.OnClickListener {

	private ViewPager viewPager;
	private TextView title;
	private TextView description;
	private LinearLayout shareButton;
	private String[] imageUrls;
	private String[] imageDescriptions;
	private String[] shareIds;
	private int shareType;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		Intent intent = getIntent();
		// image_urls is required: its length sets both the page count and the title, so a missing
		// extra throws a NullPointerException.
		imageUrls = intent.getStringArrayExtra("image_urls");
		imageDescriptions = intent.getStringArrayExtra("image_descriptions");
		shareIds = intent.getStringArrayExtra("shareIds");
		// shareType defaults to 0 and is passed to the popup as a string.
		shareType = intent.getIntExtra("shareType", 0);
		imageLoader = new ImageLoader(this);

		LinearLayout returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title_value);
		description = (TextView) findViewById(R.id.image_description);
		shareButton = (LinearLayout) findViewById(R.id.right_button);
		// The share button appears only when shareIds is present. Its first child must be a Button
		// for the cast below.
		if (shareIds != null) {
			shareButton.setOnClickListener(this);
			((Button) shareButton.getChildAt(0)).setText("分享");
			shareButton.getChildAt(0).setBackgroundResource(android.R.color.transparent);
			shareButton.setVisibility(View.VISIBLE);
		}

		viewPager = (ViewPager) findViewById(R.id.image_pager);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showInfo(position);
			}
		});
		int index = intent.getIntExtra("image_index", 0);
		// showInfo is called directly because setting the pager to the page it already shows, such
		// as 0 on a new pager, fires no onPageSelected.
		viewPager.setCurrentItem(index);
		showInfo(index);
	}

	private void showInfo(int position) {
		// Example: position 2 of 10 images shows "3/10". Descriptions may be absent or shorter
		// than the URL array, and then the text is left empty.
		title.setText((position + 1) + "/" + imageUrls.length);
		String text = imageDescriptions != null && position < imageDescriptions.length ? imageDescriptions[position] : null;
		description.setText(text == null ? "" : text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.right_button:
			int position = viewPager.getCurrentItem();
			View popupWindow_view = getLayoutInflater().inflate(R.layout.popwindow_share, null, false);
			SharePopwindow popwindow = new SharePopwindow(this, popupWindow_view, shareButton);
			// shareIds is read at the current page index, so it needs at least as many entries as
			// there are images. The share title is the description now on screen.
			popwindow.setShareId(shareIds[position]);
			popwindow.setShareType(String.valueOf(shareType));
			popwindow.setShareTitle(description.getText().toString());
			popwindow.setThumbUrl(imageUrls[position]);
			popwindow.createPopWindow();
			break;
		default:
			break;
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImagePagerActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Each page gets a new ImageView. The pager keeps only nearby pages and destroyItem
			// removes the rest, so a page scrolled back to is rebuilt and its image loaded again.
			imageLoader.DisplayImage(imageUrls[position], imageView);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
