package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Posted when the thumbnail of a downloaded page has been saved.
 */
public class PageThumbnailCreatedEvent extends DownloadEvent {

    /**
     * Adds no state; the type alone tells subscribers the thumbnail exists.
     */
    public PageThumbnailCreatedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }
}
