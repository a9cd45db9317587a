/*
 * Backs a list of pending questions in which each row shows one map from the supplied list.
 * getView inflates a row layout and copies four string values from that map into the row's text
 * views. The count and item lookups read the same list, and the item id is simply the row
 * position.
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

/**
 * 管理端--待办问题列表Adapter
 */
public class ManagementStudyApater extends BaseAdapter {

	/**
	 * The caller's list is kept as given, so each row is built from the list's contents at the
	 * moment that row is drawn.
	 */
	private List<Map<String, Object>> detailList;
	private Context mContext;
	// ****************************************************
	private TextView questionType = null; // 问题类型
	private TextView questionName = null;// 问题名称
	private TextView questionIndicator = null; // 问题指标
	private TextView questionScore = null; // 问题分值
	private ImageView questionImage = null;// 问题图片标记
	// ****************************************************

	/**
	 * 初始化显示的数据
	 * 
	 * @param context
	 * @param list
	 */
	public ManagementStudyApater(Context context,
			List<Map<String, Object>> list) {
		mContext = context;
		detailList = list;
	}

	public int getCount() {
		return detailList.size();
	}

	public Object getItem(int position) {
		return detailList.get(position);
	}

	public long getItemId(int position) {
		// The id is the position itself, so the third row has id 2.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row without a parent, and the shared view fields then point to
		// that row's views.
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.unfinished_question_list_item, null);
		// 问题类型
		questionType = (TextView) view.findViewById(R.id.question_type);
		// Each value is cast to String, so a map holding any other type under one of these keys
		// throws ClassCastException.
		questionType.setText((String) detailList.get(position).get(
				"questionType"));

		// 问题名称
		questionName = (TextView) view.findViewById(R.id.question_name);
		questionName.setText((String) detailList.get(position).get(
				"questionName"));

		// 问题指标
		questionIndicator = (TextView) view
				.findViewById(R.id.question_indicator);
		questionIndicator.setText((String) detailList.get(position).get(
				"questionIndicator"));

		// 问题分值
		questionScore = (TextView) view.findViewById(R.id.question_score);
		questionScore.setText((String) detailList.get(position).get(
				"questionScore"));
		// The filled row is returned for this position.
		return view;
	}
}
