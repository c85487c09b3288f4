/*
 * Each DisplayImage call records which url a view wants. The picture is served at once if the
 * memory LRU has it. Otherwise a Loader runs on a pool of three threads: it tries the file cache,
 * then downloads, stores the bitmap in memory, and posts it to the main thread. There it is set
 * only if the view still wants that url, which keeps views that are reused for other rows correct.
 */
package com.galriren.mz.pay.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载网络图片到 ImageView：先查内存缓存，再查文件缓存，最后下载。
 */
public class ImageLoader {

	/**
	 * The limit is in bytes, one eighth of the largest heap, because sizeOf counts bytes. For
	 * example, a 256 MB heap gives a 32 MB cache.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * Weak keys let discarded views be collected. Each new put replaces the old one, so a reused
	 * view always maps to the last url asked for.
	 */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File cacheDir;

	/**
	 * @param fileCache 是否把下载的图片存到文件缓存
	 */
	public ImageLoader(Context context, boolean fileCache) {
		// With fileCache set to false, cacheDir stays null, cacheFile returns null, and downloads
		// are decoded straight from the stream without being saved.
		cacheDir = fileCache ? new File(context.getCacheDir(), "images") : null;
		if (cacheDir != null && !cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * @param onlyFromCache 为 true 时只从缓存取图，不下载
	 */
	public void DisplayImage(String url, ImageView imageView, boolean onlyFromCache) {
		// A null or empty url leaves both the view and its recorded url untouched.
		if (url == null || "".equals(url)) {
			return;
		}
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.submit(new Loader(url, imageView, onlyFromCache));
	}

	private File cacheFile(String url) {
		// Files are named by the url's hashCode in decimal, which can be negative, for example
		// "-1402".
		return cacheDir == null ? null : new File(cacheDir, String.valueOf(url.hashCode()));
	}

	private Bitmap load(String url, boolean onlyFromCache) {
		File f = cacheFile(url);
		// A cached file that fails to decode falls through to a fresh download.
		if (f != null && f.exists()) {
			Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
			if (b != null) {
				return b;
			}
		}
		// When only the cache is allowed, a miss returns null and the view keeps whatever it
		// shows.
		if (onlyFromCache) {
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			try {
				if (f == null) {
					return BitmapFactory.decodeStream(in);
				}
				// Writes to a temporary file in the same folder and then renames it, so a partial
				// download is never found under the final name.
				File tmp = File.createTempFile("img" + f.getName(), ".tmp", cacheDir);
				try {
					OutputStream out = new FileOutputStream(tmp);
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
					}
					if (tmp.renameTo(f)) {
						return BitmapFactory.decodeFile(f.getAbsolutePath());
					}
					// If the rename fails, the picture is decoded from the temp file, which the
					// finally block then deletes, so nothing is cached this time.
					return BitmapFactory.decodeFile(tmp.getAbsolutePath());
				} finally {
					tmp.delete();
				}
			} finally {
				in.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private class Loader implements Runnable {
		private final String url;
		private final ImageView imageView;
		private final boolean onlyFromCache;

		Loader(String url, ImageView imageView, boolean onlyFromCache) {
			this.url = url;
			this.imageView = imageView;
			this.onlyFromCache = onlyFromCache;
		}

		@Override
		public void run() {
			final Bitmap bitmap = load(url, onlyFromCache);
			if (bitmap == null) {
				return;
			}
			// Stored even when the view has moved on, so a later request for this url hits memory.
			memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 行被复用时，只显示这个 ImageView 最后要的那张图
					if (url.equals(imageViews.get(imageView))) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
