/*
 * Lists category tags, setting each row's text to the item's "name" value and reusing rows that
 * the list hands back.
 */
package net.fenlalor.cloudapp.study;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;

/**
 * 分类标签列表适配器，每行显示标签名称（键 name）
 */
public class StudyTagAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> tagList;

	public StudyTagAdapter(Context mContext, List<Map<String, String>> tagList) {
		this.mContext = mContext;
		this.tagList = tagList;
	}

	@Override
	public int getCount() {
		return tagList.size();
	}

	@Override
	public Object getItem(int position) {
		return tagList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against parent without attaching, so the root layout params from the file
			// apply. The root must be a TextView, because the next line casts it.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.study_tag_item, parent, false);
		}
		((TextView) convertView).setText(tagList.get(position).get("name"));
		return convertView;
	}
}
