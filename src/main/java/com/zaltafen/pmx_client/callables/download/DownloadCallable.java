/*
 * Base of the edition download tasks. A subclass names the file to fetch through
 * getDownloadableFile and may change its source or target by overriding getDownloadUrl and
 * getFilePath. call passes both to this instance's DownloadHelper, which writes the file to disk.
 * cancel and isCancelled act on that same helper, so they concern only this task.
 */
package com.zaltafen.pmx_client.callables.download;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.DownloadableFile;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.concurrent.Callable;

/**
 * Downloads one file of an edition (a page or a widget file) to its place on disk. A failed or
 * cancelled download throws from {@link #call()}. Each instance downloads once; it is compared
 * by identity.
 */
public abstract class DownloadCallable implements Callable<Void> {

    private final DownloadHelper mDownloadHelper = new DownloadHelper();

    /**
     * Starts at 0 and only grows through countRetry; nothing here limits it.
     */
    private int mRetryAmount;

    protected abstract DownloadableFile getDownloadableFile();

    @Override
    public Void call() throws Exception {
        // A path lookup that throws, for example for a missing edition, fails the call before
        // anything is downloaded.
        mDownloadHelper.downloadAndWriteFileOnDisk(getDownloadUrl(), getFilePath());
        return null;
    }

    protected String getDownloadUrl() {
        return getDownloadableFile().getFileUrl();
    }

    protected String getFilePath() throws EditionNotFoundException, PageNotFoundException {
        return getDownloadableFile().getFilePath();
    }

    public void cancel() {
        mDownloadHelper.cancel();
    }

    public boolean isCancelled() {
        return mDownloadHelper.isCancelled();
    }

    public long getFileId() {
        return getDownloadableFile().getId();
    }

    public abstract long getEditionId() throws EditionNotFoundException, PageNotFoundException;

    /**
     * Resolves the edition id first, so the exceptions of getEditionId pass through.
     */
    public Edition getEdition() throws EditionNotFoundException, PageNotFoundException {
        return DatabaseHelper.getEdition(getEditionId());
    }

    public boolean hasResourceOnDisk() throws EditionNotFoundException, PageNotFoundException {
        return FileHelper.isExisting(getFilePath());
    }

    public int getRetryAmount() {
        return mRetryAmount;
    }

    public void countRetry() {
        mRetryAmount++;
    }

}
