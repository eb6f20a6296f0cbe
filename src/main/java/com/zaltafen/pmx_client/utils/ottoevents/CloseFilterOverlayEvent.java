package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the filter overlay to close.
 */
public class CloseFilterOverlayEvent {
}
