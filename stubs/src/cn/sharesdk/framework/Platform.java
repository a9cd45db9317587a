// Stand-in for ShareSDK's cn.sharesdk.framework.Platform: share() logs what would be sent and reports by a toast.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public abstract class Platform {

	public static class ShareParams {
		public String title;
		public String text;
		public String url;
		public String imagePath;
		public String imageUrl;
		public int shareType;
	}

	private final Context mContext;

	protected Platform(Context context) {
		mContext = context;
	}

	public abstract String getName();

	public void share(ShareParams params) {
		Log.i("ShareSDK", getName() + " share: " + params.title + " " + params.url);
		Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
	}
}
