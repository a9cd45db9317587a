/*
 * Adapter that fills search_listview_item rows from string maps. It sets the title, time and name
 * texts and loads each row's picture from its imageUrl through ImageLoader.
 */
package net.fenlalor.cloudapp.cloud;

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

public class SearchListAdapter extends BaseAdapter {
	
	private List<Map<String,String>> detailList;
	
	private Context mContext;
	
	private int searchType;
	
	public SearchListAdapter(Context context,List<Map<String,String>> listValues, int searchType){
		this.mContext = context;
		this.detailList = listValues;
		this.searchType = searchType;
		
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
		// Rows are recycled: a view is inflated only when the list has none to reuse, and every
		// field is set again below.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.search_listview_item, null);
		}
		
		TextView title = (TextView)convertView.findViewById(R.id.title);
		// Each map needs non-null "title", "time" and "name" entries, because toString is called
		// on them.
		title.setText(detailList.get(position).get("title").toString());
		
		TextView dateTime = (TextView)convertView.findViewById(R.id.datetime);
		dateTime.setText(detailList.get(position).get("time").toString());
		
		TextView contentValue = (TextView)convertView.findViewById(R.id.content_value);
		contentValue.setText(detailList.get(position).get("name").toString());
		
		ImageView image = (ImageView)convertView.findViewById(R.id.image);
		
		String imageUrl = detailList.get(position).get("imageUrl");
		// A new ImageLoader is created for every bound row, and DisplayImage targets this row's
		// ImageView with the row's imageUrl.
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(imageUrl, image);
		
		return convertView;
	}

}
