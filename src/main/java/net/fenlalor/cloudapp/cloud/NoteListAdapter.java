/*
 * Adapter that draws note rows from the list of string maps built by NoteListActivity. Each row
 * shows a title, a message, a date and a head image loaded by ImageLoader. A tap opens
 * NoteDetailActivity for that note, sending its fields and its position.
 */
package net.fenlalor.cloudapp.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import net.fenlalor.cloudapp.tool.ImageLoader;

public class NoteListAdapter extends BaseAdapter {
	private static final String TAG = "LoaderAdapter";
	private Context mContext;
	/**
	 * The same list the activity changes; getCount reads its live size, so the activity only has
	 * to call notifyDataSetChanged.
	 */
	private List<Map<String, String>> detailList;
	private Bitmap mBitmap;
	
	private Button noticebt = null;
	private TextView noteTitle = null;
	private TextView message = null;
	private TextView dateTime = null;
	private ImageView headImage = null;
	
	public NoteListAdapter(Context context, List<Map<String, String>> list) {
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
		// The id is just the position, so it changes when rows above are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled views are filled again with this position's data, and every field is set on
		// every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.module_listview_notelist, null);
		}
		String headImg = detailList.get(position).get("headImg");
		noteTitle = (TextView)convertView.findViewById(R.id.noteTitle);
		noteTitle.setText(detailList.get(position).get("noteTitle"));
		message = (TextView)convertView.findViewById(R.id.word);
		message.setText(detailList.get(position).get("message"));
		dateTime = (TextView)convertView.findViewById(R.id.datetime);
		dateTime.setText(detailList.get(position).get("dateTime"));
		headImage = (ImageView)convertView.findViewById(R.id.headimg);
		
		// A new ImageLoader is created for every row that is bound.
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(headImg, headImage);
		
		// A new listener is set on every bind, so a recycled view opens the note now at this
		// position.
		convertView.setOnClickListener(new ClickListener(position));
		return convertView;
	}
	
	
	class ClickListener implements View.OnClickListener {
		 private int position;
		 
		 public ClickListener(int position) {
			this.position = position;
		 }
		 
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// toString is called on noteId, fullTitle, fullContent and dateTime, so every map must
			// contain these keys.
			intent.putExtra("noteId", detailList.get(position).get("noteId").toString());
			intent.putExtra("fullTitle", detailList.get(position).get("fullTitle").toString());
			intent.putExtra("content", detailList.get(position).get("fullContent").toString());
			intent.putExtra("dateTime", detailList.get(position).get("dateTime").toString());
			intent.putExtra("thumbImage", detailList.get(position).get("headImg"));
			intent.putExtra("message", detailList.get(position).get("message"));
			intent.putExtra("fromPage", "edit");
			// Sent back by the detail screen as removePosition so that the list can drop this row.
			intent.putExtra("removePosition", position);
			
			// mContext must be an Activity for the cast below; request code 1 is the one
			// NoteListActivity.onActivityResult checks.
			intent.setClass(mContext, NoteDetailActivity.class);
			((Activity)mContext).startActivityForResult(intent, 1);
		}
	}
	
	
}
