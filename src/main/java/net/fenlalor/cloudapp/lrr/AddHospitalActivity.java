/*
 * Lets the user create a new unit under a chosen region and hands the server's id and name for it
 * back to the caller. The region starts as the province, city and district read from the
 * "userInfo" preferences and shown in the province label. Tapping the address row opens the
 * province picker, and on return the names and province id are read again from those preferences.
 * The done button checks the region and name, then posts them in a background task whose reply
 * either finishes the screen with RESULT_OK or shows a toast.
 */
package net.fenlalor.cloudapp.lrr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.HttpUtils;

import java.net.URLEncoder;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加单位页面
 * 
 *
 */
public class AddHospitalActivity extends Activity implements View.OnClickListener {

	private LinearLayout returnBack = null;
	private TextView title = null;
	private LinearLayout more = null;// 获取完成按钮
	private EditText hospitalName;
	private View address;
	private TextView province;

	/**
	 * Region ids and names for the new unit. Only chooseProvniceId is checked and sent to the
	 * server; the names only feed the label.
	 */
	private String chooseProvniceId = "";
	private String chooseCityId = "";
	private String chooseDistrictId = "";
	private String chooseProvniceName = "";
	private String chooseCityName = "";
	private String chooseDistrictName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_hospital);
		initView();
	}

	/**
	 * 单位案例前期用户信息，省市区获取
	 */
	private void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);

		title = (TextView) findViewById(R.id.title_value);
		title.setText("添加单位");

		more = (LinearLayout) findViewById(R.id.right_button);
		more.setOnClickListener(this);
		((Button) more.getChildAt(0)).setText("完成");
		more.setVisibility(View.VISIBLE);
		((Button) more.getChildAt(0)).setBackgroundResource(android.R.color.transparent);

		address = findViewById(R.id.address);
		address.setOnClickListener(this);

		province = (TextView) findViewById(R.id.province);

		// 添加单位，出现的省市区
		hospitalName = (EditText) findViewById(R.id.hospital_name);
		// Seeding from the saved profile lets a user who already has a stored region submit
		// without opening the picker.
		SharedPreferences settings = getSharedPreferences("userInfo", MODE_PRIVATE);
		UserModel model = new UserModel(settings);
		chooseProvniceId = model.getProvinceId();
		chooseProvniceName = model.getProvinceName();
		chooseCityId = model.getCityId();
		chooseCityName = model.getCityName();
		chooseDistrictId = model.getDistrictId();
		chooseDistrictName = model.getDistrictName();
		// String.valueOf turns a null province name into the text "null" instead of throwing; the
		// three names are separated by two spaces each.
		province.setText(new StringBuilder(String.valueOf(chooseProvniceName)).append("  ").append(chooseCityName)
				.append("  ").append(chooseDistrictName).toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.address:
			Intent intent = new Intent(AddHospitalActivity.this, ProvniceIdChoiceActivity.class);
			startActivityForResult(intent, 11);
			break;
		case R.id.right_button:
			// A null or empty province id means no region is known, so no request is sent.
			if (chooseProvniceId == null || "".equals(chooseProvniceId)) {
				Toast.makeText(AddHospitalActivity.this, "请选择单位所在地区", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isBlank(hospitalName.getText())) {
				Toast.makeText(AddHospitalActivity.this, "单位名不能为空", Toast.LENGTH_SHORT).show();
			} else {
				// The name is passed as typed; URL-encoding happens in the background task.
				new MyAsyncTaskAddHospital(hospitalName.getText().toString()).execute();
			}
			break;
		case R.id.returnBack:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 11 matches the picker launch in onClick. resultCode is not checked, so the
		// label shows whatever the preferences hold even when the user backed out of the picker.
		if (requestCode == 11) {
			SharedPreferences settings = getSharedPreferences("userInfo", MODE_PRIVATE);
			UserModel model = new UserModel(settings);
			chooseProvniceName = model.getProvinceName();
			chooseCityName = model.getCityName();
			chooseDistrictName = model.getDistrictName();
			province.setText(new StringBuilder(String.valueOf(chooseProvniceName)).append("  ").append(chooseCityName)
					.append("  ").append(chooseDistrictName).toString());
			// Only the province id is refreshed here, since it is the value the create request
			// sends as parent.
			chooseProvniceId = new StringBuilder(String.valueOf(model.getProvinceId())).toString();
		}
	}

	/**
	 * Runs the create request off the UI thread. doInBackground stores the parsed reply in
	 * jsonObject, and onPostExecute reads it on the UI thread.
	 */
	protected class MyAsyncTaskAddHospital extends AsyncTask<Void, Void, Boolean> {
		private String name;
		private JSONObject jsonObject;

		public MyAsyncTaskAddHospital(String name) {
			this.name = name;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String httpUrl = "https://www.medarea.example/rest/area/create";
				// Form body is type=10, then parent set to the province id, then the name as
				// entered, URL-encoded, e.g. "type=10&parent=P&name=N".
				String httpArg = new StringBuilder().append("type=10").append("&parent=").append(chooseProvniceId)
						.append("&name=").append(URLEncoder.encode(name, "UTF-8")).toString();
				String jsonResult = HttpUtils.executeHttpPost(httpUrl, httpArg);
				jsonObject = new JSONObject(jsonResult);

			} catch (Exception e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Toast.makeText(AddHospitalActivity.this, "网络状况不佳，请稍后再试.", Toast.LENGTH_SHORT).show();
				return;
			} else {
				try {
					// Result "200" means the unit was created. jsonObject is replaced by its
					// "data" object, whose id and name go back as the extras "id" and "name".
					// Result "505" shows a toast. Any other code, or a JSONException, leaves the
					// screen open with no message.
					if (jsonObject.getString("result").equals("200")) {
						jsonObject = jsonObject.getJSONObject("data");
						String hospitalId = jsonObject.getString("id");
						String hospitalName = jsonObject.getString("name");
						System.out.println("hospitalId:" + hospitalId + ",name:" + hospitalName);
						Intent intent = new Intent();
						intent.putExtra("id", hospitalId);
						intent.putExtra("name", hospitalName);
						AddHospitalActivity.this.setResult(RESULT_OK, intent);
						finish();
					} else if (jsonObject.getString("result").equals("505")) {
						Toast.makeText(AddHospitalActivity.this, "该单位已存在", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

	}
}
