/*
 * Stacks one ListView per parent-child adapter in a vertical column and opens or closes the whole
 * column by animating its layout height. Each list gets a fixed height equal to the sum of its
 * measured rows, measured again whenever its adapter reports a change, so no list scrolls on its
 * own. open and close flip mIsOpen, start the height animation and tell the listener at once.
 * closeAfterLayoutPrepared defers a close until layout, and a later open or close drops it through
 * mIsClosePending.
 */
package com.zaltafen.pmx_client.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zaltafen.pmx_client.adapters.base.BaseParentChildListAdapter;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.ParentChildItemClickHandler;
import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Column of parent-child lists, one per tree, that opens and closes as a whole with a height
 * animation. Each list is as high as all its rows, since the column sits in an outer scroll view;
 * its rows are measured against the width of the outer layout.
 */
public class MultipleParentChildListView<T extends AbstractNodeData> extends LinearLayout {

    private static final int ANIMATION_DURATION = 300;

    private List<BaseParentChildListAdapter<T>> mAdapters = new ArrayList<>();
    private RelativeLayout mOuterLayout;
    private ScrollView mOuterScrollView;
    private OnOpenedClosedListener mOnOpenedClosedListener;
    private ValueAnimator mHeightAnimator;
    /**
     * A new column starts open, so the first close animates and a first open does nothing.
     */
    private boolean mIsOpen = true;
    /**
     * Set while a deferred close waits for layout; open and close clear it so that close is
     * dropped.
     */
    private boolean mIsClosePending;

