package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Posted when a widget file has been downloaded.
 */
public class WidgetDownloadedEvent extends DownloadEvent {

    /**
     * Adds no state; the type alone tells subscribers the widget arrived.
     */
    public WidgetDownloadedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }
}
