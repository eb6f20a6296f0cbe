// Stand-in for the app's modified Volley NetworkImageView (reload/immediate flags, loaded listener), on the served ImageLoader.
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.VolleyError;

/**
 * An ImageView that loads its image from a URL through an ImageLoader and tells a listener when
 * the bitmap is shown. It replaces the NetworkImageView class of the served Volley jar.
 */
public class NetworkImageView extends ImageView {
    private static final String LOG_TAG = NetworkImageView.class.getSimpleName();

    public interface OnImageLoadedListener {
        void onImageLoaded(Bitmap imageBitmap);
    }

    /**
     * When true, each layout pass loads the image if it is neither shown nor loading, and a load
     * waits for the first layout (to know the size); when false, only setImageUrl starts a load.
     */
    public boolean mShouldReloadOnLayout = true;

    /**
     * When true, a bitmap the loader answers at once (from its cache) during a layout pass is
     * shown at once; when false, it is shown after that pass (posted), so the listener does not
     * run inside layout.
     */
    public boolean mIgnoreIsImmediate = true;

    private String mUrl;
    private ImageLoader mImageLoader;
    private ImageLoader.ImageContainer mImageContainer;
    private OnImageLoadedListener mOnImageLoadedListener;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        loadImageIfNeeded(false);
    }

    public void setOnImageLoadedListener(OnImageLoadedListener listener) {
        mOnImageLoadedListener = listener;
    }

    private void loadImageIfNeeded(boolean isInLayoutPass) {
        if (mImageLoader == null || (mShouldReloadOnLayout && !isInLayoutPass && !isLaidOut()))
            return;
        if (TextUtils.isEmpty(mUrl)) {
            cancelRequest();
            setImageBitmap(null);
            return;
        }
        if (mImageContainer != null) {
            if (mUrl.equals(mImageContainer.getRequestUrl()))
                return;
            cancelRequest();
            setImageBitmap(null);
        }
        mImageContainer = mImageLoader.get(mUrl, createImageListener(isInLayoutPass), getWidth(), getHeight(), getScaleType());
    }

    private ImageLoader.ImageListener createImageListener(final boolean isInLayoutPass) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isImmediate && isInLayoutPass && !mIgnoreIsImmediate)
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handleLoadedBitmap(response.getBitmap());
                        }
                    });
                else
                    handleLoadedBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley's own NetworkImageView shows its error image here; this one only logs.
                Log.w(LOG_TAG, ":: onErrorResponse :: " + mUrl, error);
            }
        };
    }

    // A null bitmap is the loader's at-once answer for an image still loading.
    private void handleLoadedBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;
        setImageBitmap(bitmap);
        if (mOnImageLoadedListener != null)
            mOnImageLoadedListener.onImageLoaded(bitmap);
    }

    private void cancelRequest() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mShouldReloadOnLayout)
            loadImageIfNeeded(true);
    }

    // A load still running when the view leaves the window is dropped and restarts on return.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadImageIfNeeded(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Volley's own NetworkImageView also cancels a finished load and clears the bitmap on
        // detach; this one keeps a shown bitmap.
        if (mImageContainer != null && mImageContainer.getBitmap() == null)
            cancelRequest();
        super.onDetachedFromWindow();
    }
}
