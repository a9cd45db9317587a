/*
 * Shows a grid of square image thumbnails, one per piece of an "@@@@"-separated list of image
 * addresses, and opens ImagePagerActivity when a thumbnail is tapped. imgSrc sets the cell count
 * and the thumbnails, while imageUrls is what the pager gets, so the two lists should line up by
 * position.
 */
package net.fenlalor.cloudapp.square;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.study.ImagePagerActivity;
import net.fenlalor.cloudapp.tool.ImageLoader;

public class DetailPicAdapter extends BaseAdapter {

    private Context      mContext;
    private String       imgSrc     = null;
    private String       imageUrls  = null;
    private ImageView    imageView  = null;
    private Intent       intent     = new Intent();
    /**
     * split treats this as a regex, but it has no special characters, so it matches literally.
     */
    private final String TAG_PIC    = "@@@@";
    private int          mScreenWidth;
    private int          mScreenHeight;

    public DetailPicAdapter(Context context, String picSrc, String picUrls) {
        this.mContext = context;
        this.imgSrc = picSrc;
        this.imageUrls = picUrls;
    }

    @Override
    public int getCount() {
        // A null or empty imgSrc gives 0 cells, so getItem is never reached with it.
        return getOccur(imgSrc, TAG_PIC); // 根据分隔符统计一共有多少图片
    }

    @Override
    public String getItem(int position) {
        // The string is re-split on every call, for example "a@@@@b" at position 1 gives "b".
        return imgSrc.split(TAG_PIC)[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The context must be an Activity or this cast throws, and the screen size is read again
        // on every call.
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        mScreenHeight = display.getHeight();
        mScreenWidth = display.getWidth();

        if (convertView == null) {
            imageView = new ImageView(mContext);
            // Each cell is a square a quarter of the screen width wide, for example 270 px on a
            // 1080 px screen.
            imageView.setLayoutParams(new AbsListView.LayoutParams(mScreenWidth / 4, mScreenWidth / 4));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(8, 8, 8, 8);
        } else {
            imageView = (ImageView) convertView;
        }
        // The listener is set again even on recycled views so that it captures this call's
        // position, not the old one.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One intent field is reused for every tap, and each tap overwrites its extras.
                intent.putExtra("image_urls", imageUrls.split(TAG_PIC));
                intent.putExtra("image_descriptions", "");
                intent.putExtra("image_index", position);
                intent.putExtra("shareIds", "");
                intent.putExtra("shareType", GlobalConst.TagRefTypeEnum.CELL.getValue()); // 细胞详情类型
                intent.setClass(mContext, ImagePagerActivity.class); // 查看详情
                mContext.startActivity(intent);
            }
        });
        ImageLoader imgLoader;
        imgLoader = new ImageLoader(mContext);
        imgLoader.DisplayImage(getItem(position), imageView);
        return imageView;
    }

    public static int getOccur(String srcStr, String regex) {
        if (TextUtils.isEmpty(srcStr) || TextUtils.isEmpty(regex)) {
            return 0;
        }
        // Counts pieces, not separators, for example "a@@@@b" gives 2, and trailing empty pieces
        // are dropped by split.
        return srcStr.split(regex).length;
    }
}
