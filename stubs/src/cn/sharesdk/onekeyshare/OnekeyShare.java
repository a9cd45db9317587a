// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare: a plain chooser dialog of the known platforms.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

public class OnekeyShare {

	private final Platform.ShareParams mParams = new Platform.ShareParams();
	private PlatformListFakeActivity.OnShareButtonClickListener mListener;

	public void setTitle(String title) {
		mParams.title = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		mParams.text = text;
	}

	public void setUrl(String url) {
		mParams.url = url;
	}

	public void setImageUrl(String imageUrl) {
		mParams.imageUrl = imageUrl;
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setSilent(boolean silent) {
	}

	public void setOnShareButtonClickListener(PlatformListFakeActivity.OnShareButtonClickListener listener) {
		mListener = listener;
	}

	/** Lists the platforms; a pick goes to the share-button listener, or else is shared directly. */
	public void show(final Context context) {
		new AlertDialog.Builder(context).setTitle(mParams.title)
				.setItems(new String[] { "微信好友" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Platform platform = ShareSDK.getPlatform(context, Wechat.NAME);
						if (mListener != null) {
							List<Object> checked = new ArrayList<Object>();
							checked.add(platform);
							mListener.onClick(((AlertDialog) dialog).getListView(), checked);
						} else {
							platform.share(mParams);
						}
					}
				}).setNegativeButton("取消", null).show();
	}
}
