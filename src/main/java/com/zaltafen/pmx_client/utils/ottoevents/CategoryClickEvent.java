package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.CategorySelection;

/**
 * Event carrying the category selection built from the clicked category tree items.
 */
public class CategoryClickEvent {

    /**
     * Kept by reference as passed, so later changes to the selection show here.
     */
    public CategorySelection mCategorySelection;

    public CategoryClickEvent(CategorySelection categorySelection) {
        mCategorySelection = categorySelection;
    }
}
