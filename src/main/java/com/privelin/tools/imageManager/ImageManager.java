package com.privelin.tools.imageManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images by URL into ImageViews. Fetched bitmaps are kept in memory, so a URL is fetched
 * once; a view that has since been asked for another URL is left alone.
 */
public class ImageManager {

	private static ImageManager sInstance;

	private final Context mContext;
	private final Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	/** The URL each view wants now; a view may be recycled for another row before its fetch ends. */
	private final Map<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private ImageManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized ImageManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ImageManager(context);
		}
		return sInstance;
	}

	public void download(final String url, final ImageView view) throws NotInCacheException {
		synchronized (mCache) {
			mWanted.put(view, url);
			Bitmap cached = mCache.get(url);
			if (cached != null) {
				view.setImageBitmap(cached);
				return;
			}
		}
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			throw new NotInCacheException(url);
		}
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					InputStream in = new URL(url).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					LogPlus.w("ImageManager.download : " + url + " " + e);
					return;
				}
				if (bitmap == null) {
					LogPlus.w("ImageManager.download : " + url + " is not an image");
					return;
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mCache) {
							mCache.put(url, bitmap);
							if (url.equals(mWanted.get(view))) {
								view.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		}.start();
	}
}
