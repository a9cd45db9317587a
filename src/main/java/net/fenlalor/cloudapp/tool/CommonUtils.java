/*
 * Assorted helpers shared by the screens. They resolve image addresses against the backend, turn a
 * picked Uri into a readable local path, and decode scaled bitmaps. They also record uploads and
 * look up downloads in the local database, build dialogs and popups, and trim dates and text for
 * display. The methods are independent static calls; getImageUrl, getdownloadPath and
 * getScaleBitmap are also used by the downloader, the image loader and the link opener.
 */
package net.fenlalor.cloudapp.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.fenlalor.cloudapp.cloud.ImageSelectActivity;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.lrr.SettingActivity;

import org.json.JSONObject;

public class CommonUtils {

	public static final SimpleDateFormat FORMAT_YMD = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	public static final SimpleDateFormat FORMAT_M = new SimpleDateFormat("M", Locale.CHINA);
	public static final SimpleDateFormat FORMAT_D = new SimpleDateFormat("d", Locale.CHINA);

	private static final int TITLE_LENGTH = 20;
	private static final int CONTENT_LENGTH = 50;

	/** 聊天文本（表情是普通字符，原样显示） */
	public static CharSequence convertNormalStringToSpannableString(Context context, String text, boolean small) {
		// A null text becomes an empty span. The context and the small flag do not affect the
		// result.
		return new SpannableString(text == null ? "" : text);
	}

	public static int dip2px(Context context, int dip) {
		return ResolutionUtils.dip2px(context, dip);
	}

	/** 目标视图右上角的红点（不带数字），初始隐藏 */
	public static BadgeView getBadgeViewWithoutNum(Context context, View target) {
		// The returned badge stays transparent until show() is called on it.
		return new BadgeView(context, target);
	}

	/** 取出每一项key对应的值 */
	public static String[] getImageInfoList(List<Map<String, Object>> list, String key) {
		// The list must not be null. A row without the key gives a null entry at the same index.
		String[] values = new String[list.size()];
		for (int i = 0; i < values.length; i++) {
			Object v = list.get(i).get(key);
			values[i] = v == null ? null : v.toString();
		}
		return values;
	}

	/** 图片地址补全：完整地址不变，"/"开头的相对后台根，其余经图片服务 */
	public static String getImageUrl(String url) {
		// Null, empty, and absolute http or https addresses are returned unchanged.
		if (url == null || url.length() == 0 || url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		if (url.startsWith("/")) {
			// The leading slash is dropped before appending: "/a/b.jpg" becomes BASE_URL followed
			// by "a/b.jpg".
			return config.BASE_URL + url.substring(1);
		}
		// Any other relative name, such as "x.jpg", is appended to PHOTO_URL.
		return config.PHOTO_URL + url;
	}

	/** 选中内容的本地路径；拿不到文件路径时复制到缓存目录 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file Uri already names a path, so no query is needed.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null,
					null, null);
			// The _data path is used only when the column exists and names an existing file.
			// Otherwise the content is copied.
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null
					&& new File(cursor.getString(0)).isFile()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			// 没有_data列，下面复制
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			String name = uri.getLastPathSegment();
			// The random prefix keeps copies of same-named content apart. getName() strips any
			// directory part from the last path segment.
			File file = new File(context.getCacheDir(), getRandomFileName("") + "_"
					+ (name == null ? "file" : new File(name).getName()));
			in = context.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(file);
			byte[] b = new byte[8192];
			// Copies in 8 KB chunks until read reports the end of the stream.
			for (int n; (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
			}
			in.close();
			out.close();
			return file.getPath();
		} catch (Exception e) {
			// Any failure, including a Uri that cannot be opened, gives null.
			return null;
		} finally {
			// The streams are closed again here so they are released if the copy fails midway. A
			// second close after success does no harm.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				// 忽略
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				// 忽略
			}
		}
	}

	public static Dialog getProgressbarDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		return dialog;
	}

	/** prefix + 时间 + 随机数，不带扩展名 */
	public static String getRandomFileName(String prefix) {
		// The result is the prefix, a 14-digit timestamp to the second, then an unpadded number
		// from 0 to 9999. Two calls in the same second therefore differ only in the random part.
		return prefix + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new java.util.Date())
				+ new Random().nextInt(10000);
	}

