/*
 * Entry screen of the personal cloud. It inflates a layout of tiles and routes every tile, the
 * back button and the add button to one onClick switch that starts an activity chosen by view id.
 * Four tiles share PhotoActivity and differ only in the number passed to setFlags. The search box
 * opens CommonSearchActivity with searchType 1 as soon as it gains focus. onResume clears that
 * focus so the next tap can fire the listener again.
 */
package net.fenlalor.cloudapp.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.AddNewActivity;
import net.fenlalor.cloudapp.cloud.CollectionActivity;
import net.fenlalor.cloudapp.cloud.CommonSearchActivity;
import net.fenlalor.cloudapp.cloud.NoteListActivity;
import net.fenlalor.cloudapp.cloud.PhotoActivity;

public class CloudFragment extends BackHandledFragment implements View.OnClickListener
{
	public static CloudFragment newInstance() {
		CloudFragment fragment = new CloudFragment();
		return fragment;
	}

	private List<Map<String, Object>> list = null;
	/**
	 * A single intent field is reused by every click branch, and each branch overwrites it before
	 * starting the activity.
	 */
	private Intent intent = null;
	
	private LinearLayout    noteLayout = null;
	private LinearLayout    pictureLayout = null;
	private LinearLayout    videoLayout = null;
	private LinearLayout    audioLayout = null;
	private LinearLayout    attachmentLayout = null;
	private LinearLayout    tagLayout = null;
	private LinearLayout    favoriteLayout = null;
	
	private LinearLayout	addNewBtn = null;
	
	private LinearLayout    returnBack = null;
	private TextView        title = null;
	
	private View rootView;
	
	private EditText search = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// initView looks up every child through rootView, so rootView has to be assigned before it
		// runs.
		rootView = inflater.inflate(R.layout.fragement_cloud, container, false);		
		
		initView();
		return rootView;
	}
	
	@Override
	public void onResume() {
		// A focus listener fires only when focus changes. Clearing focus here means that after
		// returning from search, tapping the box counts as a fresh focus gain.
		search.clearFocus();
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (list != null) {
			list.clear();
			list = null;
		}
	}
	
	private void initView(){
		returnBack = (LinearLayout)rootView.findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView)rootView.findViewById(R.id.title_value);
		title.setText("我的云盘");

		noteLayout = (LinearLayout)rootView.findViewById(R.id.note);
		noteLayout.setOnClickListener(this);
		
		pictureLayout = (LinearLayout)rootView.findViewById(R.id.picture);
		pictureLayout.setOnClickListener(this);
		
		videoLayout = (LinearLayout)rootView.findViewById(R.id.video);
		videoLayout.setOnClickListener(this);
		
		audioLayout = (LinearLayout)rootView.findViewById(R.id.audio);
		audioLayout.setOnClickListener(this);

		attachmentLayout = (LinearLayout)rootView.findViewById(R.id.attachment);
		attachmentLayout.setOnClickListener(this);

		favoriteLayout = (LinearLayout)rootView.findViewById(R.id.favorite);
		favoriteLayout.setOnClickListener(this);
		
		addNewBtn = (LinearLayout)rootView.findViewById(R.id.right_button);
		addNewBtn.setVisibility(View.VISIBLE);
		// This assumes right_button has at least one child view. With no child, getChildAt returns
		// null and this line throws.
		addNewBtn.getChildAt(0).setBackgroundResource(R.drawable.selector_title_right_button);
		addNewBtn.setOnClickListener(this);
		
		// 我的云盘中的搜索
		search = (EditText) rootView.findViewById(R.id.search_value);
		search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus opens the search. Losing focus does nothing.
				if (hasFocus) {
					Intent intent = new Intent(getActivity(), CommonSearchActivity.class);
					// 来自我的云盘
					intent.putExtra("searchType", 1);
					startActivity(intent);
				}
			}
		});
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
    	{
    	case R.id.note:
    		intent = new Intent(this.getActivity(), NoteListActivity.class);
    		startActivity(intent);
			break;
    	case R.id.picture:
    		intent = new Intent(this.getActivity(), PhotoActivity.class);
    		// setFlags replaces the whole flags value with the raw number. For the PhotoActivity
    		// tiles, 2 is picture, 3 is attachment, 4 is video and 5 is audio.
    		intent.setFlags(2);
    		startActivity(intent);
			break;
    	case R.id.video:
    		intent = new Intent(this.getActivity(), PhotoActivity.class);
    		intent.setFlags(4);
    		startActivity(intent);
			break;
    	case R.id.audio:
    		intent = new Intent(this.getActivity(), PhotoActivity.class);
    		intent.setFlags(5);
    		startActivity(intent);
			break;
    	case R.id.attachment:
    		intent = new Intent(this.getActivity(), PhotoActivity.class);
    		intent.setFlags(3);
    		startActivity(intent);
			break;
    	case R.id.favorite:
    		intent = new Intent(this.getActivity(), CollectionActivity.class);
    		startActivity(intent);
			break;
    	case R.id.returnBack:
    		// Back closes the host activity, not just this fragment.
    		getActivity().finish();
    		break;
    	case R.id.right_button:
    		intent = new Intent(this.getActivity(), AddNewActivity.class);
    		startActivity(intent);
    		break;
		}
	}

	@Override
	protected boolean onBackPressed() {
		return false;
	}
}
