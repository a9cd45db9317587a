/*
 * Binds a list of string maps, one per shared item, to rows of a list view. Each row shows a type
 * label, a month and a day parsed from a date string, optional note text, plain content text and
 * an image. Tapping a row's circleContent area opens WebViewActivity for that entry's circleId.
 * The view fields are reassigned on every getView call, so they only ever hold the views of the
 * row bound last.
 */
package net.fenlalor.cloudapp.moment;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.view.WebViewActivity;

/**
 * 动态详情
 * 
 */
public class DynamicListAdapter extends BaseAdapter {

	private static final String TAG = "LoaderAdapter";
	private Context mContext;
	/**
	 * Holds the caller's list by reference, so later changes to it show up on the next binding;
	 * each map is read by the keys imgSrc, delHtmlTagContent, convertTime, convertContent,
	 * typeName and circleId.
	 */
	private List<Map<String, String>> detailList;
	
	/**
	 * Shared across all rows and overwritten per bind, so these carry no per-row state between
	 * calls.
	 */
	private TextView userName = null;
	private ImageView headImg = null;
	private ImageView notesImg = null;
	
	private TextView dataYear = null;
	private TextView dataM = null;
	private TextView dataD = null;
	private TextView notesWord = null;
	private TextView DelHtmlTagContent = null;
	private TextView shareTypeName = null;
	private View  circleContent = null;

	public DynamicListAdapter(Context context, List<Map<String, String>> list) {
		this.mContext = context;
		this.detailList = list;
	
	}

	public int getCount() {
		return detailList.size();
	}

	public Object getItem(int position) {
		return detailList.get(position);
	}

	public long getItemId(int position) {
		// The id is just the index, so it does not stay attached to an entry if the list is
		// reordered.
		return position;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Captured by the click listener, which looks up detailList at click time, so it opens
		// whatever entry sits at this index when tapped.
		final int curPosition = position;
		if (convertView == null) {
			// Recycled rows skip inflation, so every view below must be set on each call or it
			// keeps the previous row's content.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_activity_dynamic,null);
		}

		String imgSrc = detailList.get(position).get("imgSrc");
		String delHtmlTagContent = detailList.get(position).get("delHtmlTagContent");
		String convertTime = detailList.get(position).get("convertTime");
		String convertContent = detailList.get(position).get("convertContent");
		String typeName = detailList.get(position).get("typeName");

		circleContent = convertView.findViewById(R.id.circleContent);
		// A fresh listener replaces the old one on each bind, so a recycled row opens its current
		// position rather than its former one.
		circleContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(this.getClass().getName(),"item:"+curPosition+" clicked");

				Intent intent = new Intent();
				intent.putExtra("refId", detailList.get(curPosition).get("circleId"));
				intent.putExtra("refType", GlobalConst.TagRefTypeEnum.CIRCLE.getValue()+"");

				intent.putExtra("fromPage", config.CIRCLE_PAGE);
				intent.setClass(mContext, WebViewActivity.class);
				mContext.startActivity(intent);
			}
		});
		
		shareTypeName = (TextView) convertView.findViewById(R.id.shareTypeName);
		shareTypeName.setText("分享了一个"+typeName);
		
		dataM = (TextView) convertView.findViewById(R.id.dataM);//月
		// The date string is parsed with FORMAT_YMD, then only the month is formatted and
		// suffixed; on a parse error the exception is printed and the view keeps its earlier text.
		try {
			dataM.setText(CommonUtils.FORMAT_M.format(CommonUtils.FORMAT_YMD.parse(convertTime)) + "月");

		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		dataD = (TextView) convertView.findViewById(R.id.dataD);//日
		try {
			dataD.setText(CommonUtils.FORMAT_D.format(CommonUtils.FORMAT_YMD.parse(convertTime)) + "日");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		notesWord = (TextView) convertView.findViewById(R.id.appoint);
		// Only an exact empty string hides the note; a null value takes the visible branch and is
		// set as the text.
		if("".equalsIgnoreCase(convertContent)){
			notesWord.setVisibility(View.GONE);
		}else{
			notesWord.setVisibility(View.VISIBLE);
			notesWord.setText(convertContent);
		}
		DelHtmlTagContent = (TextView) convertView.findViewById(R.id.DelHtmlTagContent);
		DelHtmlTagContent.setText(delHtmlTagContent);

		ImageLoader imgLoader = new ImageLoader(mContext);
		notesImg = (ImageView) convertView.findViewById(R.id.notesImg);
		ImageLoader imageLoader = new ImageLoader(mContext);
		// The image for imgSrc is handed to ImageLoader to be shown in notesImg.
		imageLoader.DisplayImage(imgSrc, notesImg);

		return convertView;
	}

	private Object DateFormat(String convertTime) {
		return null;
	}
}
