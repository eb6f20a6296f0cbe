package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the reader has removed a page bookmark.
 */
public class BookmarkDeletedEvent {
}
