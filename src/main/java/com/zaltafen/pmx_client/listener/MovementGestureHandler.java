package com.zaltafen.pmx_client.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches a GestureDetector sees into the vertical swipes and touch starts of a
 * MovementGestureListener. A swipe is a fling, or a drag that has moved further vertically than
 * horizontally by at least SWIPE_MIN_DISTANCE pixels; one gesture reports at most one swipe.
 */
public class MovementGestureHandler extends GestureDetector.SimpleOnGestureListener {

    /**
     * In pixels, measured from the down event to the current point, not per scroll step.
     */
    private static final float SWIPE_MIN_DISTANCE = 60;

    private final MovementGestureListener mListener;
    /**
     * Reset at each down event, so a gesture whose drag and fling both qualify reports only one
     * swipe.
     */
    private boolean mIsSwipeReported;

    public MovementGestureHandler(MovementGestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mIsSwipeReported = false;
        return mListener.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings that are more horizontal than vertical are ignored.
        if (Math.abs(velocityY) > Math.abs(velocityX)) {
            handleSwipe(velocityY);
        }
        // Returning false leaves the fling unconsumed.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // e1 is null when the detector missed the down event.
        if (e1 != null) {
            float deltaX = e2.getX() - e1.getX();
            float deltaY = e2.getY() - e1.getY();
            // Example: a drag of 70 px down and 30 px across reports a swipe down; 50 px down does
            // not.
            if (Math.abs(deltaY) >= SWIPE_MIN_DISTANCE && Math.abs(deltaY) > Math.abs(deltaX)) {
                handleSwipe(deltaY);
            }
        }
        return false;
    }

    /**
     * @param directionY positive for a movement down the screen, negative for one up
     */
    private void handleSwipe(float directionY) {
        if (!mIsSwipeReported) {
            mIsSwipeReported = true;
            if (directionY > 0) {
                mListener.onSwipedDown();
            } else {
                mListener.onSwipedUp();
            }
        }
    }
}
