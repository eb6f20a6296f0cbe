package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionMetaData;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistEditionJsonTask;
import com.zaltafen.server.communication.tools.ETagCache;

/**
 * Fetches the JSON of one edition (its pages and widgets) and stores it with
 * {@link PersistEditionJsonTask}. While persisting is disabled (the reader is paused) the JSON is
 * only parsed: the listener gets onJsonParsed but no onDatabaseUpdated, and the ETag of the URL is
 * dropped because nothing was stored.
 */
public class EditionUpdater extends BaseUpdater<Edition> {

    private long mEditionId;

    private EditionMetaData mEditionMetaData;

    private String mEditionsJsonUrl;

    /**
     * Volatile, because persisting may be switched while a request runs; it is read only when the
     * response arrives.
     */
    private volatile boolean mIsPersistingEnabled = true;

    private boolean mIsParseOnly;

    public EditionUpdater() {
        // No listener yet. setUpdateListener must be called before requestUpdate, since every
        // outcome reports to it.
        super(null);
    }

    public void requestUpdate() {
        // setEditionsJsonUrl must be called first; this URL is also the one whose ETag gets
        // dropped.
        requestUpdate(mEditionsJsonUrl);
    }

    @Override
    protected BasePersistJsonResponseTask<Edition> createPersistTask(BaseTask.TaskListener<Edition> taskListener) {
        // Taken when the task is created, so switching persisting later does not change how
        // handlePersistTaskFinished treats this response.
        mIsParseOnly = !mIsPersistingEnabled;
        PersistEditionJsonTask persistEditionJsonTask = new PersistEditionJsonTask(mEditionId, taskListener);
        persistEditionJsonTask.setEditionMetaData(mEditionMetaData);
        persistEditionJsonTask.setIsParseOnly(mIsParseOnly);
        return persistEditionJsonTask;
    }

    @Override
    protected void handlePersistTaskFinished(Edition edition) {
        if (mIsParseOnly) {
            // Dropped so the next request returns the full JSON, rather than a 304, for an edition
            // that was not stored.
            ETagCache.removeETag(mEditionsJsonUrl);
            mUpdateListener.onJsonParsed(edition);
        } else {
            super.handlePersistTaskFinished(edition);
        }
    }

    public void setEditionId(long editionId) {
        mEditionId = editionId;
    }

    public void setEditionMetaData(EditionMetaData editionMetaData) {
        mEditionMetaData = editionMetaData;
    }

    public void setEditionsJsonUrl(String editionsJsonUrl) {
        mEditionsJsonUrl = editionsJsonUrl;
    }

    public String getEditionsJsonUrl() {
        return mEditionsJsonUrl;
    }

    public void setUpdateListener(UpdateListener<Edition> updateListener) {
        mUpdateListener = updateListener;
    }

    public void setPersistingEnabled(boolean isPersistingEnabled) {
        mIsPersistingEnabled = isPersistingEnabled;
    }
}
