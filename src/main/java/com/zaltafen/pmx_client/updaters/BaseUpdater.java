package com.zaltafen.pmx_client.updaters;

import android.os.Handler;
import android.os.Looper;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

/**
 * Fetches one JSON resource and hands it to a persistence task, reporting each step to the
 * {@link UpdateListener} on the main thread:
 * <ul>
 * <li>304 Not Modified (the request carried the ETag of the last response): onNothingDidChange;</li>
 * <li>no response or an error status: onResponseFailed;</li>
 * <li>stored: onJsonParsed, then onDatabaseUpdated;</li>
 * <li>not parsed or not stored: onDatabaseUpdateFailed. The URL's ETag is then dropped, so the
 * next request gets the full response again instead of 304.</li>
 * </ul>
 *
 * @param <T> the model the response is parsed into
 */
public abstract class BaseUpdater<T> {

    private static final int HTTP_NOT_MODIFIED = 304;

    protected UpdateListener<T> mUpdateListener;

    private String mUrl;

    private BasePersistJsonResponseTask<T> mPersistTask;

    /** Written by the request's thread and read by any thread that asks. */
    private volatile boolean mIsRunning;

    /**
     * Set on the main thread by cancel and read in the request and task callbacks.
     */
    private volatile boolean mIsCancelled;

    protected BaseUpdater(UpdateListener<T> updateListener) {
        mUpdateListener = updateListener;
    }

    protected abstract BasePersistJsonResponseTask<T> createPersistTask(BaseTask.TaskListener<T> taskListener);

    protected void requestUpdate(String url) {
        // Kept so the URL's ETag can be dropped when persisting fails.
        mUrl = url;
        mIsRunning = true;
        // Clears an earlier cancel, so a reused updater reports again.
        mIsCancelled = false;
        ServerHelper.sendSimpleGetRequest(url, createRequestListener());
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Nothing is reported after this: a response still on its way is dropped and a running
     * persistence task stops before it writes.
     */
    public void cancel() {
        mIsCancelled = true;
        mIsRunning = false;
        if (mPersistTask != null) {
            mPersistTask.cancel();
        }
    }

    private RequestListener<Reader> createRequestListener() {
        return new RequestListener<Reader>() {

            @Override
            public void onResponse(Reader response, int statusCode) {
                // A response after cancel is dropped; mIsRunning stays as cancel left it.
                if (!mIsCancelled) {
                    handleResponse(response, statusCode);
                }
            }

            @Override
            public void onResponseFailed(Exception e) {
                if (!mIsCancelled) {
                    mIsRunning = false;
                    // Only the exception's message reaches the listener.
                    mUpdateListener.onResponseFailed(e.getMessage());
                }
            }
        };
    }

    private void handleResponse(Reader response, int statusCode) {
        // A 304 carries no body, so nothing is parsed or stored.
        if (statusCode == HTTP_NOT_MODIFIED) {
            mIsRunning = false;
            mUpdateListener.onNothingDidChange();
        } else {
            // A new task is created for every response. It is kept so that cancel can reach it.
            mPersistTask = createPersistTask(createTaskListener());
            mPersistTask.execute(response);
        }
    }

    /**
     * The task reports its failure on its background thread, so the failure is passed on from the
     * main thread like every other outcome.
     */
    private BaseTask.TaskListener<T> createTaskListener() {
        return new BaseTask.TaskListener<T>() {

            @Override
            public void onTaskFinished(T result) {
                // A result that arrives after cancel is dropped without a report.
                if (!mIsCancelled) {
                    mIsRunning = false;
                    handlePersistTaskFinished(result);
                }
            }

            @Override
            public void onTaskFailed(Exception e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        handlePersistTaskFailed();
                    }
                });
            }
        };
    }

    /**
     * Subclasses override this to change what the listener gets for a stored result.
     */
    protected void handlePersistTaskFinished(T result) {
        mUpdateListener.onJsonParsed(result);
        mUpdateListener.onDatabaseUpdated(result);
    }

    private void handlePersistTaskFailed() {
        // Done before the cancel check, so even a cancelled update leaves no ETag for JSON that
        // was not stored.
        ETagCache.removeETag(mUrl);
        if (!mIsCancelled) {
            mIsRunning = false;
            mUpdateListener.onDatabaseUpdateFailed();
        }
    }

    /**
     * For a request that cannot be sent because its URL is unknown.
     */
    protected void handleUrlMissing(Exception e) {
        // No request is started here, and mIsRunning is not touched.
        mUpdateListener.onResponseFailed(e.getMessage());
    }
}
