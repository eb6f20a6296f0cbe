package com.zaltafen.pmx_client.listener;

/**
 * Told when the user zooms a page in or out.
 */
public interface OnInteractionChangedListener {

    /**
     * Only the direction of the change; the zoom level itself is not reported.
     */
    enum ZoomMode {
        ZOOMED_IN,
        ZOOMED_OUT
    }

    void onZoomChanged(ZoomMode zoomMode);
}
