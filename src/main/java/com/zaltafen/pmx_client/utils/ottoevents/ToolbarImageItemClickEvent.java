package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Event carrying the page index of the image clicked in the toolbar.
 */
public class ToolbarImageItemClickEvent {

    public int mPageIndex;

    /**
     * A page index, not an image id; it is stored unchecked.
     */
    public ToolbarImageItemClickEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
