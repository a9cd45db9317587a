/*
 * Drives a MediaRecorder from the touch stream. A down creates the directory, a timestamped .amr
 * path and a recorder writing AMR narrow-band from the mic. A move swaps the hint depending on
 * whether the finger is above the button. An up or a cancel stops and releases the recorder, then
 * deletes the file or reports it. mRecorder is null whenever no recording runs, so finishing after
 * a failed start does nothing.
 */
package net.fenlalor.cloudapp.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

import net.fenlalor.cloudapp.config.config;

/**
 * Press and hold to record a voice message into config.RECORD_ROOT_PATH; on release the file path
 * and the length in seconds go to the listener. Releasing above the button cancels; recordings
 * under one second are dropped.
 */
public class RecordButton extends Button {

	public interface OnFinishedRecordListener {
		void onFinishedRecord(String audioPath, int time);
	}

	private OnFinishedRecordListener mListener;
	private MediaRecorder mRecorder;
	private String mPath;
	private long mStart;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("按住 说话");
	}

	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			startRecord();
			break;
		case MotionEvent.ACTION_MOVE:
			setText(event.getY() < 0 ? "松开手指，取消发送" : "松开 结束");
			break;
		case MotionEvent.ACTION_UP:
			// A y below 0 means the finger is above the button's top edge, which cancels.
			finishRecord(event.getY() >= 0);
			break;
		case MotionEvent.ACTION_CANCEL:
			finishRecord(false);
			break;
		}
		// Taking every event keeps the rest of the gesture coming to this button.
		return true;
	}

	private void startRecord() {
		File dir = new File(config.RECORD_ROOT_PATH);
		dir.mkdirs();
		mPath = new File(dir, System.currentTimeMillis() + ".amr").getPath();
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mPath);
			mRecorder.prepare();
			mRecorder.start();
			mStart = SystemClock.elapsedRealtime();
			setText("松开 结束");
		} catch (Exception e) {
			// On any setup failure the recorder is released and set to null, so finishRecord
			// returns early.
			mRecorder.release();
			mRecorder = null;
			Toast.makeText(getContext(), "无法录音", Toast.LENGTH_SHORT).show();
		}
	}

	private void finishRecord(boolean send) {
		setPressed(false);
		setText("按住 说话");
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			send = false;
		}
		mRecorder.release();
		mRecorder = null;
		long millis = SystemClock.elapsedRealtime() - mStart;
		if (send && millis < 1000) {
			Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
			send = false;
		}
		if (!send) {
			new File(mPath).delete();
		} else if (mListener != null) {
			// Seconds are rounded to nearest: 1499 ms gives 1, 1500 ms gives 2.
			mListener.onFinishedRecord(mPath, Math.round(millis / 1000f));
		}
	}
}
