package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Event carrying the error message of a failed edition request.
 */
public class EditionRequestFailedEvent {

    public String mMessage;

    /**
     * The message is stored as passed; there is no null check.
     */
    public EditionRequestFailedEvent(String message) {
        mMessage = message;
    }
}
