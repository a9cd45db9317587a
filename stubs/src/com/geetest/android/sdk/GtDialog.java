// Stand-in for the Geetest captcha SDK dialog (com.geetest.android.sdk.GtDialog), which no registry serves.
package com.geetest.android.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Shows itself once its listener is set and reports ready. On confirm it hands back
 * geetest_challenge (the given challenge), geetest_validate (MD5 hex of the challenge) and
 * geetest_seccode (validate + "|jordan").
 */
public class GtDialog extends Dialog {

	public interface GtListener {
		void gtResult(boolean success, String result);

		void gtCallReady();

		void closeGt();
	}

	private final String challenge;
	private GtListener listener;

	public GtDialog(Context context, String gt, String challenge, boolean success) {
		super(context);
		this.challenge = challenge;
		setTitle("安全验证");
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText("请点击按钮完成验证");
		layout.addView(text);
		Button confirm = new Button(context);
		confirm.setText("点击验证");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.gtResult(true, result());
			}
		});
		layout.addView(confirm);
		Button close = new Button(context);
		close.setText("取消");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		layout.addView(close);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.closeGt();
			}
		});
	}

	public void setGtListener(GtListener listener) {
		this.listener = listener;
		show();
		listener.gtCallReady();
	}

	private String result() {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(challenge.getBytes("UTF-8"));
			String validate = String.format("%032x", new BigInteger(1, md5));
			JSONObject json = new JSONObject();
			json.put("geetest_challenge", challenge);
			json.put("geetest_validate", validate);
			json.put("geetest_seccode", validate + "|jordan");
			return json.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
