package com.zaltafen.pmx_client.listener;

/**
 * Told when a bitmap has been written to disk.
 */
public interface OnBitmapSavedListener {
    /**
     * Carries no path or bitmap, so the caller must know which one was saved.
     */
    void onBitmapSaved();
}
