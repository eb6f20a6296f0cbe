package com.zaltafen.pmx_client.listener;

import android.widget.ImageView;

/**
 * Told when a bitmap task has set its bitmap on the image view.
 */
public interface BitmapTaskListener {
    /**
     * The listener receives the view that now holds the bitmap, so one listener can serve several
     * views.
     */
    void onBitmapLoaded(ImageView imageView);
}
