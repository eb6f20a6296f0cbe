package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Event carrying the id of the edition whose JSON was stored.
 */
public class EditionUpdatedEvent {

    public long mEditionId;

    /**
     * Carries only the edition id; the stored JSON is not attached.
     */
    public EditionUpdatedEvent(long editionId) {
        mEditionId = editionId;
    }
}
