/*
 * Reuses the multi-select grid but hides the done button, and with it every checkbox, then returns
 * the tapped image's path as "filePath" right away.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * 从相册选择一张图片，返回其路径(filePath)。
 */
public class ImageSelectSingleActivity extends ImageSelectActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rightButton.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra("filePath", imagePaths.get(position));
		setResult(RESULT_OK, data);
		finish();
	}
}
