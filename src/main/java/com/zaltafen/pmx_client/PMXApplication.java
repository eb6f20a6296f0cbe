/*
 * Holds the single application instance, which onCreate sets before it starts the download manager
 * and registers a receiver for connectivity changes. It also builds one shared Volley image loader
 * on first use, backed by an in-memory LRU cache sized in bytes. getImageLoader builds its request
 * queue from sInstance, so its first call needs onCreate to have run. getDisplayMetrics falls back
 * to the system resources until then.
 */
package com.zaltafen.pmx_client;

import android.app.Application;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zaltafen.pmx_client.utils.NetworkChangeReceiver;
import com.zaltafen.pmx_client.utils.download.DownloadManager;

/**
 * The application: a singleton that gives the app's context, display metrics and image loader.
 */
public class PMXApplication extends Application {

    /**
     * The cache budget in bytes, because sizeOf counts each bitmap by its byte count. For example,
     * a 512×512 ARGB_8888 bitmap takes 512·512·4 = 1 MiB, so about four of them fit.
     */
    private static final int IMAGE_CACHE_SIZE = 4 * 1024 * 1024;

    private static PMXApplication sInstance;

    private static ImageLoader sImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that the manager and receiver started below, and every later static getter,
        // already see the instance.
        sInstance = this;
        DownloadManager.instantiate();
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static PMXApplication getInstance() {
        return sInstance;
    }

    /**
     * Works before the application is created too (static initialisers), then from the system's
     * resources.
     */
    public static DisplayMetrics getDisplayMetrics() {
        Resources resources = sInstance != null ? sInstance.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics();
    }

    /**
     * Synchronized so that concurrent first calls build only one queue and one loader.
     */
    public static synchronized ImageLoader getImageLoader() {
        if (sImageLoader == null) {
            RequestQueue queue = Volley.newRequestQueue(sInstance);
            sImageLoader = new ImageLoader(queue, createImageCache());
        }
        return sImageLoader;
    }

    private static ImageLoader.ImageCache createImageCache() {
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(IMAGE_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Without this, LruCache counts each entry as 1, and the 4 MiB limit would turn
                // into a limit of about four million bitmaps.
                return bitmap.getByteCount();
            }
        };
        return new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        };
    }
}
