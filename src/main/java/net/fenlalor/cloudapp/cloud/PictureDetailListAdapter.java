/*
 * Turns a list of comment maps into comment_list_item rows, taking the commenter, reply-to name
 * and text from each map. The reply word and the reply-to name are hidden when a comment has no
 * addressee.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;

public class PictureDetailListAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = "LoaderAdapter";
	private Context mContext;
	/**
	 * These fields are reassigned on every getView call and hold only the row being built, so they
	 * carry nothing between rows.
	 */
	private TextView commentUserName = null;
	private TextView commentWord = null;
	private TextView commentedUserName = null;
	private TextView commentValue = null;
	private List<Map<String,Object>> detailList = null;


	public PictureDetailListAdapter(Context context,
			List<Map<String,Object>> mList) {
		super();
		this.mContext = context;
		this.detailList = mList;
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
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored.
		View detailView = LayoutInflater.from(mContext).inflate(R.layout.comment_list_item, null);

		// 没有被回复人时隐藏回复(reply)以及被回复人(reply_name)控件
		commentUserName = (TextView) detailView.findViewById(R.id.comment_name);
		commentWord = (TextView) detailView.findViewById(R.id.reply);
		commentedUserName = (TextView) detailView.findViewById(R.id.reply_name);
		Log.i("detailadapter",""+commentedUserName);
		// Every map needs a commentedUserName value, or toString throws here. A non-empty value
		// shows both reply views again, because the row layout may have been shown hidden before.
		if(detailList.get(position).get("commentedUserName").toString().equals(""))
		{
			commentedUserName.setVisibility(View.GONE);
			commentWord.setVisibility(View.GONE);
		}
		else{
			commentedUserName.setVisibility(View.VISIBLE);
			commentWord.setVisibility(View.VISIBLE);
		}
		
		commentUserName = (TextView) detailView.findViewById(R.id.comment_name);
		commentUserName.setText((String) detailList.get(position).get("commentUserName"));
		commentedUserName = (TextView) detailView.findViewById(R.id.reply_name);
		commentedUserName.setText((String) detailList.get(position).get("commentedUserName"));
		commentValue = (TextView) detailView.findViewById(R.id.comment_content);
		commentValue.setText((String) detailList.get(position).get("commentValue"));
		return detailView;
	}
}
