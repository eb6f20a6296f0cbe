package com.zaltafen.pmx_client.adapters.base;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the adapters for a grid with a header lying over its top: the grid's top padding leaves
 * room for the header (whose height may change) and a fixed top offset, and its cells scroll up
 * under them. Every scroll or layout of the grid tells the {@link ScrollCallback}s how far the
 * content has scrolled from its top, so the views over the grid can follow.
 *
 * @param <Item> the model shown by one cell
 */
public abstract class BaseAdapterViewWithHeaderAdapter<Item> extends BaseDeletableImageAdapter<Item> {

    public interface ScrollCallback {
        /**
         * @param scrollY how many pixels the content has moved up from its top position
         */
        void onScrollChanged(int scrollY);
    }

    protected final GridView mAdapterView;

    private final List<ScrollCallback> mScrollCallbacks = new ArrayList<>();

    private int mTopOffset;
    private int mHeaderHeight;
    private int mLastScrollY;

    protected BaseAdapterViewWithHeaderAdapter(GridView adapterView) {
        super(adapterView.getContext());
        mAdapterView = adapterView;
        // The listeners are added once, here, to the grid's view tree observer.
        initScrollObservers();
    }

    /**
     * A scroll of the grid only moves its cells, so the scroll position is compared before each
     * drawing; a new layout (new data, new padding) is always reported.
     */
    private void initScrollObservers() {
        ViewTreeObserver viewTreeObserver = mAdapterView.getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                dispatchScrollChangedIfNeeded();
                // Returning true lets the drawing go on, since this listener only observes.
                return true;
            }
        });
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Reported even when the value is unchanged, because the views over the grid may
                // need placing after a layout.
                dispatchScrollChanged(getScrollY());
            }
        });
    }

    /** A callback that was added already is not added twice. */
    public void addScrollCallback(ScrollCallback scrollCallback) {
        if (!mScrollCallbacks.contains(scrollCallback)) {
            mScrollCallbacks.add(scrollCallback);
        }
    }

    /**
     * The space kept free above the first row in any case, e.g. for a title bar.
     */
    public void setTopOffset(int topOffset) {
        mTopOffset = topOffset;
        updateTopPadding();
    }

    /**
     * The height of the header over the grid's top, 0 while no header shows.
     */
    public void setHeaderHeight(int headerHeight) {
        mHeaderHeight = headerHeight;
        updateTopPadding();
    }

    /**
     * A grid at its top stays at its top: a list view keeps its cells in place through a new
     * padding, so they are moved (animated) after the next layout. Otherwise the cells keep their
     * place.
     */
    private void updateTopPadding() {
        // Read before setPadding, because getScrollY includes the top padding and the new padding
        // would change the value before the cells move.
        boolean isAtTop = getScrollY() == 0;
        mAdapterView.setPadding(mAdapterView.getPaddingLeft(), mHeaderHeight + mTopOffset,
                mAdapterView.getPaddingRight(), mAdapterView.getPaddingBottom());
        if (isAtTop) {
            mAdapterView.smoothScrollToPosition(0);
        }
    }

    /**
     * With rows of one height: the rows above the first visible one plus the part of that row that
     * has left the top padding. 0 while the grid shows no cells.
     */
    public int getScrollY() {
        if (mAdapterView.getChildCount() == 0) {
            return 0;
        }
        View firstChild = mAdapterView.getChildAt(0);
        // Math.max keeps the divisor at least 1 while the column count is not yet positive.
        int firstRow = mAdapterView.getFirstVisiblePosition() / Math.max(1, mAdapterView.getNumColumns());
        int rowHeight = firstChild.getHeight() + mAdapterView.getVerticalSpacing();
        // Example: with 3 columns, first visible position 7 gives row 2. Cells 200 high with 10
        // spacing give rows of 210. A top padding of 150 and a first cell top of 40 give 2*210 +
        // 150 - 40 = 530.
        return firstRow * rowHeight + mAdapterView.getPaddingTop() - firstChild.getTop();
    }

    private void dispatchScrollChangedIfNeeded() {
        int scrollY = getScrollY();
        // Avoids calling the callbacks on every frame while the grid stands still.
        if (scrollY != mLastScrollY) {
            dispatchScrollChanged(scrollY);
        }
    }

    private void dispatchScrollChanged(int scrollY) {
        // Set before the callbacks run, so a redraw they cause does not report the same value
        // again.
        mLastScrollY = scrollY;
        for (ScrollCallback scrollCallback : mScrollCallbacks) {
            scrollCallback.onScrollChanged(scrollY);
        }
    }
}
