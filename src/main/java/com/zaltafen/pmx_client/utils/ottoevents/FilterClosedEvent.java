package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the filter overlay has closed.
 */
public class FilterClosedEvent {
}
