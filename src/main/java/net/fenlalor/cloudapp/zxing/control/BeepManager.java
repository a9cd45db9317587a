/*
 * Gives feedback for a finished scan: a 200 ms beep on the notification stream, only in normal
 * ringer mode, and a 200 ms vibration unless setVibrate(false) was called.
 */
package net.fenlalor.cloudapp.zxing.control;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Plays a short beep (only in normal ringer mode) and, if enabled, vibrates.
 */
public final class BeepManager {

	private final Activity mActivity;
	private boolean mVibrate = true;
	/**
	 * Created on the first beep and kept for later calls.
	 */
	private ToneGenerator mTone;

	public BeepManager(Activity activity) {
		mActivity = activity;
	}

	public void setVibrate(boolean vibrate) {
		mVibrate = vibrate;
	}

	/**
	 * Synchronized so two callers cannot both find mTone null and create two generators.
	 */
	public synchronized void playBeepSoundAndVibrate() {
		AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			if (mTone == null) {
				mTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			}
			mTone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
		}
		if (mVibrate) {
			((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
		}
	}
}
