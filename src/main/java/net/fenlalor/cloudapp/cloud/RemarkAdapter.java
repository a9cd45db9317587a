/*
 * Adapter that turns a list of comment maps into comment_list_item rows. Each row shows the
 * commenter, an optional replied-to user with its reply label, and the comment text.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;

public class RemarkAdapter extends BaseAdapter {
	private static final String TAG = "LoaderAdapter";
	
	private Context mContext;
	
	private List<Map<String,Object>> detailList;
	
	/**
	 * These view fields are overwritten on every getView call, so they only ever point to the row
	 * built most recently.
	 */
	private TextView commentUserName = null;
	private TextView commentWord = null;
	private TextView commentedUserName = null;
	private TextView commentValue = null;
	private TextView commentDataTime = null;
	
	public RemarkAdapter(Context context,List<Map<String,Object>> listUrls) {
		this.mContext = context;
		this.detailList = listUrls;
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
		// A fresh row is inflated on every call; convertView is never reused.
		View mView = LayoutInflater.from(mContext).inflate(R.layout.comment_list_item, null);
		commentUserName = (TextView)mView.findViewById(R.id.comment_name);
		commentUserName = (TextView)mView.findViewById(R.id.comment_name);
		commentWord = (TextView)mView.findViewById(R.id.reply);
		commentedUserName = (TextView)mView.findViewById(R.id.reply_name);
		commentValue = (TextView)mView.findViewById(R.id.comment_content);
		
		// An empty commentedUserName hides both the reply label and the replied-to name, which
		// leaves a plain comment. Every map must hold non-null commentUserName, commentedUserName
		// and commentValue entries, because toString is called on each of them.
		if(detailList.get(position).get("commentedUserName").toString().equals("")){
			commentedUserName.setVisibility(View.GONE);
			commentWord.setVisibility(View.GONE);
		}else{
			commentedUserName.setVisibility(View.VISIBLE);
			commentWord.setVisibility(View.VISIBLE);
		}
		
		commentUserName.setText(detailList.get(position).get("commentUserName").toString());		
		commentedUserName.setText(detailList.get(position).get("commentedUserName").toString());
		commentValue.setText(detailList.get(position).get("commentValue").toString());
		return mView;
	}

}
