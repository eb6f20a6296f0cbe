package com.zaltafen.pmx_client.listener;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.updaters.CoversUpdater;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.RefreshCoversAdapterEvent;

/**
 * Watches the covers grid:
 * <ul>
 * <li>When the grid comes back to its top it posts {@link AdapterViewSrolledAtTopEvent}; when the
 * user scrolls it away from its top (by finger or fling) it posts
 * {@link AdapterViewSrolledToBottomEvent}. A new layout that leaves the grid away from its top
 * posts nothing.</li>
 * <li>Near the end of the grid, while online, it loads the next page of the category selection's
 * covers (only while the selection has pages left, and never for the downloaded covers), showing
 * the refresh layout's spinner. Once the page is stored it posts
 * {@link RefreshCoversAdapterEvent}, so the grid reloads its covers.</li>
 * </ul>
 */
public class CoversGridOnScrollListener implements AbsListView.OnScrollListener, View.OnTouchListener {

    /**
     * The next page is loaded when no more than this many covers are left below the visible ones.
     */
    private static final int NEXT_PAGE_THRESHOLD = 6;

    private final SwipeRefreshLayout mRefreshLayout;
    private FilterMode mFilterMode;
    private CategorySelection mCategorySelection;
    private CoversUpdater mNextCoversUpdater;

    /**
     * This starts true, as a grid starts at its top. Nothing is posted at start, and the first
     * move away posts.
     */
    private boolean mIsAtTop = true;
    /**
     * The touch and scroll state together tell a user scroll apart from a layout change.
     */
    private boolean mIsTouched;
    private int mScrollState = SCROLL_STATE_IDLE;

    public CoversGridOnScrollListener(SwipeRefreshLayout refreshLayout, FilterMode filterMode) {
        mRefreshLayout = refreshLayout;
        mFilterMode = filterMode;
    }

    public void setCategoryAndFilterMode(CategorySelection categorySelection, FilterMode filterMode) {
        mCategorySelection = categorySelection;
        mFilterMode = filterMode;
    }

    public void setFilterMode(FilterMode filterMode) {
        mFilterMode = filterMode;
    }

    /**
     * Only notes whether a finger is on the grid; the grid handles the touch itself.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mIsTouched = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTouched = false;
                break;
        }
        // Returning false leaves the touch unconsumed, so the grid still scrolls and clicks.
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        handleScrolledAtTopOrAway(isAtTop(view, firstVisibleItem));
        // Take 40 covers with first 28 and 6 visible. The visible end is 34, which is at least 40
        // − 6, so the next page loads.
        loadNextCoversIfNeeded(firstVisibleItem + visibleItemCount, totalItemCount);
    }

    private boolean isAtTop(AbsListView view, int firstVisibleItem) {
        // An empty grid counts as at the top. A first row scrolled partly above the padding does
        // not.
        return firstVisibleItem == 0
                && (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= view.getPaddingTop());
    }

    private void handleScrolledAtTopOrAway(boolean isAtTop) {
        // Events are posted only when the state changes, so each change posts once however many
        // onScroll calls follow.
        if (isAtTop && !mIsAtTop) {
            mIsAtTop = true;
            EventBusProvider.getInstance().post(new AdapterViewSrolledAtTopEvent());
        } else if (!isAtTop && mIsAtTop && isScrolledByUser()) {
            mIsAtTop = false;
            EventBusProvider.getInstance().post(new AdapterViewSrolledToBottomEvent());
        }
    }

    private boolean isScrolledByUser() {
        return mIsTouched || mScrollState != SCROLL_STATE_IDLE;
    }

    private void loadNextCoversIfNeeded(int visibleEnd, int totalItemCount) {
        // An empty grid never loads. onScroll fires many times near the end, and the
        // running-request check keeps it to one request.
        if (totalItemCount > 0 && visibleEnd >= totalItemCount - NEXT_PAGE_THRESHOLD && isNextCoversPageLeft()
                && !isNextCoversRequestRunning() && NetworkHelper.isNetworkAvailable()) {
            requestNextCovers();
        }
    }

    /**
     * The selection keeps its last next link after the last page, so the page numbers decide.
     */
    private boolean isNextCoversPageLeft() {
        // For example, page 2 of 3 loads the next page, but page 3 of 3 does not.
        return mFilterMode != FilterMode.DOWNLOADED && mCategorySelection != null
                && mCategorySelection.mCurrentPageNumber < mCategorySelection.mTotalPages;
    }

    private boolean isNextCoversRequestRunning() {
        return mNextCoversUpdater != null && mNextCoversUpdater.isRunning();
    }

    private void requestNextCovers() {
        mRefreshLayout.setRefreshing(true);
        // A new updater is built per page. It replaces the previous one only after that one has
        // stopped running.
        mNextCoversUpdater = new CoversUpdater(mCategorySelection, createNextCoversUpdateListener());
        mNextCoversUpdater.requestNextUpdate();
    }

    private UpdateListener<CoversContainer> createNextCoversUpdateListener() {
        return new UpdateListener<CoversContainer>() {

            // Nothing is done before the page is stored, as the grid reloads its covers from the
            // database.
            @Override
            public void onJsonParsed(CoversContainer coversContainer) {
            }

            @Override
            public void onDatabaseUpdated(CoversContainer coversContainer) {
                mRefreshLayout.setRefreshing(false);
                EventBusProvider.getInstance().post(new RefreshCoversAdapterEvent());
            }

            @Override
            public void onDatabaseUpdateFailed() {
                mRefreshLayout.setRefreshing(false);
                Toaster.toastLong(R.string.toast_error_persisting_covers_failed);
            }

            @Override
            public void onResponseFailed(String message) {
                mRefreshLayout.setRefreshing(false);
                Toaster.toastLong(R.string.toast_error_fetching_covers, message);
            }

            // The spinner is turned off on every outcome, including when nothing changed.
            @Override
            public void onNothingDidChange() {
                mRefreshLayout.setRefreshing(false);
            }
        };
    }
}
