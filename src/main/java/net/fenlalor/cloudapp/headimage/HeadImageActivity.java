/*
 * Crops a chosen photo into a square avatar and uploads it. The file at "filePath" is decoded at a
 * reduced size and shown in ClipView, where the user drags and pinches the image under a fixed
 * square frame. On confirm, the part inside the frame is drawn into a HEAD_SIZE bitmap, written as
 * JPEG to the cache, and uploaded as multipart. The server's url is returned as "url". ClipView's
 * one matrix is shared by drawing, gestures and clip(), so the crop matches what is on screen.
 */
package net.fenlalor.cloudapp.headimage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.HttpUtils;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

/**
 * 头像裁剪：拖动、缩放图片，框内部分裁成正方形上传，返回头像地址(url)。
 */
public class HeadImageActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Side of the uploaded avatar, in pixels.
	 */
	private static final int HEAD_SIZE = 200;
	private ClipView clipView;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_head_image);
		findViewById(R.id.returnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.title_value)).setText("裁剪头像");
		LinearLayout rightButton = (LinearLayout) findViewById(R.id.right_button);
		((Button) rightButton.getChildAt(0)).setText("确定");
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);

		String filePath = getIntent().getStringExtra("filePath");
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the size without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int sample = 1;
		// Doubles the sample size until the longer side divided by it is at most 1024. For
		// example, 4000x3000 goes through 1, 2 and 4, and stops at 4 since 4000/4 = 1000.
		while (Math.max(options.outWidth, options.outHeight) / sample > 1024) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		// An unreadable file closes the screen before a ClipView is created.
		if (bitmap == null) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		clipView = new ClipView(this, bitmap);
		((FrameLayout) findViewById(R.id.clip_layout)).addView(clipView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBack:
			finish();
			break;
		case R.id.right_button:
			// The crop runs on the main thread from the current matrix. Only saving and uploading
			// are done in the background.
			new UploadHeadImageTask(clipView.clip()).execute();
			break;
		}
	}

	private class UploadHeadImageTask extends AsyncTask<Void, Void, String> {
		private Bitmap head;

		public UploadHeadImageTask(Bitmap head) {
			this.head = head;
			// The dialog is shown in the constructor, on the main thread, before execute starts
			// the work.
			progressDialog = ProgressDialog.show(HeadImageActivity.this, null, "正在上传头像...");
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// A fixed cache file name, so each upload overwrites the last one.
				File file = new File(getCacheDir(), "head_image.jpg");
				FileOutputStream out = new FileOutputStream(file);
				head.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setCharset(Charset.forName("UTF-8"));
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				builder.addPart("file", new FileBody(file));
				JSONObject json = new JSONObject(HttpUtils.uploadFiles(config.BASE_URL + "rest/fileUpload/uploadHeadImage", builder.build()));
				// Only result "200" yields data.url. Any other result or exception returns null.
				if ("200".equals(json.getString("result"))) {
					return json.getJSONObject("data").getString("url");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String url) {
			// Dismissed on both paths. A failure leaves the screen open so the user can try again.
			progressDialog.dismiss();
			if (url == null) {
				Toast.makeText(HeadImageActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("url", url);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/** 显示图片和正方形裁剪框，单指拖动、双指缩放图片 */
	private static class ClipView extends View {
		private Bitmap bitmap;
		private Matrix matrix = new Matrix();
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private ScaleGestureDetector scaleDetector;
		private boolean initialized = false;
		/**
		 * Position and pointer count of the previous touch event. They are used to compute drag
		 * deltas.
		 */
		private float lastX, lastY;
		private int lastCount;

		public ClipView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// Scales around the focus point between the fingers, so that point stays fixed
					// on screen.
					matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
							detector.getFocusX(), detector.getFocusY());
					invalidate();
					return true;
				}
			});
		}

		private RectF frame() {
			// A square 80% of the shorter side, centered. For example, 1080x1920 gives side 864,
			// left 108 and top 528.
			float side = Math.min(getWidth(), getHeight()) * 0.8f;
			float left = (getWidth() - side) / 2;
			float top = (getHeight() - side) / 2;
			return new RectF(left, top, left + side, top + side);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			RectF frame = frame();
			// Runs at the first draw with a size, because the view has no width when it is
			// constructed. The larger scale covers the frame: a 1000x500 bitmap with side 864 uses
			// max(0.864, 1.728), which gives 1728x864, centered.
			if (!initialized && getWidth() > 0) {
				// 初始时图片刚好盖住裁剪框并居中
				float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
				matrix.setScale(scale, scale);
				matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
						(getHeight() - bitmap.getHeight() * scale) / 2);
				initialized = true;
			}
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(bitmap, matrix, paint);
			paint.setStyle(Paint.Style.FILL);
			// The area outside the frame is dimmed with four translucent rectangles, then the
			// frame is outlined in white.
			paint.setColor(0x99000000);
			canvas.drawRect(0, 0, getWidth(), frame.top, paint);
			canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
			canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
			canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			canvas.drawRect(frame, paint);
			paint.setColor(Color.BLACK);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			scaleDetector.onTouchEvent(event);
			int count = event.getPointerCount();
			// Drags only when both this event and the previous one have one pointer and no scale
			// is running. After a pinch, the first one-finger move just resets lastX and lastY, so
			// the image does not jump.
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE && count == 1 && lastCount == 1
					&& !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				invalidate();
			}
			lastX = event.getX();
			lastY = event.getY();
			lastCount = count;
			// Returning true keeps the following move and up events coming to this view.
			return true;
		}

		/** 裁剪框内的图片，缩放为HEAD_SIZE见方 */
		public Bitmap clip() {
			RectF frame = frame();
			Bitmap head = Bitmap.createBitmap(HEAD_SIZE, HEAD_SIZE, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(head);
			canvas.drawColor(Color.WHITE);
			// Copies the matrix, shifts it so the frame's top-left corner is the origin, and
			// scales the frame side to HEAD_SIZE. For example, 200/864 ≈ 0.23. Parts the image
			// does not cover stay white.
			Matrix m = new Matrix(matrix);
			m.postTranslate(-frame.left, -frame.top);
			m.postScale(HEAD_SIZE / frame.width(), HEAD_SIZE / frame.height());
			canvas.drawBitmap(bitmap, m, paint);
			return head;
		}
	}
}
