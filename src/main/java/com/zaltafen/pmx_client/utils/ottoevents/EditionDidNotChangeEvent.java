package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

/**
 * Event carrying the stored edition when the server reported no change.
 */
public class EditionDidNotChangeEvent {

    public Edition mEdition;

    /**
     * The edition is stored by reference as passed; null is not rejected.
     */
    public EditionDidNotChangeEvent(Edition edition) {
        mEdition = edition;
    }
}
