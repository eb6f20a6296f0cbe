package com.zaltafen.pmx_client.listener;

import android.view.MotionEvent;

/**
 * Receives the vertical swipes and touch starts that a MovementGestureHandler detects.
 */
public interface MovementGestureListener {
    /**
     * Called at most once per gesture, at its first qualifying drag or fling.
     */
    void onSwipedUp();

    void onSwipedDown();

    /**
     * @return true to consume the touch, as in GestureDetector.OnGestureListener#onDown
     */
    boolean onDown(MotionEvent e);
}