	/** 按需缩小解码，图片至少保留width x height；失败返回null */
	public static Bitmap getScaleBitmap(String path, int width, int height) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample size while the next halving still keeps both sides at least the
		// requested size. Example: 2000x1500 with a 720x720 request gives sample 2 and decodes at
		// 1000x750, because the next halving would make the width 500.
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		// Returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile(path, opts);
	}

	/** 云盘页类型(2图片 3附件 4视频 5音频)对应的标签类型 */
	public static int getTagTypebyFileType(int type) {
		// Type 2 and any unknown type fall through to the image tag type.
		switch (type) {
		case 3:
			return GlobalConst.TagRefTypeEnum.ANNEX.getValue();
		case 4:
			return GlobalConst.TagRefTypeEnum.VIDEO.getValue();
		case 5:
			return GlobalConst.TagRefTypeEnum.AUDIO.getValue();
		default:
			return GlobalConst.TagRefTypeEnum.IMAGE.getValue();
		}
	}

	/** 各类型下载的子目录 */
	public static String getdownloadPath(int type) {
		// DownloadService appends this under its download root. Unknown types go to "/other".
		switch (type) {
		case 1:
			return "/note";
		case 2:
			return "/image";
		case 3:
			return "/doc";
		case 4:
			return "/video";
		case 5:
			return "/audio";
		default:
			return "/other";
		}
	}

	/** 记录一次上传：result为"200"时状态1，否则2（可重传） */
	public static void insertUploadInfo(Context context, String path, String type, String groupId,
			String httpResult) {
		// Defaults to 2, so a malformed, null or empty response counts as failed.
		String status = "2";
		try {
			// Status 1 is set only when the response parses as JSON and its result field is the
			// string "200".
			if ("200".equals(new JSONObject(httpResult).getString("result"))) {
				status = "1";
			}
		} catch (Exception e) {
			// 失败
		}
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("name", new File(path).getName());
		row.put("path", path);
		row.put("status", status);
		row.put("type", type == null ? "" : type);
		row.put("time", DateUtil.getCurrentTime());
		row.put("groupId", groupId == null ? "" : groupId);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(row);
		// Inserts a one-row list through a new DBManager created for this call.
		new DBManager(context, config.DATABASE_VERSION).insert(config.TABLE_UPLOAD, rows);
	}

	/** 本地已下载的记录（table_download中id和type相同的行） */
	public static List<Map<String, Object>> isDownloaded(Context context, String id, String type) {
		Map<String, String> where = new HashMap<String, String>();
		where.put("id", id);
		where.put("type", type);
		// Returns the matching rows rather than a boolean.
		return new DBManager(context, config.DATABASE_VERSION).query(config.TABLE_DOWNLOAD, where);
	}

	/** 按所有行的高度设置ListView高度（嵌在滚动视图里时） */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int total = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) measures with an unspecified size, so each row reports its natural
			// height.
			item.measure(0, 0);
			total += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: three rows of 100 px with 2 px dividers give 300 + 2 * 2 = 304.
		params.height = total + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/** 选择图片：拍照(请求码99，存到SD卡根目录capture_tmpimage.jpg)或从相册选择后上传到该分组(请求码2) */
	public static void showGetPhotoDialog(final Activity activity, final String groupId, String groupName) {
		new AlertDialog.Builder(activity).setTitle("上传图片")
				.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						// Item 0 is the camera. The photo goes to one fixed file in the storage
						// root, so each capture overwrites the previous one.
						if (which == 0) {
							intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
									.getExternalStorageDirectory(), "capture_tmpimage.jpg")));
							// Request codes 99 and 2 let the activity's result handler tell camera
							// results from album results.
							activity.startActivityForResult(intent, 99);
						} else {
							intent = new Intent(activity, ImageSelectActivity.class);
							intent.putExtra("groupId", groupId);
							activity.startActivityForResult(intent, 2);
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	/** 在anchor下方弹出列表窗口 */
	public static PopupWindow showPopwindowList(View content, View anchor) {
		// The width fills the parent and the height wraps the content. The true flag makes the
		// window focusable.
		PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A transparent background together with outside-touchable lets a tap outside the popup
		// close it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(anchor);
		return popupWindow;
	}

	/** 个人信息（医院）未完善时提示去设置 */
	public static void showPrivateInfoDialog(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle("提示").setMessage("请先完善个人信息（所在医院）")
				.setPositiveButton("去完善", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, SettingActivity.class));
					}
				}).setNegativeButton("取消", null).show();
	}

	public static JSONObject toJson(Map<String, String> map) {
		return new JSONObject(map);
	}

	/** "yyyy-MM-dd HH:mm:ss"只保留日期 */
	public static String toShortDate(String date) {
		if (date == null) {
			return "";
		}
		// Keeps the first 10 characters, which is the yyyy-MM-dd part. Shorter strings are
		// returned whole.
		return date.length() > 10 ? date.substring(0, 10) : date;
	}

	public static String trunkContent(String content) {
		return trunk(content, CONTENT_LENGTH);
	}

	public static String trunkTitle(String title) {
		return trunk(title, TITLE_LENGTH);
	}

	private static String trunk(String s, int max) {
		if (s == null) {
			return "";
		}
		// Example: a 25-character title is cut to 20 characters plus "...", so the result can be
		// up to 3 characters longer than max.
		return s.length() > max ? s.substring(0, max) + "..." : s;
	}
}
