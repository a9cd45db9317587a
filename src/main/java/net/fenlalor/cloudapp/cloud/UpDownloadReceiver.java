/*
 * Tracks a download's progress and handles what follows it. The constructor creates and shows a
 * horizontal progress dialog at once, so creating the receiver is what puts the dialog on screen.
 * Each result with code 8344 moves that dialog's bar. When progress reaches 100, it dismisses the
 * dialog, posts a notification that leads to UpDownLoadActivity, and tries to open the downloaded
 * file from external storage.
 */
package net.fenlalor.cloudapp.cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.OpenfileFunction;

/**
 * The handler given to the constructor decides which thread onReceiveResult runs on. The dialog it
 * touches should be driven from the thread that created it.
 */
public class UpDownloadReceiver extends ResultReceiver {
	private Context context;
	private ProgressDialog progressDialog;

	/**
	 * The context must be able to show a dialog, because show() is called here rather than when
	 * the first progress result arrives.
	 */
	public UpDownloadReceiver(Context context, Handler handler) {
		super(handler);
		this.context = context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("正在下载...");
		// 设置进度条对话框的样式。风格为长形的
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelling only hides the dialog. Later 8344 results still arrive and still run the
		// completion steps at 100.
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		// 8344: download progress update
		if (resultCode == 8344) {
			// Progress is a percentage. Only a value of exactly 100 finishes the download, so a
			// sender that jumps from 99 to 101 never triggers the notification or the open.
			int progress = resultData.getInt("progress");
			progressDialog.setProgress(progress);
			if (progress == 100) {
				progressDialog.dismiss();
				String fileName = resultData.getString("fileName");
				int type = resultData.getInt("type");
				// The download folder depends on the file type reported by the sender.
				String subDir = CommonUtils.getdownloadPath(type);
				// Relative to external storage. For example, a subDir of "/doc" gives
				// "/fenlalorCloud/doc", and the file opened is
				// <storage>/fenlalorCloud/doc/<fileName>.
				String filePath = "/fenlalorCloud" + subDir;
				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent intent = new Intent(context, UpDownLoadActivity.class);
				// Request code 0 with FLAG_UPDATE_CURRENT makes every completed download reuse one
				// PendingIntent rather than create a new one.
				PendingIntent contentIntent = PendingIntent.getActivity(context,
						0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				Bitmap icon = BitmapFactory.decodeResource(
						context.getResources(),
						R.drawable.ic_launcher);
				Notification.Builder notificationBuilder;
				notificationBuilder = new Notification.Builder(context)
						.setContentTitle(fileName)
						.setTicker("下载完成")
						.setContentText(filePath)
						.setSmallIcon(
								R.drawable.ic_launcher)
						.setWhen(System
								.currentTimeMillis())
						.setContentIntent(
								contentIntent)
						.setLargeIcon(icon);
				Notification mNotification = notificationBuilder
						.getNotification();
				// FLAG_AUTO_CANCEL removes the notification once the user taps it.
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				// A fixed id of 0 means each finished download replaces the previous notification
				// instead of adding another.
				int mNotificationId = 0;
				mNotificationManager
						.notify(mNotificationId, mNotification);
				Intent open = OpenfileFunction.openFile(Environment
						.getExternalStorageDirectory() + filePath + "/" + fileName);
				// openFile may return null, for example when no intent is produced for the file,
				// so the activity is started only when an intent came back.
				if (open != null) {
					context.startActivity(open);
				}
				
			}
		}
	}

}
