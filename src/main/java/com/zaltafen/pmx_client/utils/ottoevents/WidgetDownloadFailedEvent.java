package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Posted when a widget file download failed.
 */
public class WidgetDownloadFailedEvent extends DownloadEvent {

    /**
     * Adds no state; the type alone tells subscribers the widget failed.
     */
    public WidgetDownloadFailedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }
}
