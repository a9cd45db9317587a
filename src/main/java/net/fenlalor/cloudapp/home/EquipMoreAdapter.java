/*
 * Adapter for popup menu rows. Each map holds an id and a name, and only the name is shown.
 * ScreenNoticeAdapter reuses it unchanged.
 */
package net.fenlalor.cloudapp.home;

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
 * Rows of a popup menu: each map holds id and name, and the row shows the name.
 */
public class EquipMoreAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Kept by reference, so changes made by the caller show after notifyDataSetChanged.
	 */
	private List<Map<String, String>> list;

	public EquipMoreAdapter(Context context, List<Map<String, String>> list) {
		this.mContext = context;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.home_more_list_item, null);
		}
		((TextView) convertView.findViewById(R.id.more_name)).setText(list.get(position).get("name"));
		return convertView;
	}
}
