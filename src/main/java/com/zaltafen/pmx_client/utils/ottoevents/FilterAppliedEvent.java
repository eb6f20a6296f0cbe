package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.FilterParams;

/**
 * Event carrying the filter parameters the user applied.
 */
public class FilterAppliedEvent {

    public FilterParams mFilterParams;

    /**
     * Holds the caller's parameters object by reference, not a copy.
     */
    public FilterAppliedEvent(FilterParams filterParams) {
        mFilterParams = filterParams;
    }
}
