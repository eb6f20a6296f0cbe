/*
 * Event value holding one edition id, fixed in the constructor.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class EditionDownloadInitializedEvent {

    private long mEditionId;

    public EditionDownloadInitializedEvent(long editionId) {
        mEditionId = editionId;
    }
}
