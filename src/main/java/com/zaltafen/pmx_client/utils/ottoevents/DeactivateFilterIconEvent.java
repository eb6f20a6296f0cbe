package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the kiosk to show the filter icon as not active.
 */
public class DeactivateFilterIconEvent {
}
