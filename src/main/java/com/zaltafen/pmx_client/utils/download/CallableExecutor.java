/*
 * Runs callables in the background with at most a fixed number running at once, keeps the ones in
 * flight in a pool, and reports each outcome to an optional listener. execute takes a semaphore
 * permit and adds the callable to the pool before starting it. When that task ends, its listener
 * gives the permit back, drops the callable from the pool, and then reports it as finished, failed
 * or cancelled. A shared cancel flag, set by cancel and cleared by each execute, decides whether
 * an outcome is reported as a cancellation.
 */
package com.zaltafen.pmx_client.utils.download;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.listener.CallableExecutorListener;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.CallableTask;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

public class CallableExecutor<CallableResult, CustomCallable extends Callable<CallableResult>> {

    /**
     * Read when a task ends: while true, both a result and a failure are reported as a
     * cancellation.
     */
    private boolean mIsCancelled;
    /**
     * Holds maxExecutions permits, and each running callable owns one until its task ends. With 3
     * permits, a fourth execute waits in acquire until one of the first three finishes or fails.
     */
    private Semaphore mSemaphore;
    private Set<CustomCallable> mCallablePool;
    private CallableExecutorListener<CustomCallable> mDownloadListener;

    public CallableExecutor(int maxExecutions, CallableExecutorListener listener) {
        mSemaphore = new Semaphore(maxExecutions);
        mDownloadListener = listener;
        mCallablePool = new HashSet<>();
    }

    /**
     * Executes a single download in background.
     */
    public void execute(final CustomCallable callable) throws Exception {
        mIsCancelled = false;
        // Blocks the calling thread while all permits are taken. If the thread is interrupted,
        // acquire throws and nothing is added or started.
        mSemaphore.acquire();
        mCallablePool.add(callable);
        Utils.executeBackgroundTask(new CallableTask(createTaskListener(callable)), callable);
    }

    private BaseTask.TaskListener<CallableResult> createTaskListener(final CustomCallable callable) {
        return new BaseTask.TaskListener<CallableResult>() {
            @Override
            public void onTaskFinished(CallableResult result) {
                // The permit is released before the listener is told, so a listener can call
                // execute again without blocking on its own slot.
                clearCallable(callable);
                handleInvokeExecutionFinished(callable);
            }

            @Override
            public void onTaskFailed(Exception e) {
                clearCallable(callable);
                handleInvokeExecutionFailed(e, callable);
            }
        };
    }

    private void clearCallable(Callable<CallableResult> callable) {
        mSemaphore.release();
        mCallablePool.remove(callable);
    }

    private void handleInvokeExecutionFinished(CustomCallable callable) {
        if (mIsCancelled) {
            invokeExecutionCancelled(callable);
        } else {
            invokeExecutionFinished(callable);
        }
    }

    private void invokeExecutionCancelled(CustomCallable callable) {
        if (mDownloadListener != null) {
            mDownloadListener.onExecutionCancelled(callable);
        }
    }

    private void invokeExecutionFailed(CustomCallable callable, Exception e) {
        if (mDownloadListener != null) {
            mDownloadListener.onExecutionFailed(callable, e);
        }
    }

    private void handleInvokeExecutionFailed(Exception e, CustomCallable callable) {
        if (mIsCancelled) {
            invokeExecutionCancelled(callable);
        } else {
            invokeExecutionFailed(callable, e);
        }
    }

    private void invokeExecutionFinished(CustomCallable callable) {
        if (mDownloadListener != null) {
            mDownloadListener.onExecutionFinished(callable);
        }
    }

    public boolean isEmpty() {
        return mCallablePool.isEmpty();
    }

    /**
     * Whether a current callable downloads a file of the edition.
     */
    public boolean hasDownloadOfEdition(long editionId) {
        for (Callable<CallableResult> callable : mCallablePool) {
            try {
                // Only DownloadCallable entries carry an edition id, so other callables never
                // match.
                if (callable instanceof DownloadCallable && ((DownloadCallable) callable).getEditionId() == editionId) {
                    return true;
                }
            } catch (Exception e) {
                // Its edition can't be read, so it is not counted.
            }
        }
        return false;
    }

    /**
     * Cancels all current downloads.
     */
    public void cancel() {
        mIsCancelled = true;
        for (Callable<CallableResult> callable : mCallablePool) {
            if (callable instanceof DownloadCallable) {
                DownloadCallable downloadCallable = (DownloadCallable) callable;
                downloadCallable.cancel();
            }
        }
        // Only the pool is emptied here. Permits return as each running task reports its end, so
        // isEmpty is true at once while slots can still be taken.
        mCallablePool.clear();
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }
}
