package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the user reset the filter.
 */
public class FilterResettedEvent {
}
