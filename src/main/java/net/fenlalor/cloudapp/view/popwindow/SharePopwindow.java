/*
 * Shows a share-menu popup with three buttons and sends each one down a different share path.
 * createPopWindow() replaces any window still showing, places the caller's content view at the
 * top-right of clickOnPopView's window, dims the activity to 0.7 alpha and binds the buttons to
 * onClick(View). The id, type, title and thumbnail setters must run before a button is tapped. The
 * two in-app paths copy those values into Intent extras, and the third builds ShareSDK one-key
 * share URLs from them. The ShareSDK button callback handles WeChat itself, and an AsyncTask posts
 * a text share to the server and reports the result with a toast.
 */
package net.fenlalor.cloudapp.view.popwindow;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.PlatformListFakeActivity;
import cn.sharesdk.wechat.friends.Wechat;

import java.net.URLEncoder;
import java.util.List;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.notice.SendToActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.ShareFriendsSayActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePopwindow extends PopupWindow implements View.OnClickListener,
		PlatformListFakeActivity.OnShareButtonClickListener {

	private String shareTitle;

	private String thumbUrl;

	private Button shareFriend = null;

	private Button shareMoment = null;

	private Button shareOther = null;

	private Activity activity = null;

	private View popupWindow_view = null;

	private View clickOnPopView = null;

	private String shareId = null;

	private String shareType = null;

	/**
	 * Created by createPopWindow(). onClick dismisses it, so that method must have run before any
	 * button is tapped.
	 */
	private PopupWindow popupWindow = null;

	private String imageUrl = "";

	/**
	 * Set by the background task and read later in onPostExecute. It lives on the outer object, so
	 * every task instance shares it.
	 */
	private JSONObject jsonObject = null;

	private String shareContent = "";

	private Intent intent = null;

	public SharePopwindow(Activity activity, View popupWindow_view,
			View clickOnPopView) {
		this.activity = activity;
		this.popupWindow_view = popupWindow_view;
		this.clickOnPopView = clickOnPopView;
	}

	public SharePopwindow(Activity activity, View popupWindow_view,
			View clickOnPopView, String imageUrl) {
		this.activity = activity;
		this.popupWindow_view = popupWindow_view;
		this.clickOnPopView = clickOnPopView;
		this.imageUrl = imageUrl;
	}

	public String getShareTitle() {
		return shareTitle;
	}

	public void setShareTitle(String shareTitle) {
		this.shareTitle = shareTitle;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getShareId() {
		return shareId;
	}

	public void setShareId(String shareId) {
		this.shareId = shareId;
	}

	public String getShareType() {
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

	/**
	 * Chains to the four-argument constructor, then keeps the extra content. The shorter
	 * constructors leave imageUrl and shareContent as empty strings.
	 */
	public SharePopwindow(Activity activity, View popupWindow_view,
			View clickOnPopView, String imageUrl, String content) {
		this(activity, popupWindow_view, clickOnPopView, imageUrl);
		this.shareContent = content;
	}

	@SuppressWarnings("deprecation")
	public PopupWindow createPopWindow() {
		// Dismisses a window left from an earlier call, so repeated calls do not stack popups.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		popupWindow = new PopupWindow(popupWindow_view,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		if (popupWindow.isShowing() && popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		} else {
			popupWindow.setAnimationStyle(R.style.AnimationFade);
			// TOP|RIGHT gravity places the popup relative to the top-right corner of the window
			// that holds clickOnPopView, with a y offset of 0.
			popupWindow.showAtLocation(clickOnPopView, Gravity.TOP
					| Gravity.RIGHT, CommonUtils.dip2px(activity, 0), 0);
		}
		// Overrides the focusable flag passed to the constructor; update() applies the change to
		// the window already showing.
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		WindowManager.LayoutParams params = activity.getWindow()
				.getAttributes();
		params.alpha = 0.7f;
		activity.getWindow().setAttributes(params);
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
						popupWindow = null;
						WindowManager.LayoutParams params = activity
								.getWindow().getAttributes();
						params.alpha = 1f;
						activity.getWindow().setAttributes(params);
					}
				}
				return false;
			}
		});
		// The buttons are looked up and bound on every call, all to this object's onClick(View).
		shareFriend = (Button) popupWindow_view.findViewById(R.id.shareFriend);
		shareFriend.setOnClickListener(this);
		shareMoment = (Button) popupWindow_view.findViewById(R.id.shareMoment);
		shareMoment.setOnClickListener(this);
		shareOther = (Button) popupWindow_view.findViewById(R.id.shareOther);
		shareOther.setOnClickListener(this);
		return popupWindow;
	}

	@Override
	public void onClick(View v) {
		// Fetched up front so each branch can reset alpha to 1 after it dismisses the popup.
		WindowManager.LayoutParams params = activity.getWindow()
				.getAttributes();
		switch (v.getId()) {
		case R.id.shareFriend:
			// The friend share passes id, type and title to SendToActivity. The moment branch
			// below also adds thumbUrl and targets ShareFriendsSayActivity.
			intent = new Intent();
			intent.putExtra("shareId", shareId);
			intent.putExtra("shareType", shareType);
			intent.putExtra("shareTitle", shareTitle);
			intent.setClass(activity, SendToActivity.class);
			activity.startActivity(intent);
			popupWindow.dismiss();
			params.alpha = 1f;
			activity.getWindow().setAttributes(params);
			break;
		case R.id.shareMoment:
			intent = new Intent();
			intent.putExtra("shareId", shareId);
			intent.putExtra("shareType", shareType);
			intent.putExtra("shareTitle", shareTitle);
			intent.putExtra("thumbUrl", thumbUrl);
			intent.setClass(activity, ShareFriendsSayActivity.class);
			activity.startActivity(intent);
			popupWindow.dismiss();
			params.alpha = 1f;
			activity.getWindow().setAttributes(params);
			break;
		case R.id.shareOther:
			popupWindow.dismiss();
			// 分享功能代码
			showShare();
			popupWindow.dismiss();
			params.alpha = 1f;
			activity.getWindow().setAttributes(params);
			break;
		default:
			break;
		}
	}

	/** 一键分享功能实现代码 */
	private void showShare() {
		// Initialises the SDK on every call before the share request is built.
		ShareSDK.initSDK(activity);
		OnekeyShare oks = new OnekeyShare();

		// title标题
		oks.setTitle(activity.getString(R.string.share));
		// 标题的网络链接
		oks.setTitleUrl("http://www.medshare.example/clinic/PageView.action?refId="
				+ shareId + "&refType=" + shareType);
		// url是分享内容的链接
		oks.setUrl("http://www.medshare.example/clinic/PageView.action?refId="
				+ shareId + "&refType=" + shareType);
		// text是分享文本
		oks.setText(shareTitle);
		// imageUrl是图片的网络路径
		oks.setImageUrl(CommonUtils.getImageUrl(thumbUrl));
		// site是分享此内容的网站名称
		oks.setSite(activity.getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.medshare.example");

		// 启动分享GUI
		oks.setSilent(false);
		// Registering this object sends the platform-list button tap to onClick(View, List), which
		// shares to WeChat itself.
		oks.setOnShareButtonClickListener(this);
		oks.show(activity);
	}

	@Override
	public void onClick(View v, List<Object> checkPlatforms) {
		// Only the first checked platform is examined, and only a WeChat platform gets a share
		// call. A null or empty list, or any other platform, does nothing here.
		if (checkPlatforms != null && checkPlatforms.size() > 0) {
			Object o = checkPlatforms.get(0);
			if (o instanceof Wechat) {
				Wechat.ShareParams sp = new Wechat.ShareParams();
				sp.title = "样例站";
				sp.shareType = 4;// 非常重要：一定要设置分享属性
				sp.url = "http://www.medshare.example/clinic/PageView.action?refId="
						+ shareId + "&refType=" + shareType;
				sp.imageUrl = CommonUtils.getImageUrl(thumbUrl);
				// Shares straight through the platform object, not through the one-key UI.
				Platform plat = ShareSDK.getPlatform(activity, Wechat.NAME);
				plat.share(sp);
			}

		}
	}

	/**
	 * Posts a text share to the server's circle endpoint off the UI thread. The caller supplies
	 * the text, while id and type come from the outer fields.
	 */
	protected class MyAsyncTaskShareMoment extends
			AsyncTask<Void, Void, Boolean> {

		/**
		 * Shadows the outer shareContent, so the constructor argument is the text that gets
		 * posted.
		 */
		String shareContent = "";

		public MyAsyncTaskShareMoment(String shareContent) {
			super();
			this.shareContent = shareContent;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The form body carries shareType, shareId and the content URL-encoded as UTF-8.
				// Any exception, including an encoding error or an unparseable reply, makes the
				// task return false.
				String resultData = HttpUtils
						.executeHttpPost(
								"http://www.medshare.example/rest/circle/shareCircle",
								"shareType=" + shareType + "&shareId=" + shareId
										+ "&shareContent=" + URLEncoder.encode(shareContent, "UTF-8"));
				jsonObject = new JSONObject(resultData);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try {
				// On false nothing is shown and the popup stays open. On true, the toast depends
				// on whether result equals the string 200, and the popup is dismissed either way
				// unless reading the JSON throws.
				if (result) {
					if (jsonObject.getString("result").equals("200")) {
						Toast.makeText(
								popupWindow_view.getContext(),
								"分享成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								popupWindow_view.getContext(),
								"分享失败",
								Toast.LENGTH_SHORT).show();
					}
					popupWindow.dismiss();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
}
