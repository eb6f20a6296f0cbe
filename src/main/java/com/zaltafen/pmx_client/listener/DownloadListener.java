package com.zaltafen.pmx_client.listener;

import com.zaltafen.pmx_client.models.edition.Widget;

/**
 * Told when a separately requested widget download has ended.
 */
public interface DownloadListener {
    /**
     * Called with the widget whose own file download has ended.
     */
    void onWidgetDownloaded(Widget widget);
}
