/*
 * Shows credit records in a list. Each map supplies "time", "rulename" and "credit" to the three
 * text views of a row.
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
 * One credit record per row: time, rule name and credit. Reads the caller's list directly.
 */
public class CreditListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Not copied. The caller changes this list and then calls notifyDataSetChanged.
	 */
	private List<Map<String, String>> list;

	public CreditListAdapter(Context context, List<Map<String, String>> list) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.home_credit_list_item, null);
		}
		// All three texts are set on every bind, so a recycled row shows nothing from its previous
		// record.
		Map<String, String> item = list.get(position);
		((TextView) convertView.findViewById(R.id.credit_time)).setText(item.get("time"));
		((TextView) convertView.findViewById(R.id.credit_rulename)).setText(item.get("rulename"));
		((TextView) convertView.findViewById(R.id.credit_value)).setText(item.get("credit"));
		return convertView;
	}
}
