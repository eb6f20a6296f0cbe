/*
 * Base of the events about one file download; the subclasses add nothing but their type and pass
 * the callable on.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;

/**
 * Event about one file download; it carries the download callable.
 */
public abstract class DownloadEvent {

    public DownloadCallable mDownloadCallable;

    public DownloadEvent(DownloadCallable downloadCallable) {
        mDownloadCallable = downloadCallable;
    }

    /**
     * Asks the stored callable directly, so both checked exceptions come from the callable.
     */
    public long getEditionId() throws EditionNotFoundException, PageNotFoundException {
        return mDownloadCallable.getEditionId();
    }
}
