/*
 * Binds a caller-supplied list of row maps to list items that show a device name, an area name and
 * an image loaded from a URL, each with an unbind button. The adapter keeps the same list
 * reference it was given, so rows it removes also disappear from the caller's list. Pressing the
 * button closes any opened swipe row, then posts the row's equipCode to the server in a background
 * task. On success it removes the row with that code and refreshes the view.
 */
package net.fenlalor.cloudapp.equip;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.swipelistview.SwipeListView;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;

import org.json.JSONObject;

public class EquipListAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * Row keys read here are equipName, areaName, headImg and equipCode; the first three are cast
	 * to String.
	 */
	private List<Map<String, Object>> detailList ;
	private SwipeListView mListView = null;
	 
	
	public EquipListAdapter(Context context,List<Map<String, Object>> list,SwipeListView listViewHelp){
		mContext = context;
		detailList = list;
		mListView = listViewHelp;
	}

	@Override
	public int getCount() {
		return detailList.size();
	}
	
	public void remove(int position) {
		// Positions at or beyond the end are ignored instead of removed.
		if(position < detailList.size()){
			detailList.remove(position);
			this.notifyDataSetChanged();
		}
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
		
		// A recycled view is reused as it is, which is why every field and the click listener are
		// set again on each call.
		if(convertView==null){
			//获取一个布局
			convertView = LayoutInflater.from(mContext).inflate(R.layout.equip_list_item, null);
		}
		//绑定设备名称
		TextView equipName = (TextView) convertView.findViewById(R.id.name);
		equipName.setText(((String)detailList.get(position).get("equipName")));
		//绑定地区名称
		TextView areaName = (TextView) convertView.findViewById(R.id.code);
		areaName.setText(((String)detailList.get(position).get("areaName")));
		//状态图标
		ImageView ig = (ImageView) convertView.findViewById(R.id.status);
		String helpStatus = (String)detailList.get(position).get("helpStatus");
		
		
		//解绑按钮
		Button setTop = (Button) convertView.findViewById(R.id.cancel_btn);
		//头像处理

		ImageView headimg = (ImageView) convertView.findViewById(R.id.headimg);
		String helpHead = (String)detailList.get(position).get("headImg");
		headimg.setTag(helpHead);
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(helpHead, headimg);
		
		// Final copy captured by the listener; because the listener is replaced on every bind, a
		// recycled button always refers to its latest position.
		final int curPosition = position;
		setTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListView != null)
					mListView.closeOpenedItems();
				// The code is read when the button is pressed, not when the row was bound.
				String equipCode = detailList.get(curPosition).get("equipCode").toString();
				new MyAsyncTaskRemoveEquip(equipCode).execute();
			}
		});

		return convertView;
	}
	
	protected class MyAsyncTaskRemoveEquip extends AsyncTask<Void, Void, Boolean> {
		
		private String equipCode = null;
		
		public MyAsyncTaskRemoveEquip(String equipCode){
			this.equipCode = equipCode;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// A null or empty code returns false without any request.
			if (!TextUtils.isEmpty(this.equipCode)) {
				try {
					// Succeeds only when the response's "result" is "200"; any exception, such as
					// a network error or invalid JSON, yields false.
					return "200".equals(new JSONObject(HttpUtils.executeHttpPost("http://www.devicecloud.example/rest/device/unband", "serial="+equipCode)).getString("result"));
				} catch (Exception e) {
					return false;
				}
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean jsonBoolean) {
			
			if (jsonBoolean) {
				// Matches by code instead of the clicked position because the list may change
				// while the request runs; String.valueOf also matches values that are not Strings.
				// Only the first match is removed.
				for (int i = 0; i < detailList.size(); i++) {
					if (equipCode.equals(String.valueOf(detailList.get(i).get("equipCode")))) {
						detailList.remove(i);
						break;
					}
				}
				EquipListAdapter.this.notifyDataSetChanged();
			}
		}
	}
}
