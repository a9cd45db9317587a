/*
 * Shows device warnings in a list. Each map's "time", "warningCode" and "reason" fill one row, and
 * the code gets a fixed label prefix.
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
 * One device warning per row: time, warning code and reason. Reads the caller's list directly.
 */
public class WarningListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Values are Objects and are turned into text at bind time. The list is the caller's own, not
	 * a copy.
	 */
	private List<Map<String, Object>> list;

	public WarningListAdapter(Context context, List<Map<String, Object>> list) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.home_warning_list_item, null);
		}
		// Concatenating with "" turns any value into text. A missing key shows as "null".
		Map<String, Object> item = list.get(position);
		((TextView) convertView.findViewById(R.id.warning_time)).setText("" + item.get("time"));
		((TextView) convertView.findViewById(R.id.warning_code)).setText("告警代码：" + item.get("warningCode"));
		((TextView) convertView.findViewById(R.id.warning_reason)).setText("" + item.get("reason"));
		return convertView;
	}
}
