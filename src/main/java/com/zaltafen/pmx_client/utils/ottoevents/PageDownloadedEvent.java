package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Posted when a page file has been downloaded.
 */
public class PageDownloadedEvent extends DownloadEvent {

    /**
     * Adds no state; the type alone tells subscribers the page arrived.
     */
    public PageDownloadedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }
}
