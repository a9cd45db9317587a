/*
 * Shows the tag names passed in as "tagNames" as a checkable list and sends the chosen ones to the
 * server. init copies the names into array and attaches Adapter, whose row click handlers record
 * checked positions in selectid. The tick button joins the selected names with commas and starts
 * MyAsyncTaskAddnewTag with them plus refId and refType. A "200" reply finishes the activity,
 * which in turn makes TagSelectorSystemActivity finish.
 */
package net.fenlalor.cloudapp.view.tagselect;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TagSelectorSystemDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private ListView listview;
	private List<String> array = new ArrayList<String>();
	private String[] tagData;
	/**
	 * Positions in array of the checked rows, in the order they were checked. A position is added
	 * only when its box goes from unchecked to checked, so each appears at most once.
	 */
	private List<Integer> selectid = new ArrayList<Integer>();
	private Context context;
	private Adapter adapter;
	private LinearLayout returnBack;
	private LinearLayout titleRightButton = null;
	private TextView titleName = null;
	private String refId;
	private String refType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tagselector_personal);
		context = this;
		listview = (ListView) findViewById(R.id.list);
		init();
		titleInit();
	}

	void init() {
		Intent intent = getIntent();
		refId = intent.getExtras().getString("refId");
		refType = intent.getExtras().getString("refType");
		tagData = intent.getExtras().getStringArray("tagNames");
		// With no "tagNames" extra, the list is simply empty.
		if (tagData != null) {
			Log.i("tagData", String.valueOf(tagData.length));
			for (int i = 0; i < tagData.length; i++) {
				array.add(tagData[i]);
			}
		}

		adapter = new Adapter(context);
		listview.setAdapter(adapter);
	}

	class Adapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		/**
		 * Row views cached by position and reused instead of convertView. Each checkbox keeps its
		 * state, and its listener keeps its captured position, when the list scrolls.
		 */
		private Map<Integer, View> mView;

		public Adapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = new HashMap<Integer, View>();
		}

		@Override
		public int getCount() {

			return array.size();
		}

		@Override
		public Object getItem(int position) {

			return array.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View converts;
			converts = mView.get(position);

			// On the first request for a position the row is inflated and wired; later requests
			// return the cached view unchanged.
			if (converts == null) {
				converts = inflater.inflate(
						R.layout.tagselector_selected_list_item, null);
				TextView txt = (TextView) converts.findViewById(R.id.txtName);
				final CheckBox checkBox = (CheckBox) converts
						.findViewById(R.id.check);
				checkBox.setVisibility(View.VISIBLE);
				if (array.get(position) != null) {
					txt.setText(array.get(position));
				}

				// A tap anywhere on the row toggles the checkbox and keeps selectid in step with
				// it.
				converts.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (checkBox.isChecked()) {
							checkBox.setChecked(false);
							// Walks backwards so that removing an entry does not shift indexes
							// still to be visited; every entry equal to this position is removed.
							for (int i = selectid.size() - 1; i >= 0; i--) {
								if ((selectid.get(i).intValue()) == position) {
									selectid.remove(i);
								}
							}
						} else {
							checkBox.setChecked(true);
							selectid.add(position);
						}
					}
				});
				mView.put(position, converts);
			}

			return converts;
		}
	}

	// 标题初始化
	private void titleInit() {
		// 返回键
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);

		// 标题信息
		titleName = (TextView) findViewById(R.id.title_value);
		titleName.setText("可选标签");
		titleRightButton = (LinearLayout) findViewById(R.id.right_button);
		titleRightButton.getChildAt(0).setBackgroundResource(
				R.drawable.tick_white);
		titleRightButton.setVisibility(View.VISIBLE);
		titleRightButton.setOnClickListener(this);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.returnBack:
			this.finish();
			break;
		case R.id.right_button:
			// For example, checking rows 2 then 0 of [a, b, c] builds "c,a," and the trim below
			// turns it into "c,a".
			String tagName = "";
			for (int i = 0; i < selectid.size(); i++) {
				tagName += array.get(selectid.get(i).intValue()) + ",";
			}
			// Drops the trailing comma; with nothing selected, tagName stays empty and the request
			// is still sent.
			if (tagName != null && tagName.length() > 0) {
				tagName = tagName.substring(0, tagName.length() - 1);
			}
			new MyAsyncTaskAddnewTag(tagName).execute();
			break;
		default:
			break;
		}
	}

	protected class MyAsyncTaskAddnewTag extends
			AsyncTask<Void, Void, Boolean> {
		private String resultData;
		private JSONObject jsonObject;
		private String tagName;

		public MyAsyncTaskAddnewTag(String tagName) {
			this.tagName = tagName;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String urlString = "http://www.tagserver.example/rest/tags/addtags/";
				// Form-style body; the tag name value is URL-encoded.
				String body = "refId=" + refId + "&refType=" + refType
						+ "&tagName=" + URLEncoder.encode(tagName, "UTF-8");
				resultData = HttpUtils.executeHttpPost(urlString, body);
				// A reply that is not JSON, or any network or encoding error, returns false;
				// onPostExecute then does nothing and the screen stays open.
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				String dis_result;
				try {
					dis_result = jsonObject.getString("result");
					// Only a "200" result closes the screen; any other value leaves the screen and
					// the selection as they are.
					if (dis_result.equals("200")) {
						// Finishing delivers a result to TagSelectorSystemActivity, whose
						// onActivityResult then finishes that screen as well.
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
}
