/*
 * Renders the rows of the upload or download list and lets a failed row be retried. getView reuses
 * convertView and fills in the name, the time and an icon chosen by "type". It then binds the
 * row's confirm button. In mode 0 a click starts UploadAsyncTask with the row's type, groupId and
 * path; otherwise it starts DownloadService with the id, url, name and type plus a
 * DownloadReceiver that reports progress. The shared fields are overwritten for each row drawn, so
 * getView copies them into final locals before building the click handler.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.DownloadService;
import net.fenlalor.cloudapp.tool.UploadAsyncTask;

/**
 * Rows for the upload list (mode 0) or the download list (any other mode). Every row map needs
 * "name", "time", "type" and "status". Upload rows also need "groupId" and "path", download rows
 * need "url" and "id", and type 2 rows need "path".
 */
public class ListViewLoadAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, Object>> detailList;
	/**
	 * These view and row fields hold whatever row was drawn last; only the final copies made in
	 * getView belong to a particular row.
	 */
	private TextView name;
	private TextView dateTime;
	private ImageView contentImg = null;
	private Button confirm;
	private int type;

	private String path;
	private String groupId;
    private String id;
    private String url;

	private int mode;

	public ListViewLoadAdapter(Context context, List<Map<String, Object>> list,
			int mode) {
		mContext = context;
		detailList = list;
		this.mode = mode;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused view is safe here because every widget on it is set again below, including the
		// confirm button's visibility.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_up_down_load, null);
		}
		name = (TextView) convertView.findViewById(R.id.name);
		name.setText(detailList.get(position).get("name").toString());
		dateTime = (TextView) convertView.findViewById(R.id.dateTime);
		dateTime.setText(detailList.get(position).get("time").toString());
		contentImg = (ImageView) convertView.findViewById(R.id.headImg);

		Bitmap bitmap;
		// "type" is parsed with Integer.parseInt, so it must be a plain integer string.
		type = Integer.parseInt(detailList.get(position).get("type").toString());
		// Type 2 shows a 50x50 thumbnail of the local file; types 3, 4 and 5 use bundled icons;
		// every other type, including 1, uses the note icon.
		if (type == 2) {
			path = (String) detailList.get(position).get("path");
			bitmap = CommonUtils.getScaleBitmap(path,50,50);
		} else if (type == 4) {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.video);
		} else if (type == 5) {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.audio);
		} else if (type == 3) {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.attachment);
		} else {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.note);
		}
		contentImg.setImageBitmap(bitmap);
		// Rows of type 1 read groupId, url and id through asString, so missing keys become null;
		// for other types the key needed by the mode is required, because toString on a missing
		// value throws.
		if (type != 1) {
			// Upload rows need the group. Download rows need the remote url and id.
			if (mode == 0) {
				groupId = detailList.get(position).get("groupId").toString();
			} else {
				url = detailList.get(position).get("url").toString();
                id = detailList.get(position).get("id").toString();
			}
		} else {
			groupId = asString(detailList.get(position).get("groupId"));
			url = asString(detailList.get(position).get("url"));
			id = asString(detailList.get(position).get("id"));
		}

		// 保存当前行的数据, 避免点击时使用最后绘制那一行的值
		final int rowType = type;
		// The path is read for every row, whatever its type, and is null when the key is absent.
		final String rowPath = (String) detailList.get(position).get("path");
		final String rowGroupId = groupId;
		final String rowId = id;
		final String rowUrl = url;
		// Taken from the TextView just filled, so it equals this row's "name".
		final CharSequence rowName = name.getText();

		confirm = (Button) convertView.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mode == 0) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("type", String.valueOf(rowType));
					params.put("groupId", rowGroupId);
					UploadAsyncTask mAsyncTask = new UploadAsyncTask(mContext,"http://www.medcloud.example/rest/fileUpload/upload", params, new String[]{rowPath});
					// The URL, parameters and file list are passed to the constructor, so execute
					// gets an empty argument array.
					mAsyncTask.execute(new String[]{});
				} else {
					Intent intent = new Intent(mContext, DownloadService.class);
                    intent.putExtra("id", rowId);
					intent.putExtra("url", rowUrl);
                    intent.putExtra("fileName",rowName);
					intent.putExtra("downloadType", rowType);
					// new Handler() binds to the looper of the thread running getView, so the
					// receiver's callbacks run on that thread.
					intent.putExtra("receiver", new DownloadReceiver(new Handler()));
					mContext.startService(intent);
				}
			}
		});

		String state = detailList.get(position).get("status").toString();
		confirm.setVisibility(Button.GONE); // a recycled row may show another row's retry button
		// Only status "2" shows the retry button, labelled by mode; for example a download row
		// with status "2" shows "重新下载".
		if ("2".equals(state)) {
			if (mode == 0) {
				confirm.setText("重新上传");
			} else {
				confirm.setText("重新下载");
			}
			confirm.setVisibility(Button.VISIBLE);
			confirm.setBackgroundResource(R.drawable.bg_addbutton);
		}

		return convertView;
	}

    private static String asString(Object value) {
        // Converts without failing on null, which lets type 1 rows omit keys.
        return value == null ? null : value.toString();
    }

    /**
     * Passed inside the service Intent under "receiver"; DownloadService reports back through it
     * with a result code and a Bundle.
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
                super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // 8344 reports progress; only its last report (100) produces a toast.
                if (resultCode == 8344 && resultData.getInt("progress") == 100) {
                        Toast.makeText(mContext, "下载成功", Toast.LENGTH_SHORT).show();
                }
        }
    }
}
