package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when an edition download was cancelled.
 */
public class EditionDownloadCancelledEvent {
}
