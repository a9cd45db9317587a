/*
 * Binds each lot map built by OnlineControlActivity to a row showing time, type, batch number and
 * total test count. Each row also holds a nested list of per-cell average, SD and CV values parsed
 * from the lot's statistics JSON string. The adapter reads the caller's list directly, so rows
 * reflect changes to that list only after the caller calls notifyDataSetChanged.
 */
package net.fenlalor.cloudapp.equip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.view.MyCommentListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineListAdapter extends BaseAdapter {
	
	
	private Context mContext; 
	private List<Map<String, Object>> detailList;
	
	
	public OnlineListAdapter(Context mContext, List<Map<String, Object>> detailList) {
		super();
		this.mContext = mContext;
		this.detailList = detailList;
	}

	public int getCount() {
		return detailList.size();
	}

	public Object getItem(int position) {
		return detailList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled rows are reused as they are and every field is rebound below, so no stale
			// text remains. Inflating with a null parent ignores the layout params of the row
			// root.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.online_list_item,null);
		}
		
		TextView time = (TextView)convertView.findViewById(R.id.timeView);
		// Concatenating with an empty string turns a missing key into the text "null" instead of
		// throwing.
		time.setText(""+detailList.get(position).get("time"));
		
		TextView type = (TextView)convertView.findViewById(R.id.type);
		type.setText(""+detailList.get(position).get("type"));
		
		TextView batchNum = (TextView)convertView.findViewById(R.id.batch_num);
		batchNum.setText(""+detailList.get(position).get("batchNum"));
		
		TextView totalCount = (TextView)convertView.findViewById(R.id.total_count);
		totalCount.setText("测量总数："+detailList.get(position).get("totalCount"));
		MyCommentListView statisticListView = (MyCommentListView) convertView.findViewById(R.id.statistics_listview);
		List<Map<String,String>> statisticDataList = new ArrayList<Map<String,String>>();
		// The statistics JSON is parsed again, and a new SimpleAdapter is built, on every bind. If
		// parsing fails, the statistics list of the view is cleared.
		try {
			JSONArray statArray = new JSONArray(detailList.get(position).get("statistics").toString());
			for(int i = 0; i < statArray.length(); i++) {
				JSONObject temp = statArray.getJSONObject(i);
				Map<String, String> detail = new HashMap<String, String>();
				detail.put("name", temp.getString("cellName"));
				detail.put("avgValue", temp.getString("avgValue"));
				detail.put("sdValue", temp.getString("sdValue"));
				detail.put("cvValue", temp.getString("cvValue"));
				statisticDataList.add(detail);
			}
			// Each key maps to the view id at the same index in the second array, so the two
			// arrays must stay in step.
			SimpleAdapter adapter = new SimpleAdapter(mContext, statisticDataList, R.layout.online_statistic_item, new String[]{"name", "avgValue", "sdValue", "cvValue"}, new int[]{R.id.tag_name,R.id.average,R.id.sd_value,R.id.cv_value});
			statisticListView.setAdapter(adapter);
		} catch (Exception e) {
			statisticListView.setAdapter(null);
			e.printStackTrace();
		}
		
	
		return convertView;
	}

	
}
