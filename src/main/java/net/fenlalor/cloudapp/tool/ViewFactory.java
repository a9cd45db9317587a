/*
 * Builds banner ImageViews by inflating R.layout.view_banner, whose root is cast to ImageView. One
 * overload fills the view from a URL through ImageLoader. The other decodes a raw resource at
 * reduced size. In both, any exception is logged and yields null, and a missing inflater also
 * yields null, so callers must check the result.
 */
package net.fenlalor.cloudapp.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;

import java.io.InputStream;

import net.fenlalor.cloudapp.R;

public class ViewFactory {

	public static ImageView getImageView(Context context,String url) {
		ImageView imageView = null;
        try {
            LayoutInflater mLayoutInflater = (LayoutInflater)context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            if(mLayoutInflater != null){
                // Inflated without a parent, so the caller attaches the view and supplies its
                // layout params.
                imageView = (ImageView)mLayoutInflater.inflate(R.layout.view_banner,null);
                // Each call creates its own ImageLoader and leaves the loading of the URL to it.
                ImageLoader imageLoader = new ImageLoader(context);
                imageLoader.DisplayImage(url, imageView);
            }
        }catch (Exception e){
            Log.i("cjl","ViewFactory---"+e);
            imageView = null;
        }

		return imageView;
	}
    public static ImageView getImageView(Context context,int id) {
        ImageView imageView = null;
        try {
            LayoutInflater mLayoutInflater = (LayoutInflater)context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            if(mLayoutInflater != null){
                imageView = (ImageView)mLayoutInflater.inflate(R.layout.view_banner,null);
                InputStream is = context.getResources().openRawResource(id);
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                //获取资源图片
                options.inSampleSize = 2;   //宽高设为原来的二分之一
                // Sampling by 2 keeps about a quarter of the pixels, e.g. an 800x600 image decodes
                // to 400x300.
                Bitmap btp =BitmapFactory.decodeStream(is,null,options);
                is.close();
                imageView.setImageBitmap(btp);
            }
        }catch (Exception e){
            Log.i("cjl","ViewFactory---"+e);
            imageView = null;
        }

        return imageView;
    }

}
