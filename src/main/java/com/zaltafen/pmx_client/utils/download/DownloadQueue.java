package com.zaltafen.pmx_client.utils.download;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * The download callables of one edition, in download order. It is polled by the service while
 * other threads add retries or move a page forward, so it is a thread-safe deque.
 * A queue is active once its downloads were handed to the executor, and stopped when another
 * edition took over; activating it again resumes it.
 */
public class DownloadQueue extends LinkedBlockingDeque<DownloadCallable> {

    /**
     * volatile, because the flags are written on one thread and read by the polling service thread
     * without a lock.
     */
    private volatile boolean mIsActive;

    private volatile boolean mIsStopped;

    public boolean isActive() {
        return mIsActive;
    }

    public boolean isStopped() {
        return mIsStopped;
    }

    public void activate() {
        // Activating clears the stop, so a stopped queue resumes with the callables still in it.
        mIsActive = true;
        mIsStopped = false;
    }

    public void stop() {
        mIsStopped = true;
        mIsActive = false;
    }

}
