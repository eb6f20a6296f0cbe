package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Event carrying the id of the edition whose files are all downloaded.
 */
public class EditionDownloadFinishedEvent {

    public long mEditionId;

    /**
     * Only the id travels with this event, not the edition itself.
     */
    public EditionDownloadFinishedEvent(long editionId) {
        mEditionId = editionId;
    }
}
