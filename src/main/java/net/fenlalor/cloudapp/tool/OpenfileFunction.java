/*
 * Builds a view Intent for a local file, with a MIME type taken from its extension. getMimeType is
 * also used for links.
 */
package net.fenlalor.cloudapp.tool;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class OpenfileFunction {

	/** 按扩展名选类型打开本地文件；文件不存在返回null */
	public static Intent openFile(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the Intent be started from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), getMimeType(path));
		return intent;
	}

	static String getMimeType(String path) {
		int dot = path.lastIndexOf('.');
		String type = dot < 0 ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
		return type == null ? "*/*" : type;
	}
}
