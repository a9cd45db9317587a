/*
 * Builds a view Intent for the first link in a message. It resolves relative addresses against the
 * backend and guesses a MIME type from the path's extension.
 */
package net.fenlalor.cloudapp.tool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OpenUrlFunction {

	/** 打开消息附带的第一个链接（多个以@@@@分隔）；没有链接或没有能打开它的应用时返回null */
	public static Intent openUrl(Context context, String urls) {
		if (urls == null || urls.trim().length() == 0) {
			return null;
		}
		// Only the first of several links joined by "@@@@" is used: "a.pdf@@@@b.jpg" opens a.pdf.
		String url = CommonUtils.getImageUrl(urls.split("@@@@")[0].trim());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String path = Uri.parse(url).getPath();
		intent.setDataAndType(Uri.parse(url), OpenfileFunction.getMimeType(path == null ? "" : path));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			// setData clears the type, so the fallback looks for any app that can view the URL
			// without matching a type.
			intent.setData(Uri.parse(url));
			if (intent.resolveActivity(context.getPackageManager()) == null) {
				return null;
			}
		}
		return intent;
	}
}
