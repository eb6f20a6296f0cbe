package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Event carrying the page index of the bookmark clicked in the toolbar.
 */
public class ToolbarBookmarkItemClickEvent {

    public int mPageIndex;

    /**
     * A page index, not a bookmark id; it is stored unchecked.
     */
    public ToolbarBookmarkItemClickEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
