package net.fenlalor.cloudapp.cloud;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.tool.ImageLoader;

public class GridViewAdapter extends BaseAdapter {

    /**
     * Shared with the caller; ticking a checkbox writes "stateChoice" straight into these maps.
     */
    private List<Map<String, String>> listDetail;
    private Context context ;

    /**
     * 0 inflates yun_gridview_item and sets images; any other value inflates cloud_tag_item and
     * leaves the image view untouched.
     */
    private int type;
    /**
     * Picks the image for middle cells of type 0: 2 loads the row's "url", 3, 4 and 5 use bundled
     * icons, and other values set nothing.
     */
    private int page;
    private Boolean isCheckBoxNeeded;
    private Intent intent = null;

    public GridViewAdapter(Context context, List<Map<String, String>> listDetail, int page, int type, Boolean isCheckBoxNeeded) {
        this.context = context;
        this.listDetail = listDetail;
        this.type = type;
        this.page = page;
        this.isCheckBoxNeeded = isCheckBoxNeeded;
    }

    public int getCount() {
        return listDetail.size();
    }

    public Object getItem(int position) {
        return listDetail.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if(type == 0) {
            view = mInflater.inflate(R.layout.yun_gridview_item, null);
        }else {
            view = mInflater.inflate(R.layout.cloud_tag_item, null);
        }

        View checkView = view.findViewById(R.id.check_view);
        CheckBox cloudContentCheckBox = (CheckBox) view.findViewById(R.id.cloudContentCheckBox);
        if(isCheckBoxNeeded){
            checkView.setVisibility(View.VISIBLE);
            // The tag carries the position so the listener knows which row map to update.
            cloudContentCheckBox.setTag(position);
            // Only the exact string "true" counts as checked; a missing key or any other value
            // shows the box unchecked.
            if("true".equals(listDetail.get(position).get("stateChoice"))) {
                cloudContentCheckBox.setChecked(true);
            }
            else {
                cloudContentCheckBox.setChecked(false);
            }
            // The listener is attached after setChecked on this newly inflated view, so setting
            // the initial state does not write back to the map.
            cloudContentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int curPosition = Integer.parseInt(buttonView.getTag().toString());
                    if(isChecked) {
                        listDetail.get(curPosition).put("stateChoice", "true");
                    }else {
                        listDetail.get(curPosition).put("stateChoice", "false");
                    }

                }
            });
        }else {
            checkView.setVisibility(View.INVISIBLE);
        }

        ImageView item = (ImageView) view.findViewById(R.id.image);
        if(type == 0) {
            // With 4 items, position 0 gets the group icon, position 3 the add icon, and positions
            // 1 and 2 follow page. With a single item, position 0 is also the last and gets the
            // add icon.
            if((position == 0)&&(listDetail.size() > 1)) {
                item.setBackgroundResource(R.drawable.photo_group_default);
            }
            else if(position == listDetail.size()-1) {
                item.setBackgroundResource(R.drawable.addgroup_blue);
            }
            else {
                if(page == 2) {
                    String url = listDetail.get(position).get("url");
                    item.setTag(url);
                    ImageLoader imageLoader = new ImageLoader(context);
                    imageLoader.DisplayImage(url,item);
                }
                else if(page == 5){
                    item.setBackgroundResource(R.drawable.icon_audio_group);
                }
                else if(page == 4){
                    item.setBackgroundResource(R.drawable.icon_video_group);
                }
                else if(page == 3) {
                    item.setBackgroundResource(R.drawable.icon_attachment_group);
                }
            }
        }

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(listDetail.get(position).get("titleName"));
        if(isCheckBoxNeeded) {
            // In checkbox mode the last cell is GONE, so the add cell is not offered for
            // selection.
            if(position == listDetail.size() - 1 ) {
                view.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
