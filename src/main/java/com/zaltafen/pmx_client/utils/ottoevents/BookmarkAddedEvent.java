package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the reader has bookmarked a page.
 */
public class BookmarkAddedEvent {
}
