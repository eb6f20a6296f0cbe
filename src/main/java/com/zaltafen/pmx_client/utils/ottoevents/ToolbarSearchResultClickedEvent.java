package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.search.SearchResult;

/**
 * Event carrying the search result clicked in the toolbar.
 */
public class ToolbarSearchResultClickedEvent {

    public SearchResult mSearchResult;

    /**
     * The result is stored by reference as passed; null is not rejected.
     */
    public ToolbarSearchResultClickedEvent(SearchResult searchResult) {
        mSearchResult = searchResult;
    }
}
