package com.zaltafen.pmx_client.utils;

import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;

/**
 * Removes a downloaded edition from the device: its download is cancelled and its folder deleted.
 * The cover stays in the kiosk.
 */
public class DeletionHelper {

    /**
     * The listener is called on the main thread when the edition is gone.
     */
    public void deleteEditionAsync(final Cover cover, AutomaticInvokerTaskListener<Void> listener) {
        // Runs on a background thread; the listener gets its callback once the folder is gone.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() {
                deleteEdition(cover);
                return null;
            }
        });
    }

    /**
     * Blocks while the files are deleted, so it must not be called on the main thread.
     */
    void deleteEdition(Cover cover) {
        // Cancelled first, so the download is no longer writing into the folder when it is
        // deleted.
        DownloadManager.getInstance().cancelEditionDownload(cover.mEditionId);
        FileHelper.deleteFile(FileHelper.getPathToEdition(cover.mEditionId));
    }

}
