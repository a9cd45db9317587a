/*
 * Reads the display metrics to pick the nearest of three aspect-ratio codes, convert dip to pixels
 * and return the screen size in pixels.
 */
package net.fenlalor.cloudapp.tool;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class ResolutionUtils {

	/** 屏幕长宽比最接近的一种：43(4:3)、53(5:3)、169(16:9) */
	public static int getScale(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The long side is divided by the short side, so orientation doesn't matter: 1920x1080
		// gives 1.778, nearest 16/9, so 169 is returned.
		float r = (float) Math.max(dm.widthPixels, dm.heightPixels) / Math.max(1, Math.min(dm.widthPixels, dm.heightPixels));
		int[] scales = { 43, 53, 169 };
		float[] ratios = { 4f / 3, 5f / 3, 16f / 9 };
		int best = 0;
		for (int i = 1; i < ratios.length; i++) {
			if (Math.abs(r - ratios[i]) < Math.abs(r - ratios[best])) {
				best = i;
			}
		}
		return scales[best];
	}

	public static int dip2px(Context context, int dip) {
		// Adding 0.5 before the cast rounds to nearest: 3 dip at density 1.5 gives 4.5 + 0.5,
		// which becomes 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
