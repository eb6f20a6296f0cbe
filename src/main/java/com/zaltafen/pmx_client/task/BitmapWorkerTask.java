/*
 * Decodes one unencrypted image file on an AsyncTask's background thread and shows it in an
 * ImageView, optionally with a fade-in. A view is tied to its task through the AsyncDrawable it
 * holds. Before starting a new task, callers ask cancelPotentialWork, which cancels a bound task
 * that loads a different path. When decoding ends, onPostExecute sets the bitmap only if the view
 * still exists and still points to this task, then tells the optional listener. A pending task
 * that was replaced therefore never overwrites a newer image.
 */
package com.zaltafen.pmx_client.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.listener.BitmapTaskListener;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes a plain (unencrypted) image file off the UI thread, such as a cover or a page
 * thumbnail. The result is shown only if the ImageView is still bound to this task.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private static final String LOG_TAG = BitmapWorkerTask.class.getSimpleName();

    /**
     * Duration in milliseconds of the transparent-to-bitmap crossfade, passed to
     * TransitionDrawable.startTransition.
     */
    private static final int FADE_IN_DURATION = 200;

    /**
     * A weak reference, so a task still decoding does not keep a recycled or destroyed view alive;
     * if the view was collected, onPostExecute drops the bitmap.
     */
    private final WeakReference<ImageView> mImageViewReference;
    private final boolean mAnimate;
    /**
     * Set on the background thread once the task runs and read from the UI thread by
     * cancelPotentialWork; while it is still null, a bound task counts as loading a different path
     * and gets cancelled.
     */
    private String mImagePath;
    private BitmapTaskListener mListener;

    private BitmapWorkerTask(ImageView imageView, boolean animate) {
        mImageViewReference = new WeakReference<ImageView>(imageView);
        mAnimate = animate;
    }

    public static BitmapWorkerTask create(ImageView imageView) {
        return new BitmapWorkerTask(imageView, false);
    }

    public static BitmapWorkerTask createWithAnimation(ImageView imageView) {
        return new BitmapWorkerTask(imageView, true);
    }

    public void setListener(BitmapTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first argument is used, so execute must be given at least one path.
        mImagePath = params[0];
        try {
            // A missing file is logged and yields null, and BitmapFactory also returns null for
            // data it cannot decode; either way onPostExecute leaves the view unchanged.
            return decodeFile(mImagePath);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, ":: doInBackground ::", e);
            return null;
        }
    }

    /**
     * The finally block closes the stream whether decoding returns or throws.
     */
    private static Bitmap decodeFile(String path) throws FileNotFoundException {
        InputStream inputStream = new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            IOUtils.closeInputStream(inputStream);
        }
    }

    /**
     * Returns null when the view is null, when its drawable is not an AsyncDrawable, or when the
     * object stored there is not a BitmapWorkerTask, so callers treat all three cases as "no task
     * bound".
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                Object task = ((AsyncDrawable) drawable).getBitmapWorkerTask();
                if (task instanceof BitmapWorkerTask) {
                    return (BitmapWorkerTask) task;
                }
            }
        }
        return null;
    }

    /**
     * Returns true when the caller should start a new task. A task already bound to the view is
     * cancelled if it loads another path or has no path yet; the same path already loading gives
     * false.
     */
    public static boolean cancelPotentialWork(String path, ImageView imageView) {
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            String loadingPath = bitmapWorkerTask.mImagePath;
            if (loadingPath == null || !loadingPath.equals(path)) {
                // cancel(true) may interrupt the decoding thread. A cancelled AsyncTask gets
                // onCancelled instead of onPostExecute, so the old path's bitmap is never shown.
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Null once the view has been garbage collected.
        ImageView imageView = mImageViewReference.get();
        // Only the task that the view's AsyncDrawable still points to may set the image.
        if (bitmap != null && imageView != null && this == getBitmapWorkerTask(imageView)) {
            setImageBitmap(imageView, bitmap);
            invokeBitmapLoaded(imageView);
        }
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        // mAnimate is fixed by the factory method: create gives false, createWithAnimation gives
        // true.
        if (mAnimate) {
            setImageBitmapAnimated(imageView, bitmap);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void setImageBitmapAnimated(ImageView imageView, Bitmap bitmap) {
        // The first layer is transparent, so the bitmap fades in from nothing. The task holds no
        // Context, so the BitmapDrawable takes its resources from the application instance.
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                new ColorDrawable(Color.TRANSPARENT),
                new BitmapDrawable(PMXApplication.getInstance().getResources(), bitmap)
        });
        imageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(FADE_IN_DURATION);
    }

    /**
     * The listener is optional and is called only after the image has actually been set.
     */
    private void invokeBitmapLoaded(ImageView imageView) {
        if (mListener != null) {
            mListener.onBitmapLoaded(imageView);
        }
    }

}
