package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the reader toolbar to scroll to the current page.
 */
public class ScrollToPageEvent {
}
