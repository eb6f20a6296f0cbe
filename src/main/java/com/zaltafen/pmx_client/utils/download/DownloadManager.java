/*
 * Gives the app one entry point to a bound DownloadService that runs edition, page and widget
 * downloads. instantiate creates the single instance. Its constructor builds the message handler
 * and binds the service with auto-create. Once the connection reports the service, the handler is
 * handed to it and remaining edition downloads may resume. Until then, and after a disconnect, the
 * service field is null, and most calls do nothing or return false or an empty list. Work that may
 * block is moved to background tasks through Utils.executeBackgroundTask.
 */
package com.zaltafen.pmx_client.utils.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager {

    /**
     * Set only by instantiate. getInstance throws until instantiate has run, and a second
     * instantiate replaces the instance and binds the service again.
     */
    private static DownloadManager mInstance;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. Most public
     * methods check it before use.
     */
    private DownloadService mDownloadService;
    private DownloadMessageHandler mHandler;
    private ServiceConnection mServiceConnection;

    public static void instantiate() {
        mInstance = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("You need to instantiate the DownloadManager first - call DownloadManager.instantiate()");
        }
        return mInstance;
    }

    public DownloadManager() {
        // Built before binding so that onServiceConnected always has a handler to pass on. This
        // also fixes event delivery to the thread running this constructor, because
        // DownloadMessageHandler creates its Handler there.
        mHandler = new DownloadMessageHandler();
        setUpServiceConnection();
    }

    private void setUpServiceConnection() {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mDownloadService = null;
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cast expects the binder to come from DownloadService. A binder of any other
                // type would throw ClassCastException here.
                DownloadService.DownloadServiceBinder binder = (DownloadService.DownloadServiceBinder) iBinder;
                mDownloadService = binder.getService();
                mDownloadService.setMessageHandler(mHandler);
                // Runs on each connection, so pending editions can resume as soon as the service
                // becomes available.
                handleExecuteEditionDownloadsAsync();
            }
        };
        bindDownloadService();
    }

    private void bindDownloadService() {
        Context context = PMXApplication.getInstance().getApplicationContext();
        Intent serviceIntent = new Intent(context, DownloadService.class);
        context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void handleExecuteEditionDownloadsAsync() {
        if (shouldExecuteRemainingDownloads()) {
            executeRemainingEditionDownloadsAsync();
        }
    }

    private boolean shouldExecuteRemainingDownloads() {
        // Worked case: the network is up and no edition download is in progress, but the device is
        // on mobile data with the Wi-Fi-only preference set. isDownloadAllowed gives false, so
        // nothing resumes.
        return NetworkHelper.isNetworkAvailable()
                && !mDownloadService.areEditionDownloadsInProgress()
                && isDownloadAllowed();
    }

    public boolean isDownloadAllowed() {
        // True on Wi-Fi, or on any connection when the Wi-Fi-only preference is off.
        return NetworkHelper.isConnectedToWifi() || !PreferencesHelper.isDownloadOnlyViaWifi();
    }

    /**
     * Kicks off the DownloadService methods which handle all remaining editions.
     */
    private void executeRemainingEditionDownloadsAsync() {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Persisting is turned off first. The three calls then run in this order on one
                // background thread.
                mDownloadService.setPersistingEnabled(false);
                mDownloadService.initRemainingEditionDownloads();
                mDownloadService.handleDownloadOfInitializedEditions();
                return null;
            }
        });
    }

    /**
     * Checks for internet connection and handles the download request accordingly.
     *
     * @param cover Cover of an edition that should be downloaded.
     */
    public void startEditionDownloadAsyncIfNetwork(Cover cover) {
        // Without network, the edition is only marked active in the service and not downloaded.
        // With no bound service, neither happens.
        if (NetworkHelper.isNetworkAvailable()) {
            startEditionDownloadAsync(cover);
        } else {
            setActiveEditionId(cover);
        }
    }

    private void setActiveEditionId(Cover cover) {
        if (mDownloadService != null) {
            mDownloadService.setActiveEditionId(cover.mEditionId);
        }
    }

    private void startEditionDownloadAsync(Cover cover) {
        if (mDownloadService != null) {
            mDownloadService.startEditionDownloadAsync(cover);
        }
    }

    /**
     * Use this method to check if a download is already running with a specific Edition ID.
     * Useful for checks if the user should be able to start a specific edition download in the
     * front end.
     *
     * @param editionId ID of any especific edition.
     * @return True if downloading, false otherwise
     */
    public boolean isDownloadRunning(long editionId) {
        // Returns false while no service is bound, as isDownloadInQueue does.
        return (mDownloadService != null) && (mDownloadService.isDownloadRunning(editionId));
    }

    public boolean isDownloadInQueue(long editionId) {
        return (mDownloadService != null) && (mDownloadService.isDownloadInQueue(editionId));
    }

    /**
     * Used to pull forward the processing of the selected page.
     *
     * @param pageId PageCallable ID
     */
    public void setPageToHighPriority(long pageId) {
        if (mDownloadService != null) {
            mDownloadService.setPageCallableToHighPriority(pageId);
        }
    }

    /**
     * Downloads an specific page independently from its edition.
     *
     * @param page Page that will be downloaded in background
     */
    public void downloadSeperatePageAsync(final Page page) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The service call runs on the background task's thread. If no service is bound,
                // it returns at once.
                downloadSeperatePage(page);
                return null;
            }
        });
    }

    private void downloadSeperatePage(Page page) {
        if (mDownloadService != null) {
            mDownloadService.downloadSeparatePage(page);
        }
    }

    /**
     * Downloads an specific widget independently from its edition.
     *
     * @param widget Widget that will be downloaded in background
     */
    public void downloadSeparateWidgetAsync(final Widget widget, final DownloadListener listener) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                downloadSeparateWidget(widget);
                return null;
            }

            @Override
            protected void onPostExecute(Void resultSet) {
                super.onPostExecute(resultSet);
                if (listener != null) {
                    listener.onWidgetDownloaded(widget);
                }
            }
        });
    }

    private void downloadSeparateWidget(Widget widget) {
        if (mDownloadService != null) {
            mDownloadService.downloadSeparateWidget(widget);
        }
    }

    public void cancelEditionDownload(long editionId) {
        if (mDownloadService != null) {
            mDownloadService.cancelEditionDownload(editionId);
        }
    }

    public void cancelEditionUpdaterIfRunning() {
        if (mDownloadService != null) {
            mDownloadService.cancelEditionUpdaterIfRunning();
        }
    }

    /**
     * To be called when network connectivity has been re-established.
     */
    public void handleInternetReconnection() {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The check runs inside doInBackground, so the service field is read when the task
                // runs, not when it is queued.
                if (mDownloadService != null) {
                    mDownloadService.handleInternetReconnection();
                }
                return null;
            }
        });
    }

    public void setPersistingEnabled(boolean isPersistingEnabled) {
        if (mDownloadService != null) {
            mDownloadService.setPersistingEnabled(isPersistingEnabled);
        }
    }

    public List<Long> getDownloadingEditionIds() {
        // Returns a fresh empty list while unbound, so callers never receive null.
        return (mDownloadService != null) ?
                mDownloadService.getDownloadingEditionIds() : new ArrayList<Long>();
    }

    public boolean isEditionUpdaterRunning() {
        return (mDownloadService != null) && (mDownloadService.isEditionUpdaterRunning());
    }

    // -------------------------------------------------------------------//
    // ------------------- SENSITIVE OPERATIONS --------------------------//
    // -----------------------------------------------------------------//
    /**
     * Warning! Replaces the bound DownloadService. Do NOT use this method unless you're
     * familiar with the DownloadService code.
     */
    public void setDownloadService(DownloadService downloadService) {
        // Does not bind or null-check. Passing null makes the guarded methods do nothing, and a
        // later onServiceConnected overwrites this value with the bound service.
        this.mDownloadService = downloadService;
    }

    public void setMessageHandler(DownloadMessageHandler messageHandler) {
        // Unlike the other methods, this has no guard, so it needs a service already set; with
        // none, it throws NullPointerException.
        mDownloadService.setMessageHandler(messageHandler);
    }

    public void removeDownloadFromQueue(long editionId) {
        if (mDownloadService != null) {
            mDownloadService.removeDownloadFromQueue(editionId);
        }
    }
}
