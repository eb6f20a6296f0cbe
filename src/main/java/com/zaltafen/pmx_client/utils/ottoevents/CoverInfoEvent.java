package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Event carrying the description of the cover whose info was requested.
 */
public class CoverInfoEvent {

    public String mDescription;

    /**
     * The description is stored as passed; null is not rejected here.
     */
    public CoverInfoEvent(String description) {
        mDescription = description;
    }
}
