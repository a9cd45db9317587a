// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK: hands out the platforms this stand-in knows (WeChat friends).
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return Wechat.NAME.equals(name) ? new Wechat(context) : null;
	}
}
