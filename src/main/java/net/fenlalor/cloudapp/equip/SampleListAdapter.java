/*
 * Draws each row map from the shared list into a sample_list_item view, reusing recycled views.
 * Values are read by key on every bind, so whatever the list holds at redraw time is what shows.
 */
package net.fenlalor.cloudapp.equip;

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
import net.fenlalor.cloudapp.config.GlobalConst;

public class SampleListAdapter extends BaseAdapter{
	
    private Context mContext;
    
    /**
     * The list is held by reference, so the owner's adds, sorts and clears show after
     * notifyDataSetChanged.
     */
    private List<Map<String, Object>> detailList;  

    public SampleListAdapter(Context context,List<Map<String, Object>> detailList) {  
  
        this.mContext = context;  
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
		// The row position serves as the id, so a row's id changes when the list is re-sorted.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view is reused, and every field below is rewritten, so no text from an
		// earlier row is left behind.
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.sample_list_item, null);
		}
		TextView time = (TextView) convertView.findViewById(R.id.timeView);
		time.setText(detailList.get(position).get("time")+"");
		TextView num = (TextView) convertView.findViewById(R.id.sample_num);
		num.setText("【"+detailList.get(position).get("sampleNum")+"】");
		TextView code = (TextView) convertView.findViewById(R.id.sample_code);
		// "status" must read as an integer string, which GlobalConst.ItemStatusEnum turns into
		// display text.
		code.setText(GlobalConst.ItemStatusEnum.getStatus(Integer.valueOf(detailList.get(position).get("status")+"")));
		TextView countIndicator = (TextView) convertView.findViewById(R.id.count_indicator);
		String tubeCount = detailList.get(position).get("tubeCount")+"";
		String shelfCount = detailList.get(position).get("shelfCount")+"";	
		// Shown as tube/shelf, so 3 and 10 give "3/10". A missing value prints as "null" because
		// each value is joined to a string.
		countIndicator.setText(""+tubeCount+"/"+shelfCount);
		ImageView conclusionView = (ImageView) convertView.findViewById(R.id.conclusion);
		String conclusion = detailList.get(position).get("conclusion")+"";
		conclusionView.setBackgroundResource(EquipUtils.getDrawableIdByResult(conclusion));
		TextView content = (TextView) convertView.findViewById(R.id.content);
		// Only the text "true", in any letter case, means a recheck is needed. The entry must not
		// be null, since toString is called on it.
		Boolean recheck = Boolean.valueOf(detailList.get(position).get("reckeck").toString());
		content.setText(recheck?"需要复检": "无需复检");
		return convertView;
	}

}
