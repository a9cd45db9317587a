/*
 * Binds rows like SimpleAdapter, then shows or hides each row's lock icon based on its "areaId"
 * compared with the user's area and validation state.
 */
package net.fenlalor.cloudapp.study;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;

public class ExamLockAdapter extends SimpleAdapter{
	private boolean validate = false;
	private List<? extends Map<String, ?>> mData;
	private Context mContext;
	private String areaId;

	public ExamLockAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to,boolean isValidate, String areaId) {
		super(context, data, resource, from, to);
		
		this.areaId = areaId;
		this.validate = isValidate;
		this.mData = data;
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = super.getView(position, convertView, parent);  
		 ImageView iv=(ImageView)v.findViewById(R.id.lock);
		 
		 String myAreaId = (String) mData.get(position).get("areaId");
		 // Every row needs a String "areaId". "-1" and "0" never show the lock. Example with
		 // areaId "5": when validated, row "5" hides it and row "7" shows it; when not validated,
		 // both show it.
		 if(myAreaId.equals("-1") || myAreaId.equals("0")){//公共区域没有锁
			 iv.setVisibility(View.GONE); 
		 }else{
		 	if(validate && mData.get(position).get("areaId").equals(areaId)){//用户已经验证，且为用户的区域
		 		iv.setVisibility(View.GONE); 
		 	}else{
		 		iv.setVisibility(View.VISIBLE); 
		 	}
		 }

		return v;
	}
	
	/**
	 * Takes effect only as rows are bound again, such as after notifyDataSetChanged.
	 */
	public void setValidate(boolean validate) {
		this.validate = validate;
	}

}
