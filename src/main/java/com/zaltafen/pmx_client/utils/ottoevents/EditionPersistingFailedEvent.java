package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a parsed edition could not be stored.
 */
public class EditionPersistingFailedEvent {
}
