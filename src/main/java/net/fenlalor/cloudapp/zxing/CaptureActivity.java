/*
 * Shows a camera preview and decodes preview frames as QR codes until one succeeds. The camera
 * opens when both the preview surface exists and the activity is resumed, from whichever of
 * surfaceCreated or onResume comes later, and is released in onPause. Frames arrive one at a time
 * through a one-shot preview callback and are decoded off the main thread by DecodeTask with the
 * shared reader. A failed decode asks for the next frame, and a success ends the activity with the
 * text as its result.
 */
package net.fenlalor.cloudapp.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.zxing.camera.open.OpenCameraManager;
import net.fenlalor.cloudapp.zxing.control.BeepManager;

/**
 * QR scanner: shows the camera preview, decodes preview frames until one holds a QR code, then
 * beeps and finishes with RESULT_OK and the code's text in the extra "result".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Non-null exactly while a camera is open: openCamera and closeCamera use null as the closed
	 * state, and onPostExecute checks it so a decode finishing after onPause does not touch a
	 * released camera.
	 */
	private Camera mCamera;
	private SurfaceHolder mHolder;
	private boolean mHasSurface;
	private BeepManager mBeepManager;
	/**
	 * One reader shared by every DecodeTask; its hints are set once in onCreate and its state is
	 * reset after each decode.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_capture);
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(this);
		mBeepManager = new BeepManager(this);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		mReader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the surface does not exist yet, surfaceCreated opens the camera instead, because
		// setPreviewDisplay needs the surface.
		if (mHasSurface) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	private void openCamera() {
		if (mCamera != null) {
			return;
		}
		try {
			// A failure in any step, from opening to starting the preview, lands in the catch,
			// which releases what was opened and leaves mCamera null so a later resume or surface
			// creation tries again.
			mCamera = new OpenCameraManager().build().open();
			mCamera.setPreviewDisplay(mHolder);
			// Rotates only the shown preview; the bytes given to onPreviewFrame keep the sensor's
			// orientation, and a QR code decodes in any rotation.
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();
			// One-shot: only the next frame is delivered, then the callback is cleared until
			// DecodeTask re-arms it after a failed decode.
			mCamera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			closeCamera();
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		new DecodeTask(data, size.width, size.height).execute();
	}

	private class DecodeTask extends AsyncTask<Void, Void, Result> {
		private final byte[] mData;
		private final int mWidth;
		private final int mHeight;

		DecodeTask(byte[] data, int width, int height) {
			mData = data;
			mWidth = width;
			mHeight = height;
		}

		@Override
		protected Result doInBackground(Void... params) {
			// Reads the first width*height bytes of the frame as luminance over the whole frame,
			// with no crop and no mirroring; a 1280x720 preview gives 921600 luminance bytes.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(mData, mWidth, mHeight, 0, 0, mWidth,
					mHeight, false);
			try {
				// decodeWithState keeps the QR-only and UTF-8 hints from onCreate, which the plain
				// decode(image) call would clear.
				return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				return null;
			} finally {
				// Runs on success and failure alike, so each frame starts without state left from
				// the previous one.
				mReader.reset();
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			if (result == null) {
				// Asks for another frame only while the camera is still open.
				if (mCamera != null) {
					mCamera.setOneShotPreviewCallback(CaptureActivity.this);
				}
				return;
			}
			mBeepManager.playBeepSoundAndVibrate();
			Intent data = new Intent();
			data.putExtra("result", result.getText());
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
