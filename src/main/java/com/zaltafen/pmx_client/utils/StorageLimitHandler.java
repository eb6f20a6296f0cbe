package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.util.Log;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

/**
 * Keeps the number of editions on disk within the "editions to keep" setting by deleting the
 * least recently opened ones, then lets the caller go on (open a cover or leave the reader).
 * The work runs in the background; the listeners are called on the activity's UI thread.
 */
public class StorageLimitHandler {

    private static final String LOG_TAG = StorageLimitHandler.class.getSimpleName();

    private final Activity mActivity;

    private final DeletionHelper mDeletionHelper = new DeletionHelper();

    private AutomaticInvokerTaskListener<Void> mOpenCoverListener;

    private AutomaticInvokerTaskListener<Void> mEditionDeletedListener;

    public StorageLimitHandler(Activity activity) {
        mActivity = activity;
    }

    public void setOpenCoverListener(AutomaticInvokerTaskListener<Void> openCoverListener) {
        mOpenCoverListener = openCoverListener;
    }

    public void setEditionDeletedListener(AutomaticInvokerTaskListener<Void> editionDeletedListener) {
        mEditionDeletedListener = editionDeletedListener;
    }

    /**
     * When the cover's edition is not on disk yet and the editions on disk already reach the
     * limit, the least recently opened one is deleted to make room. The cover is then marked as
     * opened now and the open-cover listener is called.
     */
    public void handleOpenCover(final Cover cover) {
        // A plain thread keeps the database work and file deletion off the UI thread.
        new Thread() {
            @Override
            public void run() {
                boolean isEditionDeleted = handleMakeRoomForCover(cover);
                // The cover is marked even when nothing was deleted, so the least-recently-opened
                // order stays current.
                DatabaseHelper.updateCoverLastOpened(cover);
                invokeListenersOnUiThread(isEditionDeleted);
            }
        }.start();
    }

    private boolean handleMakeRoomForCover(Cover cover) {
        // Refreshes the status first, so a cover already on disk does not trigger a deletion.
        cover.updateDownloadStatus();
        // With a limit of 10 and 10 editions on disk, opening an eleventh deletes one, which
        // leaves 10 after its download.
        if (!cover.isDownloaded()
                && DatabaseHelper.getDownloadedCoversCount() >= PreferencesHelper.getAmountOfEditionsToKeep()) {
            return tryDeleteLeastRecentlyOpenedEdition();
        }
        return false;
    }

    private boolean tryDeleteLeastRecentlyOpenedEdition() {
        try {
            mDeletionHelper.deleteEdition(DatabaseHelper.getLeastRecentlyOpenedCover());
            return true;
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryDeleteLeastRecentlyOpenedEdition ::", e);
            return false;
        }
    }

    /**
     * Deletes every edition over the limit, least recently opened first, then calls the
     * open-cover listener.
     */
    public void handleCloseEdition() {
        new Thread() {
            @Override
            public void run() {
                List<Cover> coversOverLimit = DatabaseHelper.getAllLeastRecentlyOpenedCoversOverLimit();
                for (Cover cover : coversOverLimit) {
                    mDeletionHelper.deleteEdition(cover);
                }
                // Reports a deletion whenever the list had any cover.
                invokeListenersOnUiThread(!coversOverLimit.isEmpty());
            }
        }.start();
    }

    private void invokeListenersOnUiThread(final boolean isEditionDeleted) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invokeListeners(isEditionDeleted);
            }
        });
    }

    private void invokeListeners(boolean isEditionDeleted) {
        // The deletion listener runs before the open-cover listener. Each is called only if it was
        // set.
        if (isEditionDeleted && mEditionDeletedListener != null) {
            mEditionDeletedListener.onTaskFinished(null);
        }
        if (mOpenCoverListener != null) {
            mOpenCoverListener.onTaskFinished(null);
        }
    }

}
