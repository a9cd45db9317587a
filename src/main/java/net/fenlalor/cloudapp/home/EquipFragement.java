/*
 * Shows the user's followed devices in a swipeable, pull-to-refresh list and offers a popup menu
 * to add, register or log in a device by QR scan. The list is loaded from a REST endpoint when the
 * view is created, on pull-to-refresh, and after the add or register screens return OK. Each menu
 * entry starts a screen with request code 10, 20 or 30, and onActivityResult routes on those
 * codes. A scan result is parsed and posted by a second task, which reports the outcome in a
 * toast. equipList is shared by the load task, the row click handler and onDestroy, which sets it
 * to null.
 */
package net.fenlalor.cloudapp.home;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.equip.AddEquipActivity;
import net.fenlalor.cloudapp.equip.ChooseCheckActivity;
import net.fenlalor.cloudapp.equip.EquipListAdapter;
import net.fenlalor.cloudapp.equip.RegisterEquipAcrivity;
import net.fenlalor.cloudapp.swipelistview.BaseSwipeListViewListener;
import net.fenlalor.cloudapp.swipelistview.SwipeListView;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.XListView;
import net.fenlalor.cloudapp.zxing.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquipFragement extends BackHandledFragment implements View.OnClickListener, XListView.IXListViewListener {
	private SwipeListView equipListView = null;
	private LinearLayout returnBack = null; 
	private TextView title = null; 
	private LinearLayout moreBtn = null;
	private EquipListAdapter equipListAdapter;
	/**
	 * Each row maps equipId, headImg, equipName, areaName, equipCode and status; the load task
	 * rebuilds it on the UI thread.
	 */
	private List<Map<String, Object>> equipList = new ArrayList<Map<String, Object>>();
	private PopupWindow popupWindow;
	private ListView studyTagView = null; 
	/**
	 * Menu entries for the popup, each with an "id" that the item click handler matches and a
	 * "name" to show.
	 */
	private List<Map<String, String>> listGetTag = new ArrayList<Map<String, String>>();
	private int currentPosition;
	private View clickOnPopView = null;
	/**
	 * Id of the menu entry chosen last, kept as a string such as "1".
	 */
	private String type = "1";
	
    public static EquipFragement newInstance() {
    	EquipFragement fragment = new EquipFragement();
        return fragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragement_equip, container, false);
		initView(view);
		
		// Loading starts at once, so the list stays empty until the task's onPostExecute fills it.
		new MyAsyncTaskGetEquipList().execute();
		
		return view;
	}
	
	@Override 
    public void onDestroy() { 
        super.onDestroy(); 
        // Running tasks check equipList for null before touching it, because it may already be
        // cleared and nulled here.
        if(equipList != null){
        	equipList.clear(); 
        	equipList = null; 
        } 
        if(listGetTag !=null){
        	listGetTag.clear();
        	listGetTag = null;
        }
    } 
	
	private void initView(View view) { 
		returnBack = (LinearLayout) view.findViewById(R.id.returnBack); 
		returnBack.setOnClickListener(this); 
		returnBack.setVisibility(LinearLayout.VISIBLE);
		
		title = (TextView) view.findViewById(R.id.title_value); 
		title.setText("我的设备"); 
		moreBtn = (LinearLayout) view.findViewById(R.id.right_button); 
		moreBtn.setOnClickListener(this);
		((Button)moreBtn.getChildAt(0)).setText("更多");
		moreBtn.getChildAt(0).setBackgroundResource(android.R.color.transparent);
		moreBtn.setVisibility(LinearLayout.VISIBLE);
		//popupWindow显示在moreBtn的下面
		clickOnPopView  = moreBtn;
		
		// The ids "1", "2" and "3" must match the branches in showMenu; the order of adding is the
		// order in the menu, since a click position indexes this list.
		Map<String, String> studyTag = new HashMap<String, String>(); 
		studyTag.put("id", "1"); 
		studyTag.put("name", "添加设备"); 
		listGetTag.add(studyTag); 
		
		Map<String, String> studyTag2 = new HashMap<String, String>(); 
		studyTag2.put("id", "2"); 
		studyTag2.put("name", "注册设备"); 
		listGetTag.add(studyTag2); 
		
		Map<String, String> studyTag3 = new HashMap<String, String>();
		studyTag3.put("id", "3");
		studyTag3.put("name", "扫码登陆");
		listGetTag.add(studyTag3);
		
		equipListView = (SwipeListView) view.findViewById(R.id.listview_equip);
		equipListView.setXListViewListener(this);
		// Only pull-to-refresh is on, which is why onLoadMore does nothing.
		equipListView.setPullLoadEnable(false);
		equipListView.setPullRefreshEnable(true);
		int deviceWidth = this.getResources().getDisplayMetrics().widthPixels;
		// On a 1080px-wide screen with density 3, 70dp is 210px, so the offset is 870px.
		equipListView.setOffsetLeft(deviceWidth - convertDpToPixel(70));
		equipListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				// Positions given here are one higher than the equipList index: position 3 opens
				// equipList[2], and position 0 becomes -1 and is ignored.
				int m_position = position - 1;
				if(m_position >= equipList.size()){
					return;
				}
				
				if(m_position <0){
					return;
				}
				
				currentPosition = m_position;
				Intent intent = new Intent(getActivity(), ChooseCheckActivity.class);
				intent.putExtra("equipCode", equipList.get(m_position).get("equipCode").toString());
				startActivity(intent);
				// The base listener is passed the adjusted list index, not the raw position.
				super.onClickFrontView(m_position);
			}

			@Override
			public void onClickBackView(int position) {
				equipListView.closeOpenedItems();
			}

	        @Override
	        public void onDismiss(int[] reverseSortedPositions) {
	        	
	            // Positions come highest first, so removing one never shifts the index of a lower
	            // one still to be removed.
	            for (int position : reverseSortedPositions) {
	            	equipListAdapter.remove(position);
	            }

	        }
		});
	}
	
	private int convertDpToPixel(int dp) {
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// The product is truncated, e.g. 70dp at density 2.75 gives 192.5, stored as 192.
		int px = (int) (dp * metrics.density);
		return px;
	}
	
	private void onLoad() {
		equipListView.stopRefresh();
		equipListView.stopLoadMore();
		equipListView.setRefreshTime("刚刚");
	}
	
	@Override
	public void onRefresh() {
		// A zero delay still queues the start on the view's message queue instead of running it
		// inside the refresh callback.
		equipListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				new MyAsyncTaskGetEquipList().execute();
			}
		}, 0);
	}

	@Override
	public void onLoadMore() {}
	
	public void showMenu() {
		// A fresh layout and popup are built each time the menu is opened.
		View popupWindow_view = this.getActivity().getLayoutInflater().inflate(R.layout.popwindow_study, null, false); 
		popupWindow = CommonUtils.showPopwindowList(popupWindow_view,clickOnPopView);
		
		// Any touch on the popup content closes it and clears the field; returning false lets the
		// touch carry on to the views inside.
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
		
		studyTagView = (ListView) popupWindow_view.findViewById(R.id.studyPictureTagListView);
		EquipMoreAdapter adapter = new EquipMoreAdapter(getActivity(), listGetTag);
		studyTagView.setAdapter(adapter);
		studyTagView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// The entry's id picks the screen; request codes 10, 20 and 30 are the ones
				// onActivityResult switches on.
				type = listGetTag.get(position).get("id");
 		        
				if("1".equals(type)){
					/* 添加设备 */
		 			Intent intent = new Intent();  
		 			intent.setClass(getActivity(), AddEquipActivity.class);
		 			startActivityForResult(intent, 10);
				}else if("2".equals(type)){
					/* 注册设备 */
		 			Intent intent = new Intent();  
		 			intent.setClass(getActivity(), RegisterEquipAcrivity.class);
		 			startActivityForResult(intent, 20);
				}else if("3".equals(type)){
					/* 扫码登陆*/
					 Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
					 startActivityForResult(openCameraIntent, 30);
				}
				
				popupWindow.dismiss();
			}
		});
	}

	@Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data){ 
        // Results other than OK are ignored, but super is still called for every result.
        if(resultCode == Activity.RESULT_OK){  
            Bundle extras = null; 
            String str = "";
            switch (requestCode) { 
            case 10: 
            	// The old rows are cleared first; the task clears the list again before filling
            	// it.
            	equipList.clear();
            	new MyAsyncTaskGetEquipList().execute();
                break; 
            case 20: 
            	equipList.clear();
            	new MyAsyncTaskGetEquipList().execute();
            	break;
			case 30:
				extras = data.getExtras(); 
				str = extras.getString("result");
				System.out.println("scanResult:"+str);
				// The scan must be non-empty and contain both markers, otherwise a failure toast
				// is shown.
				if(TextUtils.isEmpty(str) || str.indexOf("DeviceLogin:") < 0 || str.indexOf("DeviceSerial:") < 0){
					Toast.makeText(getActivity(), "扫描失败!", Toast.LENGTH_SHORT).show();
					break;
				}
				
				// For "DeviceLogin:ab12,DeviceSerial:X9" the split gives two parts, so randomCode
				// is "ab12" and deviceSerial is "X9"; any other number of parts ends here with no
				// message.
				String[] strArray = str.split(",");
				if(strArray.length != 2){
					break;
				}
				String randomCode = strArray[0].replace("DeviceLogin:", "");
			    String deviceSerial = strArray[1].replace("DeviceSerial:", "");
			    new MyAsyncTaskPutDeviceLoginCode(randomCode,deviceSerial).execute();
			    break;
			default: 
                    break; 
            } 
        } 
        super.onActivityResult(requestCode, resultCode, data);  
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack: getActivity().finish(); break;
		case R.id.right_button: showMenu(); break;
		default: break;
		}
	}
	
	protected class MyAsyncTaskGetEquipList extends AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject;
		@Override
        protected Boolean doInBackground(Void... params) {
            String url = "http://www.medcloud.example/rest/device/focusedDevices";
            String result = HttpUtils.executeHttpGet(url, "");
            try {
				// A response that does not parse as JSON makes this return false, and
				// onPostExecute then only stops the refresh indicator.
				jsonObject = new JSONObject(result);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	if (result) {
        		try {
					// Only a "result" of "200" rebuilds the list; any other value leaves the rows
					// as they were.
					if(jsonObject.getString("result").equals("200")){
						synchronized (EquipFragement.this) {
							if(equipList != null){
								equipList.clear();
							}
							
							JSONArray jsarray = new JSONArray(jsonObject.getString("data"));
							for (int i = 0; i < jsarray.length(); i++) {
								// The field is reused for each array element, so after the loop it
								// no longer holds the whole response.
								jsonObject = jsarray.getJSONObject(i);
								Map<String, Object> equipInfo = new HashMap<String, Object>();
								equipInfo.put("equipId", jsonObject.getString("id"));
								equipInfo.put("headImg", jsonObject.getString("coverUrl"));
								equipInfo.put("equipName", jsonObject.getString("deviceName"));
								equipInfo.put("areaName", jsonObject.getString("areaName"));
								equipInfo.put("equipCode", jsonObject.getString("serial"));
								// Every loaded device starts with status "0".
								equipInfo.put("status", "0");
								if(equipList != null){
									equipList.add(equipInfo);
								}
							}
							// A new adapter is built and set on each load, over the same equipList
							// instance.
							equipListAdapter = new EquipListAdapter(getActivity(), equipList,equipListView);
							equipListView.setAdapter(equipListAdapter);
							onLoad(); //停止加载
						} 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}  
        	}
        	// Runs on every outcome, so the pull-to-refresh header is stopped even after a failed
        	// or rejected load.
        	onLoad(); //停止加载
        	super.onPostExecute(result);
        }
    }
	
	protected class MyAsyncTaskPutDeviceLoginCode extends AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject;
		private String randomCode = "";
		private String deviceSerial = "";
		public MyAsyncTaskPutDeviceLoginCode(String randomCode,String deviceSerial){
			this.randomCode = randomCode;
			this.deviceSerial = deviceSerial;
		}
		@Override
        protected Boolean doInBackground(Void... params) {
			String url = "https://www.medcloud.example/rest/device/putDeviceLoginCode";
			// Both values are joined into a form-style body by plain string concatenation.
			String body = "randomCode="+randomCode+"&deviceSerial="+deviceSerial;
            String result = HttpUtils.executeHttpPost(url, body);
            try {
				jsonObject = new JSONObject(result);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	if(result){
        		try {
					// A non-200 result is thrown so that the catch shows the same failure toast as
					// a parse error; the "msg" text is not shown.
					if(!jsonObject.getString("result").equals("200")) throw new Exception(jsonObject.optString("msg"));
					Toast.makeText(getActivity(), "设备登陆成功!", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(getActivity(), "设备登陆失败!", Toast.LENGTH_SHORT).show();
				}
        	}else{
        		Toast.makeText(getActivity(), "设备登陆失败!", Toast.LENGTH_SHORT).show();
        	}
        }
	}
	
	@Override
	protected boolean onBackPressed() {
		return false;
	}
}
