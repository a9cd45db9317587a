/*
 * Feeds a grid of group members: each cell shows the member's "userName" text and loads the
 * "headImg" URL into the avatar view. Cells read straight from the list the caller passes in, so
 * changes to that list appear after the grid is told to refresh.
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
 * 群详情里的群成员宫格: 头像和姓名
 */
public class GroupDetailAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> detailList;

	public GroupDetailAdapter(Context context, List<Map<String, String>> list) {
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
			// Inflated with no parent, so the layout file's root width and height are not applied.
			// Recycled cells skip this step and are only rebound below.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.notice_group_member_item, null);
		}
		Map<String, String> member = detailList.get(position);
		((TextView) convertView.findViewById(R.id.member_name)).setText(member.get("userName"));
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(member.get("headImg"), (ImageView) convertView.findViewById(R.id.member_headimg));
		return convertView;
	}
}
