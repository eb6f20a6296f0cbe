package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;

/**
 * AsyncTask that reports to a {@link TaskListener}: subclasses call
 * {@code mListener.onTaskFailed(e)} when their work fails; otherwise the listener gets
 * {@link TaskListener#onTaskFinished(Object)} on the main thread, also for a null result.
 *
 * @param <Params>   the type of the parameters passed to execute
 * @param <Progress> the type of the progress units
 * @param <Result>   the type of the result handed to the listener
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public interface TaskListener<T> {
        void onTaskFinished(T result);

        void onTaskFailed(Exception e);
    }

    protected TaskListener<Result> mListener;

    /**
     * Set on the background thread, where subclasses report failures, and read in onPostExecute on
     * the main thread.
     */
    private volatile boolean mIsFailed;

    public BaseTask(TaskListener<Result> listener) {
        mListener = createFailureRecordingListener(listener);
    }

    /**
     * Wraps the listener so a failure reported through {@code mListener} is remembered; a task
     * that failed does not report as finished as well.
     */
    private TaskListener<Result> createFailureRecordingListener(final TaskListener<Result> listener) {
        return new TaskListener<Result>() {
            @Override
            public void onTaskFinished(Result result) {
                listener.onTaskFinished(result);
            }

            @Override
            public void onTaskFailed(Exception e) {
                // Recorded before passing the failure on, so onPostExecute, which runs after
                // doInBackground returns, sees it.
                mIsFailed = true;
                listener.onTaskFailed(e);
            }
        };
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // A failed task usually returns null. That null is not also reported as a finished result.
        if (!mIsFailed) {
            mListener.onTaskFinished(result);
        }
    }
}
