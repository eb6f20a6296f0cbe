package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when an edition download failed.
 */
public class EditionDownloadFailedEvent {
}
