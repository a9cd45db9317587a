/*
 * Lets the user pick up to four shortcuts from a list fetched from the server, starting from the
 * set the caller passes in. onCreate collects the types of the incoming "existedShortcut" list and
 * counts them. MyAsyncTaskGetShortcutList then loads every shortcut, marks the ones whose id is
 * among those types with isExisted "1", and binds MyAdapter. Row taps flip isExisted while keeping
 * selectedCount at four or less. The finish button returns each row marked "1" under the extra
 * "selectedList" with RESULT_OK.
 */
package net.fenlalor.cloudapp.home;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 快捷方式相关界面
 *
 * @Description 该类实现快捷方式相关功能
 */
public class ShortcutActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout returnBack = null;
    private TextView title = null;
    private LinearLayout finishBtn = null;

    private ListView ListView;
    private MyAdapter mAdapter;
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    /**
     * Starts as the caller's list and is rebuilt from dataList when the user finishes.
     */
    private ArrayList<Map<String, Object>> selectedList = new ArrayList<Map<String, Object>>();
    /**
     * Ids of the caller's shortcuts, matched against each fetched id.
     */
    private ArrayList<String> selectedType = new ArrayList<String>();
    /**
     * Number of rows marked as chosen; the adapter refuses a new check once it reaches 4.
     */
    private int selectedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut);
        // The caller must supply "existedShortcut" as a serializable list of maps with a "type"
        // entry. For example, three entries give selectedCount 3, which leaves room for one more
        // choice.
        selectedList = (ArrayList<Map<String, Object>>) this.getIntent().getSerializableExtra("existedShortcut");
        for (int i = 0; i < selectedList.size(); i++) {
            selectedType.add(selectedList.get(i).get("type").toString());
            selectedCount++;
        }
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch task checks dataList and selectedType for null, so a reply that arrives after
        // this adds no rows.
        if (dataList != null) {
            dataList.clear();
            dataList = null;
        }
        if (selectedList != null) {
            selectedList.clear();
            selectedList = null;
        }
        if (selectedType != null) {
            selectedType.clear();
            selectedType = null;
        }
    }

    private void initView() {
        returnBack = (LinearLayout) this.findViewById(R.id.returnBack);
        returnBack.setOnClickListener(this);

        // 设置头布局的标题
        title = (TextView) this.findViewById(R.id.title_value);
        title.setText("常用功能设置");

        // 完成
        finishBtn = (LinearLayout) this.findViewById(R.id.right_button);
        // The header's right-hand container serves as the finish button; its first child is cast
        // to Button and gets new text and a transparent background.
        finishBtn.setVisibility(View.VISIBLE);
        ((Button) finishBtn.getChildAt(0)).setText("完成");
        ((Button) finishBtn.getChildAt(0)).setBackgroundResource(android.R.color.transparent);

        finishBtn.setOnClickListener(this);

        ListView = (ListView) this.findViewById(R.id.shortcut_list);

        // 异步得到快捷设置相关的信息列表
        new MyAsyncTaskGetShortcutList().execute();
    }

    /**
     * 根据其ID选择不同操作
     *
     * @param v ：当前点击的控件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.returnBack:// 返回键处理
                finish();
                break;
            case R.id.right_button:// 完成按钮点击事件，执行逻辑如下
                // 整合选中的快捷方式列表，并返回到上一个页面
                Intent intent = new Intent();
                selectedList.clear(); // 清除上一个集合，保存新的数据
                // Rows are collected in server order, not in the order the user ticked them.
                for (int i = 0; i < dataList.size(); i++) {
                    if (("1").equals(dataList.get(i).get("isExisted"))) {

                        selectedList.add(dataList.get(i));
                    }
                }

                // The returned maps are the row maps themselves, with type, action, shortcutName,
                // url and isExisted keys.
                intent.putExtra("selectedList", selectedList);
                setResult(RESULT_OK, intent);

                finish();
                break;
        }
    }

    /**
     * 内部类，用来实现ListView布局的适配器
     */
    class MyAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater = null;
        List<Map<String, Object>> dataList;

        public MyAdapter(Context context, List<Map<String, Object>> dataList) {
            this.context = context;
            this.dataList = dataList;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so the image, name and checkbox state are set again from the
                // row's map on every call.
                convertView = inflater.inflate(R.layout.shortcut_list_item, null);
            }

            ImageView headImage = (ImageView) convertView.findViewById(R.id.headimg);
            String imageUrl = dataList.get(position).get("url").toString();

            // A new ImageLoader is created for each bound row.
            ImageLoader imageLoader = new ImageLoader(context);
            imageLoader.DisplayImage(imageUrl, headImage);

            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(dataList.get(position).get("shortcutName").toString());

            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.selected);

            String isExisted = dataList.get(position).get("isExisted").toString();
            if ("1".equals(isExisted)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            // The tap handler covers the whole row and writes the choice back into the row map, so
            // recycled views and the finish button both see it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                        dataList.get(position).put("isExisted", "0");

                        selectedCount--;

                    } else {

                        // With selectedCount at 4, tapping an unchecked row only shows the toast.
                        // Unchecking one first brings the count to 3 and lets the next check
                        // through.
                        if (selectedCount >= 4) {
                            Toast.makeText(ShortcutActivity.this, "最多只能选择四个", Toast.LENGTH_SHORT).show();
                        } else {
                            selectedCount++;
                            checkBox.setChecked(true);
                            dataList.get(position).put("isExisted", "1");
                        }

                    }

                }
            });
            return convertView;
        }
    }

    /**
     * 内部类，用来异步得到快捷设置相关的信息列表<br>
     * JSONArray data:<br>
     * {"shortcutAction":"",//功能动作<br>
     * "shortcutName":"",//功能名称<br>
     * "shortcutThumbnail":"",//缩略图路径<br>
     * "id":""}//id
     */
    protected class MyAsyncTaskGetShortcutList extends
            AsyncTask<Void, Void, Boolean> {
        private JSONObject jsonObject = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            // 请求参数
            String urlBase = "http://www.healthportal.example/rest/user/sysshortcut/";
            // The request carries no parameters. Any exception from the request or the parse makes
            // the result false.
            String urlParams = "";
            try {
                String resultData = HttpUtils.executeHttpGet(urlBase, urlParams);
                jsonObject = new JSONObject(resultData);
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            boolean bRes = success;
            try {

                // jsonObject is null whenever doInBackground failed, so these checks stop before
                // it is read.
                if (!bRes || jsonObject == null || !jsonObject.getString("result").equals("200"))//获取消息失败
                {
                    return;
                } else {
                    // The data field is read as a string and then parsed as an array.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                    for (int i = 0; i < jsonArray.length(); i++) {

                        // jsonObject is reused for each element, overwriting the reply object.
                        jsonObject = jsonArray.getJSONObject(i);
                        Map<String, Object> resultMap = new HashMap<String, Object>();

                        resultMap.put("type", jsonObject.getString("id"));
                        resultMap.put("action", jsonObject.getString("shortcutAction"));
                        resultMap.put("shortcutName",
                                jsonObject.getString("shortcutName"));
                        resultMap.put("url",
                                jsonObject.getString("shortcutThumbnail"));

                        // selectedType and dataList are null only after onDestroy. In that case
                        // rows get no isExisted entry and are not kept.
                        if (selectedType != null) {
                            if (selectedType.contains(jsonObject.getString("id"))) {
                                resultMap.put("isExisted", "1");
                            } else {
                                resultMap.put("isExisted", "0");
                            }
                        }

                        if (dataList != null) {
                            dataList.add(resultMap);
                        }

                    }

                    // The adapter is built only after the whole array is read, so an exception in
                    // the loop leaves the list without one.
                    mAdapter = new MyAdapter(ShortcutActivity.this, dataList);
                    ListView.setAdapter(mAdapter);// 设置listview的适配器
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

}