    public MultipleParentChildListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
    }

    public void setOuterLayout(RelativeLayout outerLayout) {
        mOuterLayout = outerLayout;
    }

    public void setOuterScrollView(ScrollView outerScrollView) {
        mOuterScrollView = outerScrollView;
    }

    public void setOnOpenedClosedListener(OnOpenedClosedListener onOpenedClosedListener) {
        mOnOpenedClosedListener = onOpenedClosedListener;
    }

    /**
     * The order of adding is the order of getDataOjectsOfSelectedNodes; row clicks reach the
     * listener through a ParentChildItemClickHandler built with this adapter.
     */
    public void addAdapter(BaseParentChildListAdapter<T> adapter, ParentChildItemClickHandler.OnItemClickListener<T> listener) {
        final ListView listView = new ListView(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ParentChildItemClickHandler<>(adapter, listener));
        listView.setVerticalScrollBarEnabled(false);
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, measureListHeight(listView)));
        // Rows can appear or vanish, so the list height is measured again on every change;
        // otherwise rows would be cut off or leave a gap.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                UiUtils.setViewHeight(listView, measureListHeight(listView));
            }
        });
        mAdapters.add(adapter);
    }

    /**
     * Builds a fresh view for each row and measures it at the outer width with free height.
     * Example: three rows of 48 px and a 1 px divider give 144 + 2 * 1 = 146 px.
     */
    private int measureListHeight(ListView listView) {
        BaseParentChildListAdapter<?> adapter = (BaseParentChildListAdapter<?>) listView.getAdapter();
        int widthMeasureSpec = createOuterWidthMeasureSpec();
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View itemView = adapter.getView(i, null, listView);
            itemView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += itemView.getMeasuredHeight();
        }
        return height + listView.getDividerHeight() * (adapter.getCount() - 1);
    }

    private int createOuterWidthMeasureSpec() {
        // Before the outer layout is laid out (or when none is set) the width is 0, so rows are
        // measured without a width limit and long text may not wrap as on screen.
        int width = mOuterLayout != null ? mOuterLayout.getWidth() : 0;
        return width > 0
                ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    /**
     * Removes all lists; the open or closed state stays.
     */
    public void clear() {
        removeAllViews();
        mAdapters.clear();
    }

    public boolean isEmpty() {
        return mAdapters.isEmpty();
    }

    /**
     * @return the data of the selected node of every list, in the order the lists were added
     */
    public List<T> getDataOjectsOfSelectedNodes() {
        List<T> dataObjects = new ArrayList<>();
        for (BaseParentChildListAdapter<T> adapter : mAdapters) {
            dataObjects.add(adapter.getSelectedNode().mData);
        }
        return dataObjects;
    }

    /**
     * Grows to the height of all lists, then scrolls the outer scroll view so the lists show.
     */
    public void open() {
        // Cleared first so a close deferred by closeAfterLayoutPrepared cannot undo this open when
        // layout arrives.
        mIsClosePending = false;
        if (!mIsOpen) {
            mIsOpen = true;
            animateHeight(measureContentHeight(), true);
            // The listener hears of the change as the animation starts, not when it ends.
            invokeOpened();
        }
    }

    public void close() {
        mIsClosePending = false;
        if (mIsOpen) {
            mIsOpen = false;
            animateHeight(0, false);
            invokeClosed();
        }
    }

    /**
     * Closes without animation once the lists have been laid out, e.g. to restore a saved closed
     * state after new lists were added.
     */
    public void closeAfterLayoutPrepared() {
        // Registers at most one wait at a time; a column that is already closed is left alone.
        if (mIsOpen && !mIsClosePending) {
            mIsClosePending = true;
            UiUtils.waitForLayoutPrepared(this, new LayoutPreparedListener() {
                @Override
                public void onLayoutPrepared(View preparedView) {
                    closeIfStillPending();
                }
            });
        }
    }

    private void closeIfStillPending() {
        // open or close may have run meanwhile and cleared the flag, leaving the column as they
        // set it. This close neither animates nor calls onClosed.
        if (mIsClosePending) {
            mIsClosePending = false;
            mIsOpen = false;
            cancelHeightAnimation();
            UiUtils.setViewHeight(this, 0);
        }
    }

    private int measureContentHeight() {
        // Measures the whole column with free height, so the target is the full height of all
        // lists even while the column is 0 high.
        measure(createOuterWidthMeasureSpec(), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }

    private void animateHeight(final int targetHeight, final boolean isOpening) {
        cancelHeightAnimation();
        // Starts from the current height, so a reversal mid-animation continues from where the
        // cancelled one stopped.
        mHeightAnimator = ValueAnimator.ofInt(getHeight(), targetHeight);
        mHeightAnimator.setDuration(ANIMATION_DURATION);
        mHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                UiUtils.setViewHeight(MultipleParentChildListView.this, (Integer) animation.getAnimatedValue());
            }
        });
        mHeightAnimator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator calls onAnimationEnd after onAnimationCancel too; this flag, one per
            // animator, keeps a cancelled opening from switching to wrap content and scrolling.
            private boolean mIsCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mIsCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mIsCancelled && isOpening) {
                    // Wrapping again lets the lists grow and shrink as their levels change.
                    UiUtils.setViewHeight(MultipleParentChildListView.this, ViewGroup.LayoutParams.WRAP_CONTENT);
                    scrollOuterScrollViewToLists(targetHeight);
                }
            }
        });
        mHeightAnimator.start();
    }

    private void cancelHeightAnimation() {
        if (mHeightAnimator != null) {
            mHeightAnimator.cancel();
        }
    }

    /**
     * Scrolls down until the bottom of the lists shows, but never past their top.
     */
    private void scrollOuterScrollViewToLists(int listsHeight) {
        if (mOuterScrollView != null) {
            int top = getTopInOuterLayout();
            // Example: lists at top 600, 500 high, scroll view 800 high and scrolled to 100:
            // max(100, 600 + 500 - 800) = 300 and min(300, 600) = 300, so the lists end at the
            // bottom edge. With 1000 px of lists the result is capped at 600, their top.
            int scrollY = Math.max(mOuterScrollView.getScrollY(), top + listsHeight - mOuterScrollView.getHeight());
            mOuterScrollView.smoothScrollTo(0, Math.min(scrollY, top));
        }
    }

    private int getTopInOuterLayout() {
        int top = 0;
        View view = this;
        // Adds up each view's top within its parent until the outer layout; if that layout is not
        // an ancestor, the sum runs up to the root.
        while (view != null && view != mOuterLayout) {
            top += view.getTop();
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return top;
    }

    private void invokeOpened() {
        if (mOnOpenedClosedListener != null) {
            mOnOpenedClosedListener.onOpened();
        }
    }

    private void invokeClosed() {
        if (mOnOpenedClosedListener != null) {
            mOnOpenedClosedListener.onClosed();
        }
    }

    public interface OnOpenedClosedListener {

        void onOpened();

        void onClosed();
    }
}
