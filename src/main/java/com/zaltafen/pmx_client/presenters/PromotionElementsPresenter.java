package com.zaltafen.pmx_client.presenters;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.PromotionViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseAdapterViewWithHeaderAdapter;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

import java.util.List;

/**
 * The promotion header over the covers grid: a pager of the promotion elements. It shows when
 * there are elements and the covers are not the downloaded ones; the grid then leaves room for it,
 * and it moves up with the grid's content. While the fragment is resumed it turns to the next page
 * every few seconds. Swipes on it turn its pages and do not open the sliding menu.
 */
public class PromotionElementsPresenter {

    /**
     * Wait between automatic page turns, and also before the first turn after the header shows or
     * the fragment resumes.
     */
    private static final int AUTO_SCROLL_INTERVAL_MILLIS = 5000;

    public interface Listener {
        void onHide();

        void onVisibilityHandled(boolean isVisible);
    }

    /**
     * Main looper, so the page turns and the ignore-area registration run on the UI thread, where
     * the views may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so that removeCallbacks in stopAutoScroll finds and drops any pending
     * turn.
     */
    private final Runnable mAutoScrollRunnable = createAutoScrollRunnable();

    private View mPromotionHeader;
    private ViewPager mViewPager;
    private BaseAdapterViewWithHeaderAdapter<?> mGridAdapter;
    private FilterMode mFilterMode;
    private SlidingMenu mSlidingMenu;
    private Listener mListener;

    private int mPromotionHeaderHeight;
    private boolean mIsPromotionHeaderVisible;
    private boolean mIsResumed;
    private boolean mIsViewPagerIgnoredBySlidingMenu;

    public void init(View fragmentLayout, BaseAdapterViewWithHeaderAdapter<?> gridAdapter, PromotionViewPagerAdapter viewPagerAdapter) {
        mPromotionHeader = fragmentLayout.findViewById(R.id.covers_fragment_promotion_header);
        mViewPager = (ViewPager) fragmentLayout.findViewById(R.id.covers_fragment_promotion_view_pager);
        mViewPager.setAdapter(viewPagerAdapter);
        // The header's layout height is read once. It is both the room the grid leaves above its
        // content and the most the header moves up.
        mPromotionHeaderHeight = mPromotionHeader.getLayoutParams().height;
        initGridAdapter(gridAdapter);
    }

    /**
     * The header follows the grid's scrolling; the callback is added once per adapter.
     */
    private void initGridAdapter(BaseAdapterViewWithHeaderAdapter<?> gridAdapter) {
        if (mGridAdapter != gridAdapter) {
            mGridAdapter = gridAdapter;
            mGridAdapter.addScrollCallback(createGridScrollCallback());
        }
    }

    private BaseAdapterViewWithHeaderAdapter.ScrollCallback createGridScrollCallback() {
        return new BaseAdapterViewWithHeaderAdapter.ScrollCallback() {

            @Override
            public void onScrollChanged(int scrollY) {
                // The shift is capped at the header's height. With a 200 px header, scrollY 80
                // moves it up 80 px; scrollY 500 moves it up 200 px, just out of sight.
                mPromotionHeader.setTranslationY(-Math.min(scrollY, mPromotionHeaderHeight));
            }
        };
    }

    public void setFilterMode(FilterMode filterMode) {
        mFilterMode = filterMode;
    }

    public void setSlidingMenu(SlidingMenu slidingMenu) {
        mSlidingMenu = slidingMenu;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public int getPromotionHeaderHeight() {
        return mPromotionHeaderHeight;
    }

    public boolean isPromotionHeaderVisible() {
        return mIsPromotionHeaderVisible;
    }

    public void handlePromotionHeaderVisibility(List<PromotionElement> promotionElements) {
        if (!promotionElements.isEmpty() && mFilterMode != FilterMode.DOWNLOADED) {
            showPromotionHeader();
        } else {
            hidePromotionHeader();
        }
        // Called after both showing and hiding, so the listener must be set before the first
        // elements arrive.
        mListener.onVisibilityHandled(mIsPromotionHeaderVisible);
    }

    private void showPromotionHeader() {
        mIsPromotionHeaderVisible = true;
        mPromotionHeader.setVisibility(View.VISIBLE);
        mGridAdapter.setHeaderHeight(mPromotionHeaderHeight);
        // Even with a delay of 0 this is posted and runs after the current work. If the header is
        // hidden before then, the check in initRectToIgnoreIfAllowed skips it.
        initRectToIgnoreWithDelayIfAllowed(0);
        restartAutoScrollIfAllowed();
    }

    private void hidePromotionHeader() {
        mIsPromotionHeaderVisible = false;
        mPromotionHeader.setVisibility(View.GONE);
        mGridAdapter.setHeaderHeight(0);
        stopAutoScroll();
        // Only the hide path calls onHide, and it does so before onVisibilityHandled.
        mListener.onHide();
    }

    public void onResume() {
        mIsResumed = true;
        restartAutoScrollIfAllowed();
    }

    public void onPause() {
        mIsResumed = false;
        stopAutoScroll();
    }

    /**
     * After the delay, the header's pager becomes an area where swipes do not open the sliding
     * menu. The sliding menu takes the pager's place on screen at each touch, so the area follows
     * the header as it moves or hides.
     */
    public void initRectToIgnoreWithDelayIfAllowed(int delayMillis) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                initRectToIgnoreIfAllowed();
            }
        }, delayMillis);
    }

    private void initRectToIgnoreIfAllowed() {
        // The flag is never cleared, so the pager is added to the sliding menu at most once per
        // presenter.
        if (mSlidingMenu != null && mIsPromotionHeaderVisible && !mIsViewPagerIgnoredBySlidingMenu) {
            mSlidingMenu.addIgnoredView(mViewPager);
            mIsViewPagerIgnoredBySlidingMenu = true;
        }
    }

    private void restartAutoScrollIfAllowed() {
        // Stopping first means a repeated show or resume never leaves two turns pending, and the
        // interval starts over.
        stopAutoScroll();
        if (mIsResumed && mIsPromotionHeaderVisible) {
            mHandler.postDelayed(mAutoScrollRunnable, AUTO_SCROLL_INTERVAL_MILLIS);
        }
    }

    private void stopAutoScroll() {
        mHandler.removeCallbacks(mAutoScrollRunnable);
    }

    private Runnable createAutoScrollRunnable() {
        return new Runnable() {

            @Override
            public void run() {
                showNextPage();
                // Each turn schedules the next one. The chain ends once the fragment is paused or
                // the header is hidden.
                restartAutoScrollIfAllowed();
            }
        };
    }

    /**
     * After the last page the first follows.
     */
    private void showNextPage() {
        int pageCount = mViewPager.getAdapter().getCount();
        // With 0 or 1 page there is nothing to turn to, but the chain still goes on.
        if (pageCount > 1) {
            // With 3 pages and page 2 showing: (2 + 1) % 3 = 0, so the pager animates back to the
            // first page.
            mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % pageCount, true);
        }
    }
}
