/*
 * Loads bitmaps off the UI thread and sets them on ImageViews. DisplayImage records the latest
 * address for each view and serves hits from a memory cache. On a miss it queues load() on a
 * shared five-thread pool. load() decodes local files directly or downloads into a file cache
 * named by the address's MD5. The result is posted to the main thread and applied only if the view
 * still wants that address. The memory cache, view map and pool are static, so every instance
 * shares them.
 */
package net.fenlalor.cloudapp.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台加载图片（内存+文件缓存），在UI线程设到ImageView上。
 * 地址可以是完整URL、后台相对地址或本地文件路径。
 */
public class ImageLoader {

	/**
	 * Decoding keeps both sides at least this size rather than capping them: a 3000x3000 image
	 * decodes at 750x750.
	 */
	private static final int MAX_SIZE = 720;
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** 每个ImageView最后要显示的地址（列表行复用时丢弃旧结果） */
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * At most five loads run at once. Further requests wait in the pool's queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(5);

	private final File cacheDir;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		if (url == null || url.length() == 0) {
			// Clearing the entry means a load still pending for this view will not set its bitmap.
			imageViews.remove(imageView);
			return;
		}
		// Recorded before the cache check, so a pending load for an earlier address is dropped
		// when it finishes.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url);
				if (loaded == null) {
					return;
				}
				// Cached even if the view has moved on, so the next request for this address is
				// served from memory.
				memoryCache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Views get reused for other rows, and this check stops a slow load for an
						// old address from overwriting a newer image.
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		// An existing local file path is decoded in place and never copied into the cache.
		if (new File(url).isFile()) {
			return CommonUtils.getScaleBitmap(url, MAX_SIZE, MAX_SIZE);
		}
		File file = new File(cacheDir, MD5Util.string2MD5(url));
		if (!file.isFile()) {
			// Each thread writes its own temp file and renames it only when complete. A partial
			// download therefore never appears under the cached name, even when two threads fetch
			// the same address.
			File tmp = new File(cacheDir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
			HttpURLConnection conn = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				cacheDir.mkdirs();
				conn = CloudHttpClient.open(CommonUtils.getImageUrl(url));
				// A non-200 response returns null without caching anything, so a later call tries
				// again.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				in = conn.getInputStream();
				out = new FileOutputStream(tmp);
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;) {
					out.write(b, 0, n);
				}
				in.close();
				out.close();
				tmp.renameTo(file);
			} catch (Exception e) {
				closeQuietly(in);
				closeQuietly(out);
				tmp.delete();
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return CommonUtils.getScaleBitmap(file.getPath(), MAX_SIZE, MAX_SIZE);
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}
	}

	/** 清空内存和文件缓存 */
	public void clearCache() {
		memoryCache.evictAll();
		// Removes only the entries of this instance's cache folder. The view map and pending loads
		// are left as they are.
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
