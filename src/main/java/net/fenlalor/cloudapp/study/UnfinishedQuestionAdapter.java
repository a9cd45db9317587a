/*
 * Binds a list of question maps to rows of unfinished_question_list_item. getView inflates a fresh
 * row each time, copies four String values into its TextViews and passes the questionImage value
 * to a new ImageLoader for the row's ImageView.
 */
package net.fenlalor.cloudapp.study;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.tool.ImageLoader;

public class UnfinishedQuestionAdapter extends BaseAdapter {
	
	/**
	 * Reassigned on every getView call; they only hold the views of the most recently built row.
	 */
	private TextView questionType = null;
	private TextView questionName = null;
	private TextView questionIndicator = null;
	private TextView questionScore = null;
	private ImageView questionImage = null;
	
	private static final String TAG = "LoaderAdapter";
	private Context mContext;
	private List<Map<String, Object>> detailList;
		
	/**
	 * Keeps the caller's list rather than a copy, so getCount and getView follow its current
	 * contents.
	 */
	public UnfinishedQuestionAdapter(final Context context, final List<Map<String, Object>> data) {
		this.mContext = context;
		detailList = data;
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
		// Rows have no separate id, so the position serves as one.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; each call inflates a new row.
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.unfinished_question_list_item, null);
		
		questionType = (TextView) v.findViewById(R.id.question_type);
		questionType.setText((String) detailList.get(position).get("questionType"));
		questionName = (TextView) v.findViewById(R.id.question_name);
		questionName.setText((String) detailList.get(position).get("questionName"));
		questionIndicator = (TextView) v.findViewById(R.id.question_indicator);
		questionIndicator.setText((String) detailList.get(position).get("questionIndicator"));
		questionScore = (TextView) v.findViewById(R.id.question_score);
		questionScore.setText((String) detailList.get(position).get("questionScore"));
		questionImage = (ImageView) v.findViewById(R.id.question_image);
		
		// The value is cast to String like the others, so a non-String value throws
		// ClassCastException.
		String questionImg=(String) detailList.get(position).get("questionImage");
		ImageLoader imageLoader=new ImageLoader(mContext);
		imageLoader.DisplayImage(questionImg, questionImage);
		
		return v;
	}
}
