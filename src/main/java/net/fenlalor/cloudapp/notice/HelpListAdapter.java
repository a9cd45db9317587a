/*
 * Binds a list of help-request maps to rows of a SwipeListView and lets the signed-in user delete
 * their own requests. The constructor reads the current user id from the "userInfo" preferences,
 * and getView compares it with each row's fromUserId to show or hide the delete button. A delete
 * click closes any swiped-open rows and starts MyAsyncTaskRemoveHelp. That task posts the row's
 * help code in the background and, on a "200" result, removes the matching map from detailList and
 * redraws.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.swipelistview.SwipeListView;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.view.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpListAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * The caller's own list is kept, not a copy, so removals made here are seen by whoever else
	 * holds it.
	 */
	private List<Map<String, Object>> detailList;
	private SwipeListView mListView;
	private String curUserId;
	
	public HelpListAdapter(Context context, List<Map<String, Object>> list, SwipeListView listViewHelp){
		this.mContext = context;
		this.detailList = list;
		this.mListView = listViewHelp;
		SharedPreferences settings = mContext.getSharedPreferences("userInfo", 0);
		UserModel mUserModel = new UserModel(settings);
		// Read once here, so a later change of the stored user is not seen until a new adapter is
		// built.
		curUserId = mUserModel.getUserId();
	}
	
	@Override
	public int getCount() {
		return detailList.size();
	}

	public void remove(int position){
		// Positions at or past the end are ignored; with 3 items, remove(3) does nothing.
		if(position < detailList.size()){
			detailList.remove(position);
			notifyDataSetChanged();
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
	
	public View getView(final int position, View convertView, ViewGroup parent){
		if (convertView == null) {
			// A recycled view keeps the previous row's text and button state, which is why every
			// field below is set again on each call.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.help_list_item, null);
		}
		//用户名称
		TextView user_name = (TextView) convertView.findViewById(R.id.user_name);
		user_name.setText((String)detailList.get(position).get("fromUserName"));
				
		//求助标题
		TextView helpTitle = (TextView) convertView.findViewById(R.id.title);
		helpTitle.setText((String)detailList.get(position).get("helpTitle"));
		
		//结贴
		TextView helpStatus = (TextView) convertView.findViewById(R.id.status);
		String status = (String)detailList.get(position).get("helpStatus");
		// The status is stored as text, so CLOSED's value is turned into its decimal string before
		// equals; any other value, null included, shows as not closed in black.
		if((new StringBuilder(String.valueOf(GlobalConst.HelpStatusEnum.CLOSED.getValue())).toString()).equals(status)){
			helpStatus.setText("已结贴");
			helpStatus.setTextColor(mContext.getResources().getColor(R.color.blue));
		} else {
			helpStatus.setText("未结贴");
			helpStatus.setTextColor(mContext.getResources().getColor(R.color.black));
		}
		
		final Button deleteBtn = (Button) convertView.findViewById(R.id.delete_btn);
		
		//头像
		RoundImageView headImage = (RoundImageView) convertView.findViewById(R.id.headimg);
		String helpUserId = (String) detailList.get(position).get("fromUserId");
		// Only rows posted by the current user get a visible delete button.
		if(curUserId.equals(helpUserId)){
			deleteBtn.setVisibility(View.VISIBLE);
		}else{
			deleteBtn.setVisibility(View.GONE);
		}
		String headImg = (String) detailList.get(position).get("headImg");
		headImage.setTag(headImg);
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(headImg, headImage);
		
		//删除该条数据
		final int curPosition = position;
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListView != null) {
					mListView.closeOpenedItems();
				}
				// The help code is read when the button is clicked, not when the row was bound.
				String helpCode = detailList.get(curPosition).get("helpCode").toString();  //记录delete的ID
			    MyAsyncTaskRemoveHelp temp = new MyAsyncTaskRemoveHelp(helpCode, curPosition);
			    temp.execute();
			}	
		});
		
		return convertView;
	}

	protected class MyAsyncTaskRemoveHelp extends AsyncTask<Void, Void, Boolean> {
		private String helpCode = null;
		private int position = -1;
		public MyAsyncTaskRemoveHelp (final String helpCode, final int position) {
			this.helpCode = helpCode;
			this.position = position;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// A null or empty code returns false without any request.
			if(TextUtils.isEmpty(helpCode)){
				return false;
			}else{
				String helpUrl = "http://www.medcloud.example/rest/help/deletebycode";
				try {
					// Success means the reply's "result" field equals "200"; a reply that is not
					// valid JSON or lacks that field counts as failure.
					return "200".equals(new JSONObject(HttpUtils.executeHttpPost(helpUrl, "helpCode=" + helpCode)).getString("result"));
				} catch (JSONException e) {
					return false;
				}
			}
		}

		@Override
	    protected  void onPostExecute(final Boolean result) {
			// The row is found again by help code rather than by the stored position, and only the
			// first match is removed; if none matches, the list is left unchanged and only
			// redrawn.
			if(result == true){
				//删除该条数据
				for (int i = 0; i < detailList.size(); i++) {
					if (helpCode.equals(String.valueOf(detailList.get(i).get("helpCode")))) {
						detailList.remove(i);
						break;
					}
				}
				notifyDataSetChanged();
			}
		}
	}
}
