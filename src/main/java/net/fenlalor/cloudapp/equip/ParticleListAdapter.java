/*
 * Turns a list of string maps into rows of the particle_list_item layout: each row fills four text
 * fields from the keys value1 to value4 and tints a result swatch chosen by the type and result
 * keys. The same adapter serves both the chemical and the sediment list. It keeps the caller's
 * list object itself, so the caller adds rows to that list and then calls notifyDataSetChanged to
 * redraw.
 */
package net.fenlalor.cloudapp.equip;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;

/**
 * 粒子列表、沉渣列表适配器
 *
 */
public class ParticleListAdapter extends BaseAdapter {

	/**
	 * The caller's list, not a copy; getCount and getView read it on every call, so rows added by
	 * the owner show up after notifyDataSetChanged.
	 */
	private List<Map<String, String>> detailList = null;
	private Context mContext = null;
	
	public ParticleListAdapter(Context context, List<Map<String, String>> detailList) {
		mContext = context;
		this.detailList = detailList;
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

	/**
	 * Reuses convertView when Android passes one, so every field below must be set on every call,
	 * or a recycled row would show the previous row's values.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.particle_list_item, null);
		}

		// Rows are striped by position: 0, 2 and 4 are white, and 1, 3 and 5 are light gray.
		if (position % 2 == 0) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.grayLight));
		}

		TextView text = (TextView) convertView.findViewById(R.id.value1);
		text.setText(detailList.get(position).get("value1"));
		
		text = (TextView) convertView.findViewById(R.id.value2);
		text.setText(detailList.get(position).get("value2"));
		
		text = (TextView) convertView.findViewById(R.id.value3);
		text.setText(detailList.get(position).get("value3"));
		
		text = (TextView) convertView.findViewById(R.id.value4);
		text.setText(detailList.get(position).get("value4"));
		
		String type = detailList.get(position).get("type");
		String result = detailList.get(position).get("result");
		
		ImageView resultColor = (ImageView) convertView.findViewById(R.id.result_color);
		// Clearing to transparent first stops a recycled row from keeping an earlier row's colour
		// when this row's type/result pair matches none of the branches below.
		resultColor.setBackgroundColor(Color.TRANSPARENT);
		// Type "0" (sediment) uses the grades "-" to "++++" plus "0" and "1", and type "1"
		// (chemical) uses "0" to "4". Any other type or result leaves the swatch transparent. For
		// example, type "1" with result "+" is not matched.
		if ("0".equals(type)) {
			if ("-".equals(result)) {
				resultColor.setBackgroundColor(mContext.getResources().getColor(R.color.sediment_result_minus));
			} else if ("+".equals(result)) {
				resultColor.setBackgroundColor(mContext.getResources().getColor(R.color.sediment_result_plus1));
			} else if ("++".equals(result)) {
				resultColor.setBackgroundColor(mContext.getResources().getColor(R.color.sediment_result_plus2));
			} else if ("+++".equals(result)) {
				resultColor.setBackgroundColor(mContext.getResources().getColor(R.color.sediment_result_plus3));
			} else if ("++++".equals(result)) {
				resultColor.setBackgroundColor(mContext.getResources().getColor(R.color.sediment_result_plus4));
			} else if ("0".equals(result)) {
				resultColor.setBackgroundColor(mContext.getResources().getColor(R.color.sediment_result_0));
			} else if ("1".equals(result)) {
				resultColor.setBackgroundColor(mContext.getResources().getColor(R.color.sediment_result_1));
			}
		} else if ("1".equals(type)) {
			if ("0".equals(result)) {
				resultColor.setBackgroundColor(mContext.getResources().getColor(R.color.chemical_result_0));
			} else if ("1".equals(result)) {
				resultColor.setBackgroundColor(mContext.getResources().getColor(R.color.chemical_result_1));
			} else if ("2".equals(result)) {
				resultColor.setBackgroundColor(mContext.getResources().getColor(R.color.chemical_result_2));
			} else if ("3".equals(result)) {
				resultColor.setBackgroundColor(mContext.getResources().getColor(R.color.chemical_result_3));
			} else if ("4".equals(result)) {
				resultColor.setBackgroundColor(mContext.getResources().getColor(R.color.chemical_result_4));
			}
		}
		return convertView;
	}
}
