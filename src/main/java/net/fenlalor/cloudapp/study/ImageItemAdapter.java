/*
 * Fills a grid with one image per item, loading each item's "imageUrl" through a single
 * ImageLoader shared by all cells. Cells are plain ImageViews built in code, so a recycled
 * convertView is reused directly as the image target.
 */
package net.fenlalor.cloudapp.study;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.tool.ImageLoader;

/**
 * 图片网格适配器，每项一张图片（键 imageUrl）
 */
public class ImageItemAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> imageList;
	private ImageLoader imageLoader;

	public ImageItemAdapter(Context mContext, List<Map<String, String>> imageList) {
		this.mContext = mContext;
		this.imageList = imageList;
		this.imageLoader = new ImageLoader(mContext);
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public Object getItem(int position) {
		return imageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because every cell handed back for reuse is one that this method created.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mContext);
			// Cell height is 100dp converted to pixels, so a density-3 screen gives 300 pixels.
			// The width fills the column.
			int size = (int) (100 * mContext.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		imageLoader.DisplayImage(imageList.get(position).get("imageUrl"), imageView);
		return imageView;
	}
}
