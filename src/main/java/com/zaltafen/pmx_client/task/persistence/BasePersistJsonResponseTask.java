package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.task.BaseTask;

import java.io.Reader;

/**
 * Reads a server response in the background: {@link #parseJson(Reader)} turns it into the model,
 * {@link #persistJson(Object)} stores it, and the parsed model goes to the listener. A failure on
 * the way is reported through {@link BaseTask.TaskListener#onTaskFailed(Exception)}.
 *
 * @param <T> the model the response is parsed into
 */
public abstract class BasePersistJsonResponseTask<T> extends BaseTask<Reader, Void, T> {

    /**
     * Set on the main thread by cancel and read on the background thread by persistJson in
     * subclasses.
     */
    private volatile boolean mIsTaskCancelled;

    public BasePersistJsonResponseTask(BaseTask.TaskListener<T> listener) {
        super(listener);
    }

    @Override
    protected T doInBackground(Reader... responseReaders) {
        try {
            // Only the first reader is used, and one must be passed.
            T parsedJson = parseJson(responseReaders[0]);
            persistJson(parsedJson);
            return parsedJson;
        } catch (Exception e) {
            logException(":: doInBackground ::", e);
            mListener.onTaskFailed(e);
            return null;
        }
    }

    protected abstract T parseJson(Reader responseReader) throws Exception;

    protected abstract void persistJson(T parsedJson);

    /**
     * Marks the task as cancelled; subclasses check {@link #isTaskCancelled()} before storing.
     */
    public void cancel() {
        // This does not call AsyncTask.cancel, so doInBackground runs to its end and onPostExecute
        // still runs.
        mIsTaskCancelled = true;
    }

    protected boolean isTaskCancelled() {
        return mIsTaskCancelled;
    }

    protected void logException(String message) {
        Log.e(getClass().getSimpleName(), message);
    }

    protected void logException(String message, Exception e) {
        Log.e(getClass().getSimpleName(), message, e);
    }
}
