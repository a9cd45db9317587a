/*
 * Fills a GridView with one cell per map in a list, showing an image loaded from the map's "url"
 * entry and text from its "shortcutName" entry. When delete mode is on, each cell's delete icon
 * removes its entry from that same list and resets the grid's column count to the number left, so
 * the cells stay in one row. It then refreshes the adapter. The constructor keeps the caller's
 * list reference, so removals also change the caller's list.
 */
package net.fenlalor.cloudapp.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.tool.ImageLoader;

public class ShortcutAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Map<String, Object>> listDetail;
    /**
     * Unboxed in getView, so it must not be null.
     */
    private Boolean isDeleteNeeded;
    private GridView shortcutView;

    public ShortcutAdapter(Context context, ArrayList<Map<String, Object>> listDetail, GridView shortcutView,
                           Boolean isDeleteNeeded) {
        this.context = context;
        this.listDetail = listDetail;
        this.isDeleteNeeded = isDeleteNeeded;
        this.shortcutView = shortcutView;
    }

    @Override
    public int getCount() {
        return listDetail.size();
    }

    @Override
    public Object getItem(int position) {
        return listDetail.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.shortcut_view_item, null);
        ImageView deleteView = (ImageView) view.findViewById(R.id.shortcut_delete);
        // The position goes on the delete icon as a tag so the click listener reads the index from
        // the clicked view itself.
        deleteView.setTag(position);
        if (isDeleteNeeded) {
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = Integer.parseInt(v.getTag().toString());
                    // Later entries shift down one place; e.g. removing index 1 of three leaves
                    // two entries, and notifyDataSetChanged rebuilds every cell, so each tag gets
                    // its new index.
                    listDetail.remove(position);
                    // Columns equal the item count, so the grid keeps a single row after each
                    // removal.
                    shortcutView.setNumColumns(listDetail.size());
                    ShortcutAdapter.this.notifyDataSetChanged();
                }
            });
        } else {
            deleteView.setVisibility(View.GONE);
        }

        // shortcut_image
        ImageView shortcutImage = (ImageView) view.findViewById(R.id.shortcut_image);
        // Each map needs non-null "url" and "shortcutName" values, because toString is called on
        // them directly.
        String url = listDetail.get(position).get("url").toString();
        ImageLoader imageLoader = new ImageLoader(context);
        imageLoader.DisplayImage(url, shortcutImage);
        // shortcut_name
        TextView shortcutName = (TextView) view.findViewById(R.id.shortcut_name);
        shortcutName.setText(listDetail.get(position).get("shortcutName").toString());
        return view;
    }
}
