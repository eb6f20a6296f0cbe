package com.zaltafen.pmx_client.listener;

import android.view.View;

/**
 * Told once a view has been laid out, so its size can be read.
 */
public interface LayoutPreparedListener {
    /**
     * Passes the view itself, so one listener can serve several views.
     */
    void onLayoutPrepared(View preparedView);
}
