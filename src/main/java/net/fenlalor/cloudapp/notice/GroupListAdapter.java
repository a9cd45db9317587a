/*
 * Binds a list of group maps to rows of the listview_select_group layout, showing each group's
 * name with its member count and its image.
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

public class GroupListAdapter extends BaseAdapter {
	
	private Context mContext;
	private ImageView GroupImage = null;
	private TextView GroupName = null;
	/**
	 * Each map is read for "name", "members" and "headImg". "members" goes through toString, so
	 * any value type works, while "headImg" is cast to String.
	 */
	private List<Map<String, Object>> detailList;
	
	public GroupListAdapter(Context context,List<Map<String, Object>> list)
	{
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
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null)
		{
			// A recycled row is reused when one is given, but its child views are looked up again
			// on every call.
			convertView= LayoutInflater.from(mContext).inflate(R.layout.listview_select_group, null);
		}	
		
		GroupName = (TextView) convertView.findViewById(R.id.groupName);
		String members = detailList.get(position).get("members").toString();
		// For a name "Team" and members 12, the row reads "Team (12人)".
		GroupName.setText(detailList.get(position).get("name")+ " (" + members + "人)");
		
		String headImg = (String) detailList.get(position).get("headImg");
		GroupImage = (ImageView) convertView.findViewById(R.id.GroupNameImg);
		// A new ImageLoader is created for each row bound.
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(headImg, GroupImage);
		return convertView;
	}

}
