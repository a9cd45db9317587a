package net.fenlalor.cloudapp.view.animation;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import net.fenlalor.cloudapp.R;

/**
 * View动画特效工具类
 * 非动画或补间动画可放在这里实现
 */
public class MyAnimationUtils {
    /**
     * 进场补间动画
     * @param toBottom 为true时使用slide_in_top，否则使用slide_in_bottom
     */
    public static Animation makeInAnimation(Context c, boolean toBottom) {
        Animation mInAnimation;
        // toBottom true loads the slide_in_top resource and false loads slide_in_bottom. Each call
        // loads a new Animation instance.
        if (toBottom) {
            mInAnimation = AnimationUtils.loadAnimation(c, R.anim.slide_in_top);
        } else {
            mInAnimation = AnimationUtils.loadAnimation(c, R.anim.slide_in_bottom);
        }
        // 加速
        mInAnimation.setInterpolator(new AccelerateInterpolator());
        //开始动画的时间
        mInAnimation.setStartTime(currentAnimationTimeMillis());
        return mInAnimation;
    }

    /**
     * 退场补间动画
     * @param toBottom 为true时使用slide_out_top，否则使用slide_out_bottom
     */
    public static Animation makeOutAnimation(Context c, boolean toBottom) {
        Animation mOutAnimation;
        if (toBottom) {
            mOutAnimation = AnimationUtils.loadAnimation(c, R.anim.slide_out_top);
        } else {
            mOutAnimation = AnimationUtils.loadAnimation(c, R.anim.slide_out_bottom);
        }
        // Uses the same accelerate curve and immediate start as makeInAnimation, so the entering
        // and leaving halves match.
        mOutAnimation.setInterpolator(new AccelerateInterpolator());
        mOutAnimation.setStartTime(currentAnimationTimeMillis());
        return mOutAnimation;
    }

    /**
     * Returns the current animation time in milliseconds. This time should be
     * used when invoking
     * {@link Animation#setStartTime(long)}. Refer to
     * {@link android.view.animation.Animation#setStartTime(long)} for more
     * information on how to set the start time of an animation.
     *
     * @return the current animation time in milliseconds
     * @see android.view.animation.Animation#setStartTime(long)
     */
    public static long currentAnimationTimeMillis() {
        // Uses uptimeMillis, the same clock framework animations run on, so a start time set from
        // here lines up with frame times.
        return SystemClock.uptimeMillis();
    }
}
