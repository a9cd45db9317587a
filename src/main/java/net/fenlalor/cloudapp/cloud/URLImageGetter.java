/*
 * Provides drawables for the images in HTML shown in an EditText. Each image starts as an empty
 * placeholder and is filled in after a background download. The download resolves relative sources
 * against config.BASE_URL, decodes the bitmap, scales it to fit the box, and switches the
 * placeholder's level. It then re-attaches the matching ImageSpan so the text is laid out again at
 * the new size.
 */
package net.fenlalor.cloudapp.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.style.ImageSpan;
import android.widget.EditText;

import java.io.InputStream;
import java.net.URL;

import net.fenlalor.cloudapp.config.config;

/**
 * 笔记中的图片：先返回空白占位图，后台下载完成后替换并重新排版。
 */
public class URLImageGetter implements Html.ImageGetter {
	private Context context;
	private EditText container;

	public URLImageGetter(Context context, EditText container) {
		this.context = context;
		this.container = container;
	}

	@Override
	public Drawable getDrawable(String source) {
		final LevelListDrawable drawable = new LevelListDrawable();
		// Level 0 is transparent and has zero bounds, so the image takes no space until it loads.
		drawable.addLevel(0, 0, new ColorDrawable(Color.TRANSPARENT));
		drawable.setBounds(0, 0, 0, 0);
		// A source starting with "http" is used as is. Otherwise one leading slash is removed and
		// the rest is appended, so "/img/a.png" becomes BASE_URL + "img/a.png".
		final String url = source.startsWith("http") ? source
				: config.BASE_URL + (source.startsWith("/") ? source.substring(1) : source);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// Any network or decode failure returns null, and the placeholder stays empty.
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					return;
				}
				float density = context.getResources().getDisplayMetrics().density;
				// The size is scaled by screen density, then capped to the box's content width.
				// For example, a 400x300 bitmap at density 2 gives 800x600, and with maxWidth 600
				// it becomes 600x450. If the box has no width yet, the cap is skipped.
				int width = (int) (bitmap.getWidth() * density);
				int height = (int) (bitmap.getHeight() * density);
				int maxWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
				if (maxWidth > 0 && width > maxWidth) {
					height = height * maxWidth / width;
					width = maxWidth;
				}
				drawable.addLevel(1, 1, new BitmapDrawable(context.getResources(), bitmap));
				drawable.setLevel(1);
				drawable.setBounds(0, 0, width, height);
				// 重新设置图片所在的span，使编辑框按新尺寸重新排版
				Editable text = container.getText();
				for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
					// Matches by identity, so only spans holding this exact drawable are re-set.
					// Removing a span and setting it again on the same range makes the editor
					// measure it again.
					if (span.getDrawable() == drawable) {
						int start = text.getSpanStart(span);
						int end = text.getSpanEnd(span);
						int flags = text.getSpanFlags(span);
						text.removeSpan(span);
						text.setSpan(span, start, end, flags);
					}
				}
				container.invalidate();
			}
		}.execute();
		return drawable;
	}
}
