/*
 * Binds each map in the shared list to a grid cell that shows its name and thumbnail, plus a
 * checkbox when the adapter is built in selection mode. It keeps the caller's list rather than a
 * copy, so the activity's edits show up after a notify or a rebuild. Ticking a box writes
 * "stateChoice" back into that same map, which is what delete and move read. Selection mode is set
 * only in the constructor.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.tool.ImageLoader;

/**
 * 文档模块的文件适配器类，包括了图片，视频，文档等等所有
 */
public class ContentShowAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, Object>> detailList;
	private int type;
	private boolean isShowCheckBoxFlag = false;

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param listDetail
	 * @param type:表示选中了文档中的哪一个模块，比如文件，表格，视频等等
	 */
	public ContentShowAdapter(Context context,
			List<Map<String, Object>> listDetail, int type,
			boolean isShowCheckBoxFlag) {
		mContext = context;
		detailList = listDetail;
		this.type = type;
		this.isShowCheckBoxFlag = isShowCheckBoxFlag;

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
		// The id is just the position, so it changes when rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A cell is inflated only when none is recycled, and its holder is stored in the view's
		// tag for reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.module_gridview_picture, null);
			viewHolder = new ViewHolder();
			viewHolder.checkView = convertView.findViewById(R.id.check_view);
			viewHolder.cloudContentCheckBox = (CheckBox) convertView
					.findViewById(R.id.cloudContentCheckBox);
			viewHolder.nameTxt = (TextView) convertView
					.findViewById(R.id.name);
			viewHolder.contentImg = (ImageView) convertView
					.findViewById(R.id.picture);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();

		}

		if (isShowCheckBoxFlag) {
			viewHolder.checkView.setVisibility(View.VISIBLE);
			// The box's tag holds the current position because recycled cells are reused for other
			// rows.
			viewHolder.cloudContentCheckBox.setTag(position);
			// The box state is set from the row's flag on every bind, since a recycled cell keeps
			// the last row's tick.
			if ((Boolean) detailList.get(position).get("stateChoice")) {
				viewHolder.cloudContentCheckBox.setChecked(true);
			} else {
				viewHolder.cloudContentCheckBox.setChecked(false);
			}
			viewHolder.cloudContentCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Reads the row from the tag rather than the captured position, so the
							// flag goes to the row the cell shows now.
							int curPosition = Integer
									.parseInt(buttonView.getTag().toString());
							if (isChecked) {
								detailList
										.get(curPosition).put("stateChoice",
										true);
							} else {
								detailList
										.get(curPosition).put("stateChoice",
										false);
							}
						}
					});

		} else {
			// INVISIBLE keeps the checkbox space, so cell size stays the same in both modes.
			viewHolder.checkView.setVisibility(View.INVISIBLE);
		}
		viewHolder.nameTxt.setText(
				(String) detailList.get(position).get("name"));
		
		

		String headImg = (String)detailList.get(position).get("headImg");
		// The image view is tagged with its thumbnail URL before loading starts.
		viewHolder.contentImg.setTag(headImg);
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.DisplayImage(headImg, viewHolder.contentImg);
		return convertView;
	}

	/**
	 * Holds a cell's child views so a recycled cell skips the findViewById lookups.
	 */
	private static class ViewHolder {

		CheckBox cloudContentCheckBox;
		TextView nameTxt;
		ImageView contentImg;
		View checkView;
	}
}
