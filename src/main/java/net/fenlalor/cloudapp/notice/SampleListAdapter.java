/*
 * Feeds a grid of sample types, setting each cell's text to the item's "name" value. A cell the
 * grid hands back is reused, and only its text is rebound.
 */
package net.fenlalor.cloudapp.notice;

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
 * 样本类型宫格
 */
public class SampleListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, Object>> detailList;

	public SampleListAdapter(Context context, List<Map<String, Object>> list) {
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
			// The "name" value is cast to String below, so any other value type under that key
			// throws ClassCastException.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.notice_sample_item, null);
		}
		((TextView) convertView.findViewById(R.id.sample_name)).setText((String) detailList.get(position).get("name"));
		return convertView;
	}
}
