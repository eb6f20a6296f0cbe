package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Posted when a page file download failed.
 */
public class PageDownloadFailedEvent extends DownloadEvent {

    /**
     * Adds no state; the type alone tells subscribers the page failed.
     */
    public PageDownloadFailedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }
}
