/*
 * ViewPager whose swiping can be switched off, and which feeds intercepted touch events to an
 * optional gesture detector built around a MovementGestureListener.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zaltafen.pmx_client.listener.MovementGestureHandler;
import com.zaltafen.pmx_client.listener.MovementGestureListener;

public class PmxViewPager extends ViewPager {

    private GestureDetector mGestureDetector;
    private boolean mIsPagingEnabled = true;

    public PmxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging off, returning false here and from interception keeps the pager from
        // consuming touches.
        if (mIsPagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mIsPagingEnabled) {
            // An IllegalArgumentException from either call is discarded, and the event is then not
            // intercepted.
            try {
                // The detector sees each event before the pager decides whether to intercept;
                // events handled in onTouchEvent do not reach it.
                handleGestureDetectorTouchEvent(event);
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException ex) {
            }
        }

        return false;
    }

    private void handleGestureDetectorTouchEvent(MotionEvent event) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }
    }

    public void setPagingEnabled(boolean isPagingEnabled) {
        mIsPagingEnabled = isPagingEnabled;
    }

    public void setMovementGestureListener(MovementGestureListener listener) {
        MovementGestureHandler movementGestureHandler = new MovementGestureHandler(listener);

        // Each call builds a new detector, which replaces the previous listener.
        mGestureDetector = new GestureDetector(getContext(), movementGestureHandler);
    }
}
