/*
 * Lists groups, each row showing the item's "name" and the image loaded from its "headImg" URL.
 * The data list is held by reference, and a recycled row is rebound with both values.
 */
package net.fenlalor.cloudapp.notice;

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
 * 客服中心/专家团列表
 */
public class SelectGroupAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, Object>> detailList;

	public SelectGroupAdapter(Context context, List<Map<String, Object>> list) {
		mContext = context;
		detailList = list;
	}

	@Override
	public int getCount() {
		return detailList.size();
	}

	@Override
	public Object getItem(int position) {
		return detailList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_select_group, null);
		}
		((TextView) convertView.findViewById(R.id.groupName)).setText((String) detailList.get(position).get("name"));
		// Both "name" and "headImg" are cast to String, so other value types throw
		// ClassCastException. A new loader is built each time a row is bound.
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage((String) detailList.get(position).get("headImg"),
				(ImageView) convertView.findViewById(R.id.GroupNameImg));
		return convertView;
	}
}
