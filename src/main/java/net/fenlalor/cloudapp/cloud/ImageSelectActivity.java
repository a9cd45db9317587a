/*
 * Lets the user pick several gallery images from a thumbnail grid, then either returns them or
 * uploads them before returning. onCreate fills imagePaths from the MediaStore, newest first, and
 * the grid adapter reads that list. Each tap toggles a path in selectedPaths, which drives the
 * count on the done button and the checkbox states. Pressing done wraps the chosen paths for the
 * result and may hand them to UploadAsyncTask. Thumbnails are decoded off the main thread and
 * cached by path, so scrolling back to a row reuses its bitmap.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.ImageItem;
import net.fenlalor.cloudapp.tool.TaskCallback;
import net.fenlalor.cloudapp.tool.UploadAsyncTask;

/**
 * 从相册选择多张图片。isUploadNeeded为"false"时返回所选图片(data)，否则上传到groupId后返回。
 */
public class ImageSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Total image limit. The picker's own limit is lower when the caller passes "selectedNum": for
	 * example, 3 already chosen gives maxNum 9 - 3 = 6, and a value of 9 or more gives 0 or less,
	 * so no tap can add an image.
	 */
	private static final int MAX_NUM = 9;
	protected List<String> imagePaths = new ArrayList<String>();
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * LruCache's default sizeOf counts each entry as 1, so this keeps at most 60 thumbnails and
	 * evicts the least recently used.
	 */
	private LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(60);
	/**
	 * Protected so a subclass can hide it. The adapter also copies its visibility onto every
	 * checkbox.
	 */
	protected LinearLayout rightButton;
	private int maxNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_image_select);
		maxNum = MAX_NUM - getIntent().getIntExtra("selectedNum", 0);
		findViewById(R.id.returnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.title_value)).setText("选择图片");
		rightButton = (LinearLayout) findViewById(R.id.right_button);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);
		updateCount();

		// Only the file path column is read. A null cursor leaves imagePaths empty, so the grid
		// shows nothing.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				imagePaths.add(cursor.getString(0));
			}
			cursor.close();
		}
		GridView grid = (GridView) findViewById(R.id.image_grid);
		// The adapter field is initialized when the object is constructed, so it is already set
		// before onCreate runs.
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
	}

	/**
	 * The done button's first child is the Button that shows "selected/limit", for example 2/6.
	 */
	private void updateCount() {
		((Button) rightButton.getChildAt(0)).setText("完成(" + selectedPaths.size() + "/" + maxNum + ")");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A selected path is always removed, even at the limit. A new path is added only below
		// maxNum, otherwise a toast is shown. With maxNum 6 and six chosen, tapping a chosen image
		// frees a slot.
		String path = imagePaths.get(position);
		if (selectedPaths.contains(path)) {
			selectedPaths.remove(path);
		} else if (selectedPaths.size() < maxNum) {
			selectedPaths.add(path);
		} else {
			Toast.makeText(this, "最多只能选择" + MAX_NUM + "张图片", Toast.LENGTH_SHORT).show();
		}
		updateCount();
		// Redraws the grid so each checkbox matches selectedPaths.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.right_button:
			// Stops here when nothing is chosen, so neither the result nor the upload ever has an
			// empty list.
			if (selectedPaths.isEmpty()) {
				Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
				break;
			}
			// Keeps the order in which images were selected.
			ArrayList<ImageItem> items = new ArrayList<ImageItem>();
			for (String path : selectedPaths) {
				ImageItem item = new ImageItem();
				item.setImagePath(path);
				items.add(item);
			}
			final Intent data = new Intent();
			data.putExtra("data", items);
			// Only the exact string "false" skips the upload. A missing extra means the images are
			// uploaded.
			if ("false".equals(getIntent().getStringExtra("isUploadNeeded"))) {
				setResult(RESULT_OK, data);
				finish();
				break;
			}
			String groupId = getIntent().getStringExtra("groupId");
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "2");
			// A null groupId is sent as "", so the parameter is always present.
			params.put("groupId", groupId == null ? "" : groupId);
			UploadAsyncTask task = new UploadAsyncTask(this, config.UPLOAD_URL, params,
					selectedPaths.toArray(new String[selectedPaths.size()]));
			// After the upload, the activity returns the same item list. The upload's result
			// string is not inspected.
			task.setCallback(new TaskCallback() {
				@Override
				public void doback(String result) {
					setResult(RESULT_OK, data);
					finish();
				}
			});
			task.execute();
			break;
		}
	}

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.cloud_image_select_item, parent, false);
			}
			final String path = imagePaths.get(position);
			final ImageView image = (ImageView) convertView.findViewById(R.id.image);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.image_check);
			// When the done button is hidden, as in single selection, the checkboxes are hidden
			// too.
			check.setVisibility(rightButton.getVisibility());
			check.setChecked(selectedPaths.contains(path));
			// Tags the view with its path so a late load for a recycled view is not shown in the
			// wrong cell.
			image.setTag(path);
			Bitmap bitmap = thumbCache.get(path);
			// Sets the image even when the cache misses, which clears the bitmap left over from
			// recycling.
			image.setImageBitmap(bitmap);
			if (bitmap == null) {
				new AsyncTask<Void, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						return CommonUtils.getScaleBitmap(path, 150, 150);
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						if (result != null) {
							thumbCache.put(path, result);
							// Caches the bitmap even when the view has moved on to another path,
							// so the next bind finds it.
							if (path.equals(image.getTag())) {
								image.setImageBitmap(result);
							}
						}
					}
				}.execute();
			}
			return convertView;
		}
	};
}
