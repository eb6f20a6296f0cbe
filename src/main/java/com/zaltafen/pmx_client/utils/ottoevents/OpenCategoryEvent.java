package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.Category;

/**
 * Event carrying the category to jump to.
 */
public class OpenCategoryEvent {

    public Category mCategory;

    /**
     * The category is stored by reference as passed; null is not rejected.
     */
    public OpenCategoryEvent(Category category) {
        mCategory = category;
    }
}
