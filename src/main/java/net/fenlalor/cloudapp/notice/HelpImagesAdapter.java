/*
 * Shows the images picked for a help post as a grid, reading them from one of two static lists in
 * SendHelpActivity: SelectedImages for type 0 and SelectedImagesBGD otherwise. Below nine images,
 * a trailing add tile is appended. setIsShowDelete toggles the delete marks, and taps on a mark
 * are passed by position to the DeleteView set through setDeleteView.
 */
package net.fenlalor.cloudapp.notice;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;

/**
 * 求助图片列表适配类
 */
public class HelpImagesAdapter extends BaseAdapter
{
	private Context mContext;
	private boolean isShowDelete;
	private int id=-1;
	private DeleteView deleteView;
	private TextView tipView;
	/**
	 * getCount and getItem read SelectedImagesBGD for any value other than 0, while getView fills
	 * images only for 0 and 1.
	 */
	private int type=-1;//区分类型 ： 0 或 1
	public HelpImagesAdapter(Context context,int type) 
    { 
        this.mContext = context; 
        this.type = type;
    } 
	
	/**
	 * notifyDataSetChanged redraws every tile, so all delete marks follow the new flag.
	 */
	public void setIsShowDelete(boolean isShow,int id)
	{
		this.isShowDelete = isShow;	
		this.id = id;
		notifyDataSetChanged();
	}
	
	public interface DeleteView
	{
		public void delete(int id);
	}
	
	public void setDeleteView(DeleteView deleteView)
	{
		this.deleteView = deleteView;
	}
 
	public class ViewHolder 
	{
		public ImageView helpImage;
		public ImageView deleteView;
	}
	
	@Override
	public int getCount()
	{
		// One extra slot for the add tile is counted until nine images are chosen: 3 images give 4
		// tiles, and 9 give 9 tiles with no add tile.
		if(type==0){
			return SendHelpActivity.SelectedImages.size() == 9 ? 9 : (SendHelpActivity.SelectedImages.size() + 1);
		}
		else{
			return SendHelpActivity.SelectedImagesBGD.size() == 9 ? 9 : (SendHelpActivity.SelectedImagesBGD.size() + 1);
		}
	}
 
	@Override
	public Object getItem(int position) 
	{
		if(type==0){
			return SendHelpActivity.SelectedImages.get(position);
		}else{
			return SendHelpActivity.SelectedImagesBGD.get(position);
		}
		
	}
 
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null; 
		// Views are reused: the holder is stored in the view's tag on the first inflate and read
		// back afterwards.
		if (convertView == null) 
		{ 
			convertView = LayoutInflater.from(this.mContext).inflate(R.layout.study_image_item,
                    null);
			holder = new ViewHolder();
			holder.helpImage = (ImageView) convertView.findViewById(R.id.question_image);
			holder.deleteView = (ImageView)convertView.findViewById(R.id.delete_markView);
			convertView.setTag(holder);
		}
		else{
			 holder = (ViewHolder)convertView.getTag();
		}
		holder.deleteView.setVisibility(isShowDelete?View.VISIBLE : View.GONE);
		// delete receives the tile position, which is also the image's index in the selected list;
		// setDeleteView must be called before a mark is tapped.
		holder.deleteView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Log.i("devtag", "deleteView onClick");
				deleteView.delete(position);
			}
		});
		if(type==0){
			// The position just past the last image is the add tile, which shows the add icon and
			// has its delete mark hidden.
			if (position == SendHelpActivity.SelectedImages.size()) { 
		    	holder.helpImage.setImageBitmap(BitmapFactory.decodeResource( 
		            mContext.getResources(), R.drawable.up_xtx)); 
		    	holder.deleteView.setVisibility(View.GONE);
		    	if (position == 9) { 
		    		holder.helpImage.setVisibility(View.GONE); 
		    	} 
			} 
			else 
			{ 
				holder.helpImage.setImageBitmap(SendHelpActivity.SelectedImages.get(position) 
		            .getBitmap());  
			}
		}else if(type==1){
			if (position == SendHelpActivity.SelectedImagesBGD.size()) { 
		    	holder.helpImage.setImageBitmap(BitmapFactory.decodeResource( 
		            mContext.getResources(), R.drawable.up_bgd)); 
		    	holder.deleteView.setVisibility(View.GONE);
		    	if (position == 9) { 
		    		holder.helpImage.setVisibility(View.GONE); 
		    	} 
			} 
			else 
			{ 
				holder.helpImage.setImageBitmap(SendHelpActivity.SelectedImagesBGD.get(position) 
		            .getBitmap());  
			}
		}
		return convertView;
	}
}
