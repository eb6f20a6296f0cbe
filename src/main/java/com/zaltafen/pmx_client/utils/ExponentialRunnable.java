package com.zaltafen.pmx_client.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread again and again, first after the initial delay and then
 * after twice the previous delay each time, until {@link #stop()}.
 */
public class ExponentialRunnable {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRunnable;
    private final long mInitialDelayMillis;
    /**
     * Doubles on every run without a cap, e.g. 1000 ms gives runs after 1000, 2000, 4000 and 8000
     * ms. An initial delay of 0 stays 0.
     */
    private long mDelayMillis;

    private final Runnable mRepeatingRunnable = new Runnable() {
        @Override
        public void run() {
            // The next run is planned first, so a stop() from inside the runnable cancels it.
            mDelayMillis *= 2;
            mHandler.postDelayed(this, mDelayMillis);
            mRunnable.run();
        }
    };

    public ExponentialRunnable(Runnable runnable, long initialDelayMillis) {
        mRunnable = runnable;
        mInitialDelayMillis = initialDelayMillis;
    }

    public void start() {
        // Removes any pending run first, so calling start twice does not make two chains run side
        // by side.
        stop();
        mDelayMillis = mInitialDelayMillis;
        mHandler.postDelayed(mRepeatingRunnable, mDelayMillis);
    }

    public void stop() {
        mHandler.removeCallbacks(mRepeatingRunnable);
    }
}
