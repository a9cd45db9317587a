/*
 * Shows one device's samples for a chosen day and keeps that list in step with XML messages from a
 * chat channel. initData reads equipCode from the launching Intent and starts a background HTTP
 * lookup of the user the device is logged in as. On success that user becomes toUser, and a
 * connect message and a first page request are sent. Replies arrive through onMessageReceive, and
 * proceedItems merges them by time into detaList, which SampleListAdapter shares and shows sorted
 * by descending time text. Picking a date, pulling down or pulling up moves the start/end window
 * and sends a new request.
 */
package net.fenlalor.cloudapp.equip;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.BaseChatActivity;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.XmppTool;
import net.fenlalor.cloudapp.view.PullToRefreshView;
import net.fenlalor.xml.bean.ConnectBean;
import net.fenlalor.xml.bean.ItemBean;
import net.fenlalor.xml.bean.ItemsBean;
import net.fenlalor.xml.bean.RequestBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.json.JSONObject;

public class SampleListActivity extends BaseChatActivity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	private LinearLayout returnBack = null;
	private TextView title = null;
	private Button chooseDate;
	private Calendar c = null;
	private SampleListAdapter sampleListAdapter;
	private ListView sampleList;
	/**
	 * Each row is a map with string keys. The same list object is handed to SampleListAdapter, so
	 * changes made here show up after notifyDataSetChanged.
	 */
	private List<Map<String, Object>> detaList = new ArrayList<Map<String, Object>>();
	/**
	 * Row offsets sent with each query. A new day or a pull-down resets them to 0 and pageSize; a
	 * pull-up moves them past the rows already held.
	 */
	private int start = 0;
	private int end = 15;// 每页以15条为间隔
	private int pageSize = 15;// 每页以15条为间隔

	private PullToRefreshView mPullToRefreshView;// 加载更多

	private String equipCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the rows when the activity is destroyed.
		if (detaList != null) {
			detaList.clear();
			detaList = null;
		}
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_equip_sample);

		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title_value);
		title.setText("样本列表");

		chooseDate = (Button) findViewById(R.id.choose_date);
		chooseDate.setOnClickListener(this);
		// The button's text is the day that every query sends, so it starts as the current day and
		// is replaced by the date picker.
		chooseDate.setText(DateUtil.getCurrentDay());
		sampleList = (ListView) findViewById(R.id.sample_list);
		sampleListAdapter = new SampleListAdapter(this, detaList);
		sampleList.setAdapter(sampleListAdapter);
		sampleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(SampleListActivity.this,
						SampleDetailActivity.class);
				// A row's "sampleCode" holds the item's time string, as set in proceedItems, so
				// the detail screen receives the time as the sample code.
				intent.putExtra("sampleCode",
						detaList.get(position).get("sampleCode").toString());
				intent.putExtra("equipCode", equipCode);
				// toUser is not declared in this class; the lookup task below fills it with the
				// device's logged-in user.
				intent.putExtra("toUser", toUser);
				startActivity(intent);
			}
		});

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.sample_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void initData() {
		equipCode = getIntent().getStringExtra("equipCode");
		// The lookup runs off the main thread, and nothing is queried until it returns, because
		// every query needs toUser.
		new MyAsyncTaskGetLoggonUserOnDevice().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_date:// 选择日期
			// Id 1 is the only dialog id this activity uses; onCreateDialog builds a date picker
			// for it.
			showDialog(1);
			break;
		case R.id.returnBack:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The picker opens on today's date.
		c = Calendar.getInstance();
		Dialog dialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker dp, int year,
							int month, int dayOfMonth) {
						// The picker's month is zero-based, hence month + 1. There is no zero
						// padding, so a month index of 2 with day 5 ends in "-3-5".
						chooseDate.setText(new StringBuilder().append(year)
								.append("-").append(month + 1).append("-")
								.append(dayOfMonth));
						try {
							// A new day restarts at the first page and drops the old rows, so rows
							// from the previous day are not merged into the new list.
							start = 0;
							end = pageSize;
							detaList.clear();
							sendQueryCheckListMessage();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		return dialog;
	}

	@Override
	public void onMessageReceive(Context context, Intent intent) {
		System.out.println("SampleListActivity->onMessageReceive");
		String message = intent.getStringExtra("msg");
		String from = intent.getStringExtra("from");
		System.out.println("消息来源:" + from);
		System.out.println("本地用户:" + pUSERID + "@" + config.MESSAGE_CENTER_IP + "/Smack");

		// An empty payload is ignored before any parsing.
		if (TextUtils.isEmpty(message))
			return;

		// 忽略自己发出的消息
		if (from.equalsIgnoreCase(pUSERID + "@" + config.MESSAGE_CENTER_IP + "/Smack")) {
			return;
		}

		// The payload is parsed from XML. Only items whose device equals this screen's equipCode
		// are merged; all others are dropped.
		StreamXMLBean xml = XStreamUtil.convertXMLtoBean(message);
		ItemsBean items = xml.getItems();

		if (items != null && equipCode.equals(items.getDevice())) {
			proceedItems(items);
		}
	}

	private void proceedItems(ItemsBean items) {
		// A message without an item list changes nothing, not even the redraw.
		if (items.getItemList() == null) {
			return;
		}

		for (ItemBean detail : items.getItemList()) {
			// Items that carry cells are skipped, so only items without cells become rows.
			if (detail.getCells() != null) {
				continue;
			}

			// Rows are keyed by time. A matching row gets only its status, conclusion and reckeck
			// updated, while its number, tube and shelf counts keep their first values. Otherwise
			// a new row is added, so a page received twice adds no duplicate rows.
			final Map<String, Object> temp = getDetailInListByTime(detail
					.getTime());
			if (temp == null) {
				// 没找到
				Map<String, Object> detaMap = new HashMap<String, Object>();
				detaMap.put("sampleId", detail.getTime());
				detaMap.put("time", detail.getTime());
				detaMap.put("sampleNum", detail.getMeasureNo());
				detaMap.put("sampleCode", detail.getTime());
				detaMap.put("tubeCount", detail.getTube());
				detaMap.put("shelfCount", detail.getShelf());
				detaMap.put("conclusion", detail.getResult());
				// SampleListAdapter reads this same "reckeck" key, so the two must stay in step.
				detaMap.put("reckeck", detail.getRecheck());
				detaMap.put("status", detail.getStatus());

				if (detaList != null) {
					detaList.add(detaMap);
				}

				// The list is re-sorted after each insert, comparing the time text as strings.
				// detail1 is compared against detail0, so the larger string comes first: "b" sorts
				// ahead of "a".
				Collections.sort(detaList,
						new Comparator<Map<String, Object>>() {
							@Override
							public int compare(Map<String, Object> detail0,
									Map<String, Object> detail1) {
								return detail1.get("time").toString()
										.compareTo(detail0.get("time").toString());
							}
						});
			} else {
				// 更新原有数据
				temp.put("status", detail.getStatus());
				temp.put("conclusion", detail.getResult());
				temp.put("reckeck", detail.getRecheck());
			}
		}
		// The list is redrawn once per batch, not once per item.
		sampleListAdapter.notifyDataSetChanged();
	}

	/**
	 * A linear scan that returns the first row whose "time" equals the given text. It returns null
	 * when no row matches or when time is null or empty.
	 */
	private synchronized Map<String, Object> getDetailInListByTime(String time) {
		Map<String, Object> tempMap = null;
		if (!TextUtils.isEmpty(time)) {
			for (Map<String, Object> detail : detaList) {
				if (detail != null && time.equals(detail.get("time"))) {
					return detail;
				}
			}
		}

		return tempMap;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// After a one-second delay the request is sent, and then the footer spinner is closed. The
		// spinner closes right after sending, whether or not the send threw, not when the reply
		// arrives.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The next page starts after the rows already held: with 15 rows, start is 15 and
				// end is 30.
				start = detaList.size();
				end = detaList.size() + pageSize;
				try {
					sendQueryCheckListMessage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A pull-down asks for the first page again without clearing detaList. Replies for
				// rows already shown update them in place through the time match in proceedItems.
				start = 0;
				end = start + pageSize;
				try {
					sendQueryCheckListMessage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mPullToRefreshView
						.onHeaderRefreshComplete("更新于:" + new Date().toLocaleString());
			}
		}, 1000);
	}

	/**
	 * Every outgoing message needs a non-empty toUser. Without one the user sees a toast and the
	 * caller sends nothing.
	 */
	private boolean checkDeviceLoggonUser() {
		if (TextUtils.isEmpty(toUser)) {
			Toast.makeText(this, "设备未登陆云端!", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	private void sendQueryCheckListMessage() throws Exception {
		// Two checks run in order: first the XMPP session must be authenticated, then the device
		// user must be known. If either fails, a toast is shown and nothing is sent.
		if (!XmppTool.isAuthenticated()) {
			Toast.makeText(this, "无法连接消息中心", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!checkDeviceLoggonUser()) {
			return;
		}

		createNewChat();

		// The request carries the day exactly as the button shows it, the device code, and the
		// start/end window.
		RequestBean request = new RequestBean();
		request.setDay(chooseDate.getText().toString());
		request.setDevice(equipCode);
		request.setStart(start);
		request.setEnd(end);

		StreamXMLBean xml = new StreamXMLBean();
		xml.setRequest(request);
		System.out.println(XStreamUtil.convertBeanToXML(xml));
		newchat.sendMessage(XStreamUtil.convertBeanToXML(xml));
	}

	/**
	 * Sends a connect message with pUSERID as the sender and the given method code. It returns
	 * without sending when no device user is known or when createNewChat returns null.
	 */
	private void sendConnectMessage(String method) throws Exception {
		if (!checkDeviceLoggonUser()) {
			return;
		}

		if (createNewChat() == null) {
			return;
		}

		ConnectBean connect = new ConnectBean();
		connect.setDevice(equipCode);
		connect.setFromUser(pUSERID);
		connect.setMethod(method);

		StreamXMLBean xml = new StreamXMLBean();
		xml.setConnect(connect);
		newchat.sendMessage(XStreamUtil.convertBeanToXML(xml));
	}

	/**
	 * 获取设备登陆云端用户
	 */
	protected class MyAsyncTaskGetLoggonUserOnDevice extends
			AsyncTask<Void, Void, Boolean> {

		/**
		 * The JSON is parsed on the worker thread and read in onPostExecute on the main thread.
		 */
		private JSONObject jsonObject;

		/**
		 * Returns false only when the HTTP reply cannot be parsed as JSON. A reply with any result
		 * code still returns true and is judged in onPostExecute.
		 */
		protected Boolean doInBackground(Void... arg0) {
			String result = HttpUtils.executeHttpGet("http://www.api.example/rest/device/loggonUserByDevice", "deviceSerial="+equipCode);
			try {
				jsonObject = new JSONObject(result);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					// A "result" of "200" makes data.id the new toUser. That assignment has to
					// come before both sends, since each one checks toUser first. The connect
					// message goes out before the first page query.
					if (jsonObject.getString("result").equals("200")) {
						jsonObject = jsonObject.getJSONObject("data");
						toUser = jsonObject.getString("id");
						System.out.println("device user:" + toUser);
						sendConnectMessage("1");
						sendQueryCheckListMessage();
					}else{
						// Any other result code gives the same toast as a reply that could not be
						// parsed.
						Toast.makeText(SampleListActivity.this, "设备未登陆云端!", Toast.LENGTH_SHORT).show();		
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(SampleListActivity.this, "设备未登陆云端!", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
