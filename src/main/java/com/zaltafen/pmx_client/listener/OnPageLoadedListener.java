package com.zaltafen.pmx_client.listener;

import android.widget.ImageView;

/**
 * Told whether a page bitmap could be loaded into its view.
 */
public interface OnPageLoadedListener {
    /**
     * Given the view that now shows the loaded bitmap.
     */
    void onPageBitmapLoaded(ImageView imageView);

    void onPageLoadingFailed();
}
