package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no topic settings are stored.
 */
public class TopicSettingsNotFoundException extends Exception {

    public TopicSettingsNotFoundException() {
        super("No topic settings found");
    }
}
