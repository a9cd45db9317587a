/*
 * Task-manager screen with two tabs that list upload and download records read from the
 * table_upload and table_download database tables. setDisplayMode switches which list is visible
 * and stores the choice in currentMode. The title bar's clear button uses currentMode to decide
 * which list and table to empty after confirmation. Tapping a download opens it: notes go to
 * NoteDetailActivity, and other files go to an ACTION_VIEW intent chosen by their type.
 */
package net.fenlalor.cloudapp.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.home.BaseActivity;

public class UpDownLoadActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout returnBack;
	private TextView titleName;
	private LinearLayout titleRightButton;
	private TextView uploadTag;
	private TextView downloadTag;
	private ListView upLoadView;
	private ListView downLoadView;
	
	private ListViewLoadAdapter upLoadAdapter;
	private ListViewLoadAdapter downLoadAdapter;
	
	/**
	 * 0 while the upload tab is shown and 1 for the download tab. The clear dialog reads it.
	 */
	private int currentMode;
	
	private List<Map<String,Object>> upLoadList = new ArrayList<Map<String,Object>>();
	private List<Map<String,Object>> downLoadList = new ArrayList<Map<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up_down_load);
		
		// The database helper must exist before initView runs, because initView queries both
		// tables through it.
		dbManager = new DBManager(this, config.DATABASE_VERSION);
		
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(upLoadList != null){
			upLoadList.clear();
			upLoadList = null;
		}
		if(downLoadList != null){
			downLoadList.clear();
			downLoadList = null;
		}
	}

	private void initView(){
		returnBack = (LinearLayout)findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		titleName = (TextView)findViewById(R.id.title_value);
		titleName.setText("任务管理器");
		titleRightButton = (LinearLayout)findViewById(R.id.right_button);
		((Button)titleRightButton.getChildAt(0)).setText("清空");
		((Button)titleRightButton.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
		titleRightButton.setVisibility(View.VISIBLE);
		titleRightButton.setOnClickListener(this);
		
		uploadTag = (TextView) findViewById(R.id.upload_tag);
		uploadTag.setOnClickListener(this);
		downloadTag = (TextView) findViewById(R.id.download_tag);
		downloadTag.setOnClickListener(this);
		
		upLoadView = (ListView)findViewById(R.id.upload_listview);
		// Tapping an upload row does nothing.
		upLoadView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});
		
		downLoadView = (ListView)findViewById(R.id.download_listview);
		downLoadView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Records of type 1 are notes. They open NoteDetailActivity with their id, title
				// and content, plus fromPage set to "download". Every other type is treated as a
				// file stored at its "path".
				int type = Integer.parseInt(downLoadList.get(position).get("type").toString());
				if(type == 1){
					Intent intent = new Intent();
					intent.putExtra("noteId",downLoadList.get(position).get("id").toString());
					intent.putExtra("noteTitle",downLoadList.get(position).get("name").toString());
					intent.putExtra("contentValue",downLoadList.get(position).get("contentValue").toString());
					intent.putExtra("fromPage", "download");
					intent.setClass(UpDownLoadActivity.this, NoteDetailActivity.class);
					UpDownLoadActivity.this.startActivity(intent);
				}else{
					String path = downLoadList.get(position).get("path").toString();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The MIME type follows the record type: 2 for image, 4 for video, 5 for audio
					// and 3 for any type.
					if(type == 2){
						intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
					}else{
						if(type == 4){
							intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
						}else if(type == 5){
							intent.setDataAndType(Uri.fromFile(new File(path)), "audio/*");
						}else if(type == 3){
							intent.setDataAndType(Uri.fromFile(new File(path)), "*/*");
						}
					}
					UpDownLoadActivity.this.startActivity(intent);
				}
			}
		});
		
		// The query results replace the empty lists created with the activity. Each adapter gets
		// the list it displays plus its mode: 0 for uploads, 1 for downloads.
		upLoadList = dbManager.query("table_upload", null);
		upLoadAdapter = new ListViewLoadAdapter(this, upLoadList, 0);
		upLoadView.setAdapter(upLoadAdapter);
		
		downLoadList = dbManager.query("table_download", null);
		downLoadAdapter = new ListViewLoadAdapter(this, downLoadList, 1);
		downLoadView.setAdapter(downLoadAdapter);

		// The screen opens on the upload tab.
		setDisplayMode(0);
	}
	/**
	 * Mode 0 highlights the upload tab and shows only the upload list; any other value does the
	 * same for downloads. In both cases each tab gets a new background and text colour, so exactly
	 * one tab looks selected.
	 */
	private void setDisplayMode(int mode){
		if(mode == 0){
			uploadTag.setBackgroundResource(R.drawable.left_border_selected);
			uploadTag.setTextColor(getResources().getColor(R.color.white));
			downloadTag.setBackgroundResource(R.drawable.right_border_normal);
			downloadTag.setTextColor(getResources().getColor(R.color.blue));	
			upLoadView.setVisibility(View.VISIBLE);
			downLoadView.setVisibility(View.GONE);
		}else{
			uploadTag.setBackgroundResource(R.drawable.left_border_normal);
			uploadTag.setTextColor(getResources().getColor(R.color.blue));
			downloadTag.setBackgroundResource(R.drawable.right_border_selected);
			downloadTag.setTextColor(getResources().getColor(R.color.white));
			upLoadView.setVisibility(View.GONE);
			downLoadView.setVisibility(View.VISIBLE);
		}
		currentMode = mode;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
            finish();
            break;
		case R.id.right_button:
			showDialog();
			break;
		case R.id.upload_tag:
			setDisplayMode(0);
			break;
		case R.id.download_tag:
			setDisplayMode(1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clearing needs confirmation; the cancel button closes the dialog without changing anything.
	 */
	private void showDialog(){
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle("确定要清空吗?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the in-memory list and notifies its adapter so the screen empties at
				// once. It then asks dbManager to delete from the matching table with a null
				// condition.
				if(currentMode == 0){
					upLoadList.clear();
					upLoadAdapter.notifyDataSetChanged();
					dbManager.delete("table_upload", null);
				}else{
					downLoadList.clear();
					downLoadAdapter.notifyDataSetChanged();
					dbManager.delete("table_download", null);
				}
			}
		}).setNegativeButton("取消", null).show();
		dialog.show();
	}
	
}
