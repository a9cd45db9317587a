/*
 * A particle edit screen that shows four labelled values handed in by the caller. onCreate copies
 * the particle id, a title type and four value strings from the Intent and then calls initView.
 * initView picks one of two sets of four label strings by title type and prefills the four edit
 * fields. The back control finishes the activity.
 */
package net.fenlalor.cloudapp.equip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;

public class UpdateParticleActivity extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout returnBack = null;
    private TextView title = null;
    
    private LinearLayout finishBtn = null;
    private String particleId;
    /**
     * "0" selects the first label set. Any other value, including a missing extra, selects the
     * second.
     */
    private String titleType;
    
    /**
     * These start as "" but are then replaced by the Intent extras, which are null when absent.
     */
    private String value1Str = "";
    private String value2Str = "";
    private String value3Str = "";
    private String value4Str = "";
    
    private TextView title1 = null;
    private TextView title2 = null;
    private TextView title3 = null;
    private TextView title4 = null;
    
    private EditText value1 = null;
	private EditText value2 = null;
	private EditText value3 = null;
	private EditText value4 = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_particle);
        Intent intent = getIntent();
        particleId = intent.getStringExtra("particleId");
        titleType = intent.getStringExtra("titleType");
        value1Str = intent.getStringExtra("value1");
        value2Str = intent.getStringExtra("value2");
        value3Str = intent.getStringExtra("value3");
        value4Str = intent.getStringExtra("value4");
        initView();
	}
	
	private void initView(){
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title_value);
		title.setText("编辑颗粒");

		// The header's right slot is turned into a "完成" button. Its first child must be a Button,
		// or the casts below throw ClassCastException.
		finishBtn = (LinearLayout) findViewById(R.id.right_button);
		finishBtn.setOnClickListener(this);
		((Button) finishBtn.getChildAt(0)).setText("完成");
		((Button) finishBtn.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
		finishBtn.setVisibility(View.VISIBLE);
		
		title1 = (TextView) findViewById(R.id.title1);
		title2 = (TextView) findViewById(R.id.title2);
		title3 = (TextView) findViewById(R.id.title3);
		title4 = (TextView) findViewById(R.id.title4);
		
		// The label set is chosen by comparing against "0" with the literal first, so a null
		// titleType safely falls to the else branch.
		if ("0".equals(titleType)) {
			title1.setText(R.string.particle_title1_1);
			title2.setText(R.string.particle_title1_2);
			title3.setText(R.string.particle_title1_3);
			title4.setText(R.string.particle_title1_4);
		}else {
			title1.setText(R.string.particle_title2_1);
			title2.setText(R.string.particle_title2_2);
			title3.setText(R.string.particle_title2_3);
			title4.setText(R.string.particle_title2_4);
		}
		
		value1 = (EditText) findViewById(R.id.value1);
		// A null extra shows as an empty field, because TextView treats null text as empty.
		value1.setText(value1Str);
		value2 = (EditText) findViewById(R.id.value2);
		value2.setText(value2Str);
		value3 = (EditText) findViewById(R.id.value3);
		value3.setText(value3Str);
		value4 = (EditText) findViewById(R.id.value4);
		value4.setText(value4Str);
	}

	@Override
	public void onClick(View v) {
		// Only the back control is handled here; any other click goes to default.
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;

		default:
			break;
		}
	}

}
