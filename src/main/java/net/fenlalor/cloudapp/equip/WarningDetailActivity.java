/*
 * A read-only screen that shows a warning's time, code and reason in three text views, taken from
 * Intent string extras; the back control closes it.
 */
package net.fenlalor.cloudapp.equip;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;

public class WarningDetailActivity extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout returnBack = null;
    private TextView title = null;
    
    private String time;
    private String code;
    private String reason;
    
    private TextView timeView;
    private TextView codeView;
    private TextView reasonView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning_detail);
        
        // The extras are read before initView, which writes them into the views. A missing extra
        // shows as empty text.
        time = this.getIntent().getStringExtra("time");
        code = this.getIntent().getStringExtra("code");
        reason = this.getIntent().getStringExtra("reason");
        initView();
	}

	private void initView() {
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title_value);
		title.setText("告警详细");
		
		timeView = (TextView) findViewById(R.id.time);
		timeView.setText(time);
		codeView = (TextView) findViewById(R.id.code);
		codeView.setText(code);
		reasonView = (TextView) findViewById(R.id.reason);
		reasonView.setText(reason);
	}

	@Override
	public void onClick(View v) {
		// Only the back control has an action; any other click goes to default.
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;

		default:
			break;
		}
	}

}
