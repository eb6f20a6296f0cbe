package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

/**
 * Event carrying an edition freshly parsed from the server JSON.
 */
public class EditionParsedEvent {

    public Edition mEdition;

    /**
     * Kept by reference as passed; the event does not store it anywhere.
     */
    public EditionParsedEvent(Edition edition) {
        mEdition = edition;
    }
}
