/*
 * Binds member maps into list rows showing name, hospital, department and avatar. It runs in one
 * of two modes fixed at construction. Without checkboxes, tapping a row's avatar opens that
 * member's moments screen. With checkboxes, tapping a row calls the listener the activity supplies
 * and then remembers that row's box state per member map, so recycled rows redraw with the right
 * check.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.tool.ImageLoader;

public class GroupMemberAdapter extends BaseAdapter {
	private static final String TAG = "LoaderAdapter";
	private Context mContext;
	private Boolean isCheckboxNeeded;
	/**
	 * Each instance keeps its own listener. The most recent setOnItemClickListener call
	 * wins.
	 */
	private OnItemClickListener mOnItemClickListener;
	/**
	 * Keyed by map identity rather than content, so two members with equal fields stay separate
	 * and a check follows its member even after others are removed and positions shift.
	 */
	private Map<Map<String, Object>, Boolean> checkedMembers = new IdentityHashMap<Map<String, Object>, Boolean>();
	private List<Map<String, Object>> detailList;
	/**
	 * These row widgets are reassigned on every `getView`, so they only ever refer to the row
	 * bound last.
	 */
	private ImageView addFriendHeadimg=null;
	private TextView addFriendName=null;
	private TextView hospitalName=null;
	private TextView departmentName=null;
	public GroupMemberAdapter(Context context,List<Map<String, Object>> list,Boolean isCheckboxNeeded) {
		mContext = context;
		detailList = list;
		this.isCheckboxNeeded=isCheckboxNeeded;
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
		// The id is just the position, so it changes when members are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every widget and the checkbox state below is set again on each
		// call rather than only on first inflation.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.share_friends_list_item, null);
		}
		
		addFriendName=(TextView)convertView.findViewById(R.id.name);
		addFriendName.setText((String) detailList.get(position).get("name"));
		
		hospitalName=(TextView)convertView.findViewById(R.id.hospitalName);
		hospitalName.setText((String) detailList.get(position).get("hospital"));
		
		departmentName=(TextView)convertView.findViewById(R.id.departmentName);
		departmentName.setText((String) detailList.get(position).get("depart"));
		
		String headImg=(String) detailList.get(position).get("headImg");
		addFriendHeadimg=(ImageView)convertView.findViewById(R.id.headimg);		
		// A new `ImageLoader` is created for each row bound.
		ImageLoader	imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(headImg, addFriendHeadimg);

		final int positionTemp=position;
		final CheckBox checkBox=(CheckBox)convertView.findViewById(R.id.selected);		
		final Map<String, Object> member=detailList.get(position);
		if(isCheckboxNeeded){
			checkBox.setVisibility(CheckBox.VISIBLE);
			// A member with no recorded entry shows unchecked.
			checkBox.setChecked(Boolean.TRUE.equals(checkedMembers.get(member)));
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position bound earlier may exceed a list that has since shrunk, so the
					// call is skipped then. Without a listener a tap does nothing and no state is
					// stored.
					if (detailList != null && mOnItemClickListener != null&&positionTemp < detailList.size()) {
						mOnItemClickListener.onItemClick(checkBox,positionTemp,checkBox.isChecked());
						// Stores the state after the listener has run. This relies on the listener
						// to toggle the box, as the activity's does.
						checkedMembers.put(member, checkBox.isChecked());
					}					
				}
			});
		}else{
			checkBox.setVisibility(CheckBox.GONE);
			// In plain mode only the avatar is clickable. The row click is left to the `ListView`
			// item listener.
			addFriendHeadimg.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();				
					intent.putExtra("userId", (String) detailList.get(positionTemp).get("userId"));
					intent.putExtra("userName", (String) detailList.get(positionTemp).get("name"));
					intent.setClass(mContext, DynamicActivity.class);
					mContext.startActivity(intent);
				}
			});	
		}		
		return convertView;
	}
	public interface OnItemClickListener {
		/**
		 * `checked` carries the box's state before the tap, and the receiver is expected to change
		 * the box itself.
		 */
		void onItemClick(CheckBox checkBox,int position,boolean checked);
	}
	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}
}
