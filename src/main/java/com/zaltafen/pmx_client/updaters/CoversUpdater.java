package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistCoversResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistNextCoversResponseTask;

/**
 * Fetches the covers of a category selection page by page. {@link #requestUpdate()} loads the
 * selection's covers URL (its first page, or its date range), {@link #requestNextUpdate()} the
 * page after the one last stored, whose covers are added to those already stored. Either way the
 * selection takes over the page numbers and the next link of the response.
 */
public class CoversUpdater extends BaseUpdater<CoversContainer> {

    private CategorySelection mCategorySelection;

    /**
     * Set by each request and read in createPersistTask when that request's response arrives.
     */
    private boolean mIsNextPage;

    public CoversUpdater(CategorySelection categorySelection, UpdateListener<CoversContainer> updateListener) {
        super(updateListener);
        mCategorySelection = categorySelection;
    }

    public void requestUpdate() {
        mIsNextPage = false;
        // Builds the URL from the selection's stored covers URL (its first page or its date
        // range).
        requestUpdate(mCategorySelection.getCoversUrl());
    }

    /**
     * The selection keeps its last next link after the last page, so callers ask for a next page
     * only while {@code mCurrentPageNumber < mTotalPages}.
     */
    public void requestNextUpdate() {
        mIsNextPage = true;
        // The next link kept on the selection from the last stored response.
        requestUpdate(mCategorySelection.mNextCoversUrl);
    }

    @Override
    protected BasePersistJsonResponseTask<CoversContainer> createPersistTask(
            BaseTask.TaskListener<CoversContainer> taskListener) {
        // The next-page task adds to the stored covers; the other handles the first page of the
        // covers URL.
        return mIsNextPage
                ? new PersistNextCoversResponseTask(mCategorySelection, taskListener)
                : new PersistCoversResponseTask(mCategorySelection, taskListener);
    }
}
