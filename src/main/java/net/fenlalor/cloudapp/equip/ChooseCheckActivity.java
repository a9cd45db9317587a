/*
 * Menu screen for one device: it takes equipCode from the launching intent and, on a button press,
 * starts the sample-list, warning or online-control screen, passing that same code under the
 * "equipCode" extra.
 */
package net.fenlalor.cloudapp.equip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;

public class ChooseCheckActivity extends BaseActivity implements OnClickListener {
	private LinearLayout returnBack = null;
	private TextView title = null;
	private String equipCode;
	private Button check = null;
	private Button warning = null;
	private Button control = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_check);
		// Null if the launcher sent no such extra; the value is passed on unchanged, null
		// included.
		equipCode = getIntent().getStringExtra("equipCode");
		initView();

	}

	private void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);

		title = (TextView) findViewById(R.id.title_value);
		title.setText("选择查看");
		
		check = (Button) findViewById(R.id.check);
		check.setOnClickListener(this);

		warning =  (Button) findViewById(R.id.warning);
		warning.setOnClickListener(this);
		
		control = (Button) findViewById(R.id.control);
		control.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each of the three buttons builds a fresh intent without calling finish, so this screen
		// stays on the back stack and returning from a child screen lands here.
		Intent intent;
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.check:
			intent = new Intent(this, SampleListActivity.class);
			intent.putExtra("equipCode",equipCode);
			startActivity(intent);
			break;
		case R.id.warning:
			intent = new Intent(this, EquipWarningActivity.class);
			intent.putExtra("equipCode",equipCode);
			startActivity(intent);
			break;
		case R.id.control:
			intent = new Intent(this, OnlineControlActivity.class);
			intent.putExtra("equipCode",equipCode);
			startActivity(intent);
			break;
		default:
			break;

		}

	}

}
