/*
 * Binds a list of user maps to rows showing name, hospitalName, departmentName and a headImg
 * picture, and tapping a row opens DynamicActivity for that row's id. MyAsyncTaskAddFriend posts
 * an add-friend request for a given id and, on success, removes the given row from the shared list
 * and redraws.
 */
package net.fenlalor.cloudapp.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendListAdapter extends BaseAdapter {

	/**
	 * 日志标签
	 */
	private static final String TAG = "LoaderAdapter";

	private Context mContext;
	/**
	 * These view and id fields are overwritten by each getView call, so after binding they refer
	 * to the last row built, not to any particular row.
	 */
	private TextView addFriendName = null;
	private ImageView addFriendHeadimg = null;
	private TextView hospitalName;
	private TextView departmentName;
	private String id;
	private Button addFriendBtn;
	/**
	 * Filled by MyAsyncTaskAddFriend.doInBackground and read in its onPostExecute.
	 */
	private JSONObject jsonObject = null;
	private Bitmap mBitmap;
	private List<Map<String, Object>> detailList;

	public AddFriendListAdapter(Context context,
			List<Map<String, Object>> detailList) {
		mContext = context; // 初始化上下文环境
		this.detailList = detailList; // 初始化列表数据
	}

	@Override
	public int getCount() {
		return this.detailList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.detailList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so each call builds a
		// fresh view and a fresh ImageLoader.
		View mView = LayoutInflater.from(mContext).inflate(
				R.layout.listview_addfriend, null);

		String headImg = (String) detailList.get(position)
				.get("headImg");
		addFriendName = (TextView) mView.findViewById(R.id.addFriendName);
		addFriendName.setText((String) detailList.get(position)
				.get("name"));

		hospitalName = (TextView) mView.findViewById(R.id.hospitalName);
		hospitalName.setText((String) detailList.get(position)
				.get("hospitalName"));

		departmentName = (TextView) mView.findViewById(R.id.departmentName);
		// If the row map has no departmentName key, setText receives null, which TextView shows as
		// empty text.
		departmentName.setText((String) detailList.get(position)
				.get("departmentName"));

		id = (String) detailList.get(position).get("id");
		addFriendHeadimg = (ImageView) mView.findViewById(R.id.addFriendHeadimg);

		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(headImg, addFriendHeadimg);
		
		// The whole row is the click target, and position is captured per row, so a tap opens that
		// row's user.
		mView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("userId", (String) detailList.get(position).get("id"));
				intent.setClass(mContext, DynamicActivity.class);
				mContext.startActivity(intent);
			}
		});
		return mView;
	}

	// 添加好友
	protected class MyAsyncTaskAddFriend extends AsyncTask<Void, Void, Boolean> {
		/**
		 * This int id shadows the adapter's String id field, and it is the value posted as
		 * friendsId.
		 */
		int id = 0;
		int position = 0;

		public MyAsyncTaskAddFriend(int id, int position) {
			super();
			this.id = id;
			this.position = position;
		}

		/**
		 * Any network or parse error returns false, and onPostExecute then shows the failure toast.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String resultData = HttpUtils.executeHttpPost(
						"http://www.medapp.example/rest/friend/add", "friendsId="
								+ id);
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					// On result 200 the row at the position given at creation is removed and the
					// list redrawn. Any other result shows the failure toast, and a JSON error
					// only prints its stack trace.
					if (jsonObject.getString("result").equals("200")) {
						detailList.remove(position);
						notifyDataSetChanged();
						Log.i("tiaoshi", id + "  " + position);
						Toast.makeText(mContext, "好友添加成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(mContext, "好友添加失败", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(mContext, "好友添加失败", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

}
