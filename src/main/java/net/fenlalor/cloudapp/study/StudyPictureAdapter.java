/*
 * Fills a picture grid: each cell loads the item's "headImg" URL through one shared ImageLoader
 * and shows the optional "name" text under the image. A recycled cell is fully rebound, including
 * the visibility of its name.
 */
package net.fenlalor.cloudapp.study;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.tool.ImageLoader;

/**
 * 图片网格适配器：缩略图（headImg）和名称（name，可无）
 */
public class StudyPictureAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, Object>> dataList;
	private ImageLoader imageLoader;

	public StudyPictureAdapter(Context mContext, List<Map<String, Object>> dataList) {
		this.mContext = mContext;
		this.dataList = dataList;
		this.imageLoader = new ImageLoader(mContext);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.study_picture_item, null);
		}
		Map<String, Object> map = dataList.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.study_picture_image);
		// "headImg" is cast to String, so any other value type there throws ClassCastException.
		imageLoader.DisplayImage((String) map.get("headImg"), image);
		TextView name = (TextView) convertView.findViewById(R.id.study_picture_name);
		Object text = map.get("name");
		// Both text and visibility are set on every bind, so a recycled cell that showed a name
		// does not keep it when the new item has none. A name that is not a string is shown
		// through toString.
		name.setText(text == null ? "" : text.toString());
		name.setVisibility(text == null ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
