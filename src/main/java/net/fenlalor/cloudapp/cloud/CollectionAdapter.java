package net.fenlalor.cloudapp.cloud;

import android.content.Context;
import android.os.AsyncTask;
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
import net.fenlalor.cloudapp.swipelistview.SwipeListView;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionAdapter extends BaseAdapter {
	private Context mContext;
	private SwipeListView mListView;
	private List<Map<String, String>> detailList;
	private JSONObject jsonObject = null;

	public CollectionAdapter(Context context, List<Map<String, String>> list,
			SwipeListView listView) {
		super();
		this.mContext = context;
		this.detailList = list;
		this.mListView = listView;
	}
	
	public void remove(int position) {
		// Positions at or past the end are ignored.
		if (position < detailList.size()) {
			detailList.remove(position);
			notifyDataSetChanged();
		}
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Views are reused, so every field and the cancel listener are set again on each bind, and
		// a reused view never keeps the previous row's data or position.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.collection_list_item, null);
		}
		Map<String, String> detail = detailList.get(position);
		TextView name = (TextView) convertView
				.findViewById(R.id.collection_item_name);
		// Every row must have name, content, time and image; a missing key yields null and
		// toString throws.
		name.setText(detail.get("name").toString());
		TextView content = (TextView) convertView
				.findViewById(R.id.collection_item_content);
		content.setText(detail.get("content").toString());
		TextView time = (TextView) convertView
				.findViewById(R.id.collection_item_time);
		time.setText(detail.get("time").toString());
		ImageView image = (ImageView) convertView
				.findViewById(R.id.collection_item_image);
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(detail.get("image").toString(), image);

		Button cancelBtn = (Button) convertView.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The opened swipe row closes at once, but the row is removed only after the
				// server confirms.
				new MyAsyncTaskComment(position).execute();
				if (mListView != null) {
					mListView.closeOpenedItems();
				}
			}
		});

		return convertView;
	}

	protected class MyAsyncTaskComment extends AsyncTask<Void, Void, Boolean> {
		private long refId;
		private int refType;
		private Map<String, String> item;
		public MyAsyncTaskComment(int position) {
			// refId and refType are read on the UI thread when the tap happens. Both must be
			// numeric strings, or parsing throws NumberFormatException at the tap.
			refId = Long.parseLong(detailList.get(position).get("refId"));
			refType =Integer.parseInt((detailList.get(position).get("refType")));
			item = detailList.get(position);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String result="";
			try {
				String paramStr="refId="+ refId +"&refType="+ refType;
				result = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/cloud/collection/remove",paramStr);
				jsonObject=new JSONObject(result);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void[] values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				try {
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(mContext, "取消收藏成功", Toast.LENGTH_SHORT).show();
						// A row is removed only on result "200". When the body is not JSON, no
						// toast is shown and the list stays unchanged.
						detailList.remove(item);
						notifyDataSetChanged();
					}else{
						Toast.makeText(mContext, "取消收藏失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
