package net.fenlalor.cloudapp.view.tagselect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry of tag selection for an item (refId, refType): goes on to the system tag list with the
 * same item and closes itself.
 */
public class TagSelectorSelectedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, TagSelectorSystemActivity.class);
		intent.putExtra("refId", getIntent().getStringExtra("refId"));
		intent.putExtra("refType", getIntent().getStringExtra("refType"));
		startActivity(intent);
		finish();
	}
}
