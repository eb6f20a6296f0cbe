package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Event carrying the index of the page clicked in the toolbar.
 */
public class ToolbarPageClickedEvent {

    public int mPageIndex;

    /**
     * The page index is stored as passed; no range is checked.
     */
    public ToolbarPageClickedEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
