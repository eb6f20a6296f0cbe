package com.zaltafen.pmx_client.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable that an ImageView shows while its bitmap task runs. It remembers the task,
 * so a later load into the same view can find it and cancel it.
 */
public class AsyncDrawable<T extends AsyncTask> extends BitmapDrawable {

    /**
     * Weak, so this drawable does not keep a finished task alive; once the task is collected, the
     * view has no task to cancel.
     */
    private final WeakReference<T> mBitmapWorkerTaskReference;

    public AsyncDrawable(Resources resources, Bitmap placeholder, T bitmapWorkerTask) {
        super(resources, placeholder);
        mBitmapWorkerTaskReference = new WeakReference<T>(bitmapWorkerTask);
    }

    public T getBitmapWorkerTask() {
        return mBitmapWorkerTaskReference.get();
    }

}
