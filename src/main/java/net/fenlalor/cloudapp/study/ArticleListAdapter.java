/*
 * Binds article rows from a list of string maps shared with its owner, and opens WebViewActivity
 * for a tapped row. getView inflates a new row on every call, sets the title, summary and date
 * text, and gives the "headImg" URL to a new ImageLoader. Each row's ClickListener keeps its
 * position and, on a tap, passes that row's id, read count, thumbnail and title, plus the article
 * ref type and a fromPage constant, as intent extras.
 */
package net.fenlalor.cloudapp.study;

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
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.view.WebViewActivity;

public class ArticleListAdapter extends BaseAdapter {
	private static final String TAG = "LoaderAdapter";

	private Context mContext;
	private List<Map<String, String>> detailList;
	private Button noticebt = null;
	private TextView noteTitle = null;
	private TextView message = null;
	private TextView dateTime = null;
	private ImageView headImage = null;
	private Bitmap mBitmap;

	public ArticleListAdapter(Context context,
			List<Map<String, String>> detailList) {
		mContext = context;
		// The list is kept by reference, so rows the owner adds or clears appear after the owner
		// calls notifyDataSetChanged.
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so scrolling inflates and binds a fresh row each time.
		View v = LayoutInflater.from(this.mContext).inflate(
				R.layout.module_listview_notelist, null);
		
		String headImg = detailList.get(position).get("headImg");
		
		noteTitle = (TextView) v.findViewById(R.id.noteTitle);
		noteTitle.setText(detailList.get(position).get("noteTitle"));

		message = (TextView) v.findViewById(R.id.word);
		message.setText(detailList.get(position).get("message"));

		dateTime = (TextView) v.findViewById(R.id.datetime);
		dateTime.setText(detailList.get(position).get("dateTime"));

		 headImage = (ImageView) v.findViewById(R.id.headimg);
		 ImageLoader imageLoader=new ImageLoader(mContext);
			imageLoader.DisplayImage(headImg, headImage);


		v.setOnClickListener(new ClickListener(position));
		return v;
	}

	class ClickListener implements View.OnClickListener {
		private int position;

		public ClickListener(int position) {
			this.position = position;
		}

		/**
		 * 文章点击事件
		 */
		@Override
		public void onClick(View v) {
			Intent it = new Intent();
			// The row is looked up by position at tap time, so if the list changed since binding,
			// the entry now at that position is sent.
			it.putExtra("refId", detailList.get(position).get("articleId"));
			it.putExtra("refType",GlobalConst.TagRefTypeEnum.ARTICLE.getValue()+"" );
			it.putExtra("readCount", detailList.get(position).get("readCount"));
			it.putExtra("fromPage", config.STUDYARTICLE_PAGE);
			it.putExtra("thumbnail", detailList.get(position).get("headImg"));
			it.putExtra("title", detailList.get(position).get("noteTitle"));
			it.setClass(mContext, WebViewActivity.class);
			mContext.startActivity(it);
		}
	}
}
