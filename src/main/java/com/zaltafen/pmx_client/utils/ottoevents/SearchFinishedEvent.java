package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.search.SearchResult;

import java.util.List;

/**
 * Event carrying the results of a finished search.
 */
public class SearchFinishedEvent {

    public List<SearchResult> mSearchResults;

    /**
     * The list is stored by reference, so later changes to it show here.
     */
    public SearchFinishedEvent(List<SearchResult> searchResults) {
        mSearchResults = searchResults;
    }
}
