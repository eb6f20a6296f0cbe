package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Event carrying the index of the page selected in the reader.
 */
public class PageSelectedEvent {

    public int mPageIndex;

    /**
     * A page index in the reader, not a page or edition id.
     */
    public PageSelectedEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
