package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Event carrying the edition id of the cover to open.
 */
public class OpenCoverEvent {

    public long mEditionId;

    /**
     * Carries only the edition id; the cover itself is not attached.
     */
    public OpenCoverEvent(long editionId) {
        mEditionId = editionId;
    }
}
