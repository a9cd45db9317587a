/*
 * Binds a list of help requests, each a string-keyed map, to rows of the search_help_list_item
 * layout. Each row shows the sender name, the title, a two-state status label and a head image
 * that ImageLoader loads from the headImg URL.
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

public class SearchHelpListAdapter extends BaseAdapter{
	
	private Context mContext;
	/**
	 * The caller's list is stored as given, not copied, and getCount and getView read it live, so
	 * the caller must call notifyDataSetChanged after changing it.
	 */
	private List<Map<String, Object>> detailList;

	public SearchHelpListAdapter(Context context,
			List<Map<String, Object>> detailList) {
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
		// The row position doubles as the id, so an id follows the position and not the request if
		// the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as it is, and every field below is set again on each call so
		// that no value from the row it showed before stays visible.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(	R.layout.search_help_list_item,	null);
		}
		
		TextView userName = (TextView)view.findViewById(R.id.user_name);
		userName.setText((String) detailList.get(position).get("fromUserName"));
		
		TextView helpTitle = (TextView)view.findViewById(R.id.title);
		helpTitle.setText((String) detailList.get(position).get("helpTitle"));
		
	    TextView helpStatus = (TextView)view.findViewById(R.id.status);
	    // A missing status is null, which fails the equals check and gets the black open label, as
	    // any value other than "2" does.
	    String status = (String) detailList.get(position).get("helpStatus");
	    // Only a closed request (status "2") gets the blue label.
	    if (!"2".equals(status)){
	    	helpStatus.setText("未结贴");
	    	helpStatus.setTextColor(mContext.getResources().getColor(R.color.black));
	    }else{
	    	helpStatus.setText("已结贴");
	    	helpStatus.setTextColor(mContext.getResources().getColor(R.color.blue));
	    }
	    
	    ImageView headImage = (ImageView) view.findViewById(R.id.headimg);
		String headImg = (String) detailList.get(position).get("headImg");
	    headImage.setTag(headImg);
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(headImg, headImage);
		
		return view;
	}
	
	
}
