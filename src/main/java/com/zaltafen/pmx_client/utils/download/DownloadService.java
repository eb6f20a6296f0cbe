/*
 * Fetches an edition's description from the server and downloads its page and widget files through
 * a shared CallableExecutor, reporting each step to a DownloadMessageHandler.
 * startEditionDownloadAsync sends the edition request. The response goes to the EditionUpdater
 * when the edition JSON URL differs from the one stored on the cover; otherwise it is treated as
 * unchanged. Every successful path ends in initAndExecuteDownloadsIfNeeded, which fills a
 * per-edition DownloadQueue in mDownloadMap and submits its callables. Executor callbacks run on
 * new threads to report results, build page thumbnails, requeue failures and detect when an
 * edition is complete. mActiveEditionId is shared state that several of these paths rewrite, and
 * setMessageHandler must be called before any request or download starts.
 */
package com.zaltafen.pmx_client.utils.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageThumbnailDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.listener.CallableExecutorListener;
import com.zaltafen.pmx_client.listener.OnBitmapSavedListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.edition.DownloadableFile;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionDownloadResponse;
import com.zaltafen.pmx_client.models.edition.EditionMetaData;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.updaters.EditionUpdater;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DownloadService extends Service {

    private static final String LOG_TAG = DownloadService.class.getSimpleName();

    private static final int PARALLEL_DOWNLOADS_AMOUNT = 4;

    /**
     * Width handed to ImageUtils.getSizedImageUrlByWidth when building a page thumbnail URL; if
     * that download fails, the thumbnail is built locally instead.
     */
    private static final int PAGE_THUMBNAIL_WIDTH = 100;

    /**
     * Returned from onBind; its getService hands bound clients this very service instance.
     */
    private IBinder mBinder = new DownloadServiceBinder();

    /**
     * Every invoke method calls this without a null check, so it must be set through
     * setMessageHandler before any callback can fire.
     */
    private DownloadMessageHandler mHandler;

    /**
     * Maps edition id to the callables not yet submitted. It is a concurrent map because executor
     * callbacks and request listeners reach it from their own threads. Whether an entry exists
     * matters: areEditionDownloadsInProgress and handleInternetReconnection test the map's
     * emptiness, and getDownloadQueue hands out unstored queues for missing keys.
     */
    private ConcurrentMap<Long, DownloadQueue> mDownloadMap = new ConcurrentHashMap<Long, DownloadQueue>();

    /**
     * One executor for all editions; its cancelled state blocks requeueing, turns thumbnail
     * results into edition deletion and suppresses the finished event.
     */
    private CallableExecutor<Void, DownloadCallable> mDownloadExecutor;

    private EditionUpdater mEditionUpdater;

    /**
     * Counts start failures in tryHandleFileDownload across all queues; it is reset only when it
     * drops a head callable, not on a successful start.
     */
    private int mDownloadRetryCounter;

    /**
     * Edition used by setPageCallableToHighPriority and getFileIdOfSecondDownloadInQueue, and the
     * only one whose edition response handleRequestEditionUpdate accepts. Rewritten by
     * startEditionDownloadAsync, handleFileDownloadsForEdition,
     * executeRemainingCallablesIfPossible and setActiveEditionId, so it ends as the last edition
     * touched.
     */
    private long mActiveEditionId;

    /**
     * Kept from the last startEditionDownloadAsync so cancelEditionUpdaterIfRunning can drop that
     * URL's ETag as well.
     */
    private String mEditionRequestUrl;

    public DownloadService() {

        mEditionUpdater = new EditionUpdater();

        mDownloadExecutor = new CallableExecutor<Void, DownloadCallable>(
                PARALLEL_DOWNLOADS_AMOUNT, createDownloadExecutorListener());

    }

    /**
     * Same setup as the default constructor, but with the given EditionUpdater instead of a new
     * one.
     */
    public DownloadService(EditionUpdater editionUpdater) {

        mEditionUpdater = editionUpdater;

        mDownloadExecutor = new CallableExecutor<Void, DownloadCallable>(
                PARALLEL_DOWNLOADS_AMOUNT, createDownloadExecutorListener());

    }

    /**
     * Finished and failed results are handed to new threads, so work such as the synchronous
     * thumbnail download never runs inside the executor's callback.
     */
    private CallableExecutorListener createDownloadExecutorListener() {
        return new CallableExecutorListener<DownloadCallable>() {

            @Override
            public void onExecutionFinished(DownloadCallable downloadCallable) {
                tryHandleDownloadFinishedAsync(downloadCallable);
            }

            @Override
            public void onExecutionFailed(DownloadCallable callable, Exception exception) {
                tryHandleDownloadFailedAsync(callable);
            }

            @Override
            public void onExecutionCancelled(DownloadCallable callable) {
                // A cancelled callable deletes its whole edition folder before the cancellation is
                // reported.
                tryDeleteEdition(callable);
                invokeEditionDownloadCancelled();
            }

        };
    }

    private void tryHandleDownloadFinishedAsync(final DownloadCallable downloadCallable) {

        new Thread() {
            @Override
            public void run() {
                tryHandleDownloadFinished(downloadCallable);
            }
        }.start();

    }

    /**
     * Failures such as a missing edition or page are only logged, so the thread ends without an
     * uncaught exception and the completion check may be skipped.
     */
    private void tryHandleDownloadFinished(DownloadCallable callable) {

        try {
            handleDownloadFinished(callable);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleDownloadFinished ::", e);
        }

    }

    /**
     * The file's own result is reported first; the thumbnail step runs next and can block on a
     * network call; cancelled files are then deleted. The completion check comes last so the
     * edition-finished event follows the last file's events.
     */
    private void handleDownloadFinished(DownloadCallable callable)
            throws EditionNotFoundException, PageNotFoundException {

        invokeDownloadFinished(callable);
        handlePageThumbnailCreationIfNeeded(callable);
        deleteEditionIfDownloadCancelled(callable);
        checkIfEditionDownloadFinished(callable.getEdition());

    }

    private void invokeDownloadFinished(DownloadCallable callable) {

        if (isPageDownload(callable)) {
            invokePageDownloadFinished(callable);
        } else if (isWidgetDownload(callable)) {
            invokeWidgetDownloadFinished(callable);
        }

    }

    private boolean isPageDownload(DownloadCallable callable) {

        return callable instanceof PageDownloadCallable;

    }

    private void invokePageDownloadFinished(DownloadCallable callable) {

        mHandler.invokePageDownloadFinished(callable);

    }

    private boolean isWidgetDownload(DownloadCallable callable) {

        return callable instanceof WidgetDownloadCallable;

    }

    private void invokeWidgetDownloadFinished(DownloadCallable callable) {

        mHandler.invokeWidgetDownloadFinished(callable);

    }

    /**
     * Cancelled page downloads get no thumbnail, since the next step deletes their edition.
     */
    private void handlePageThumbnailCreationIfNeeded(DownloadCallable callable) {

        if (isPageDownload(callable) && !callable.isCancelled()) {
            handlePageThumbnailCreation((PageDownloadCallable) callable);
        }

    }

    /**
     * Two stages: a sized image is downloaded from the page's image URL, and on any exception the
     * thumbnail is built from the local page file instead, unless the executor was cancelled
     * meanwhile.
     */
    private void handlePageThumbnailCreation(PageDownloadCallable callable) {

        try {
            tryDownloadPageThumbnail(callable);
            handlePageThumbnailCreated(callable);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: handlePageThumbnailCreation ::" + e, e);
            tryCreateAndSaveThumbnailIfNotCancelled(callable);
        }

    }

    /**
     * Runs synchronously on the calling handler thread; any exception from the thumbnail callable
     * sends handlePageThumbnailCreation into its local fallback.
     */
    private void tryDownloadPageThumbnail(PageDownloadCallable callable) throws Exception {

        Page page = callable.getPage();
        String pageThumbnailUrl =
                ImageUtils.getSizedImageUrlByWidth(page.mImageUrl, PAGE_THUMBNAIL_WIDTH);
        createPageThumbnailDownloadCallable(page, pageThumbnailUrl).call();

    }

    /**
     * Protected so subclasses can substitute the thumbnail callable.
     */
    protected PageThumbnailDownloadCallable createPageThumbnailDownloadCallable(
            Page page, String pageThumbnailUrl) throws Exception {
        return new PageThumbnailDownloadCallable(page, pageThumbnailUrl);
    }

    /**
     * Reached after a remote thumbnail download and from the local save callback; if the executor
     * was cancelled in the meantime, the edition is deleted instead of reporting the thumbnail.
     */
    private void handlePageThumbnailCreated(DownloadCallable downloadCallable) {

        if (mDownloadExecutor.isCancelled()) {
            tryDeleteEdition(downloadCallable);
        } else {
            invokePageThumbnailCreated(downloadCallable);
        }

    }

    private void invokePageThumbnailCreated(DownloadCallable downloadCallable) {
        mHandler.invokePageThumbnailCreated(downloadCallable);
    }

    private void tryCreateAndSaveThumbnailIfNotCancelled(PageDownloadCallable callable) {

        if (mDownloadExecutor.isCancelled()) {
            tryDeleteEdition(callable);
        } else {
            tryCreateAndSaveThumbnail(callable);
        }

    }

    private void tryCreateAndSaveThumbnail(DownloadCallable callable) {

        try {
            createAndSavePageThumbnail(callable);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryCreateAndSaveThumbnail ::" + e, e);
        }

    }

    /**
     * The Page is rebuilt from only the file and edition ids; FileHelper saves the bitmap and
     * calls back into handlePageThumbnailCreated.
     */
    private void createAndSavePageThumbnail(final DownloadCallable callable)
            throws EditionNotFoundException, PageNotFoundException {

        Page page = new Page(callable.getFileId(), callable.getEditionId());
        FileHelper.createAndSavePageThumbnailAsnyc(page, new OnBitmapSavedListener() {

            @Override
            public void onBitmapSaved() {
                handlePageThumbnailCreated(callable);
            }

        });

    }



    private void deleteEditionIfDownloadCancelled(DownloadCallable callable) {

        if (callable.isCancelled()) {
            tryDeleteEdition(callable);
        }

    }

    /**
     * Removes the entire edition folder, not just the callable's file; errors are logged and
     * swallowed.
     */
    private void tryDeleteEdition(DownloadCallable callable) {

        try {
            FileHelper.deleteFile(FileHelper.getPathToEdition(callable.getEditionId()));
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryDeleteEdition ::", e);
        }

    }

    /**
     * Fires only when nothing remains anywhere. For example, after handleFileDownloadsForEdition
     * removed edition 7's emptied queue, getDownloadQueue returns a fresh queue that is empty and
     * not stopped, so the event then depends only on the executor being empty and not cancelled.
     * This check runs after every finished file and after every submission.
     */
    private void checkIfEditionDownloadFinished(Edition edition) {

        DownloadQueue queue = getDownloadQueue(edition.mId);

        if (queue.isEmpty() && !queue.isStopped()
                && mDownloadExecutor.isEmpty() && !mDownloadExecutor.isCancelled()) {
            invokeEditionDownloadFinished(edition.mId);
            logFlurryDownloadFinished(edition);
        }

    }

    private void invokeEditionDownloadFinished(long editionId) {
        mHandler.invokeEditionDownloadFinished(editionId);
    }

    private void logFlurryDownloadFinished(Edition edition) {
        FlurryHelper.logReaderEvent("edition_download_complete", edition);
    }

    /**
     * Runs the failure handling on a new thread so requeueing and reporting stay off the
     * executor's callback.
     */
    private void tryHandleDownloadFailedAsync(final DownloadCallable downloadCallable) {

        new Thread() {
            @Override
            public void run() {
                tryHandleDownloadFailed(downloadCallable);
            }
        }.start();

    }

    private void tryHandleDownloadFailed(DownloadCallable downloadCallable) {

        try {
            handleDownloadFailed(downloadCallable);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleDownloadFailed ::", e);
        }

    }

    /**
     * The callable is requeued before the failure is reported, so a listener that inspects the
     * queue already sees it again.
     */
    private void handleDownloadFailed(DownloadCallable downloadCallable)
            throws EditionNotFoundException, PageNotFoundException {

        reAddDownloadCallableToQueue(downloadCallable);
        invokeDownloadFailed(downloadCallable);

    }

    /**
     * The callable's own retry amount limits it to three requeues: at amounts 0, 1 and 2 it is
     * counted up and put back, and at 3 it is dropped. After an executor cancel nothing is
     * requeued.
     */
    private void reAddDownloadCallableToQueue(DownloadCallable downloadCallable)
            throws EditionNotFoundException, PageNotFoundException {

        if (!mDownloadExecutor.isCancelled() && downloadCallable.getRetryAmount() < 3) {
            // An edition whose queue left the map gets a stored one again, so the retry is kept
            // for the next pass.
            mDownloadMap.putIfAbsent(downloadCallable.getEditionId(), new DownloadQueue());
            DownloadQueue queue = getDownloadQueue(downloadCallable.getEditionId());
            downloadCallable.countRetry();
            // Put at the head so the retry is submitted before untried files on the next pass.
            queue.addFirst(downloadCallable);
        }

    }

    /**
     * Never returns null. Anything added to a fresh unstored queue is lost, and state checks on it
     * report empty and not stopped.
     */
    private DownloadQueue getDownloadQueue(long editionId) {

        DownloadQueue queue = mDownloadMap.get(editionId);

        // Unknown editions get a fresh queue that is not stored in the map
        return queue == null ? new DownloadQueue() : queue;

    }

    private void invokeDownloadFailed(DownloadCallable callable) {

        if (isPageDownload(callable)) {
            invokePageDownloadFailed(callable);
        } else if (isWidgetDownload(callable)) {
            invokeWidgetDownloadFailed(callable);
        }

    }

    private void invokePageDownloadFailed(DownloadCallable callable) {

        mHandler.invokePageDownloadFailed(callable);

    }

    private void invokeWidgetDownloadFailed(DownloadCallable callable) {

        mHandler.invokeWidgetDownloadFailed(callable);

    }

    private void invokeEditionDownloadCancelled() {
        mHandler.invokeEditionDownloadCancelled();
    }

    /**
     * START_NOT_STICKY means Android does not recreate the service after killing it unless new
     * start intents arrive; the service is meant to be used through binding.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must be set before any request or download begins, because every result path calls the
     * handler directly.
     */
    public void setMessageHandler(DownloadMessageHandler handler) {

        mHandler = handler;

    }

    /**
     * Only rebuilds queues from the edition folders on disk; nothing is submitted until
     * handleDownloadOfInitializedEditions or another execute path runs. A null folder listing
     * leaves the map untouched.
     */
    public void initRemainingEditionDownloads() {

        String contentFolder = FileHelper.getEditionsFolderPath();
        String[] editionDirectoryNames;

        editionDirectoryNames = FileHelper.getAllFiles(contentFolder);

        if (editionDirectoryNames != null) {
            initDownloadsFromDirectoryNames(editionDirectoryNames);
        }

    }

    private void initDownloadsFromDirectoryNames(String[] editionDirectoryNames) {

        for (String directoryName : editionDirectoryNames) {

            // The thumbnails folder lies beside the edition folders but is not named by an edition
            // id.
            if (!directoryName.equals("thumbnails")) {

                tryInitDownloadsFromDirectory(directoryName);

            }

        }

    }

    private void tryInitDownloadsFromDirectory(String directoryName) {

        // Declared outside the try so the not-found branch can restart with the parsed id; a name
        // that fails to parse takes the NumberFormatException branch, so 0 never reaches a
        // restart.
        long editionId = 0;

        try {
            editionId = Long.valueOf(directoryName);
            initDownloadsFromDirectory(editionId);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryInitDownloadsFromDirectory ::"
                    + " restart whole download for edition: " + directoryName);
            // The folder exists but the database has no edition for it, so the whole edition is
            // fetched again through its cover.
            tryRestartEditionDownload(editionId);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryInitDownloadsFromDirectory ::", e);
        }

    }

    private void initDownloadsFromDirectory(long editionId) throws EditionNotFoundException {

        Edition edition = DatabaseHelper.getEdition(editionId);

        initDownloads(edition);

    }

    /**
     * Runs only when Utils.isCollectionEmpty accepts the stored queue, so an edition that still
     * has callables queued is not filled twice. The new queue is stored first so that
     * addDownloadToQueue finds it instead of a throwaway queue. The initialized event is sent only
     * on this path.
     */
    private void initDownloads(Edition edition) {

        DownloadQueue callables = mDownloadMap.get(edition.mId);

        if (Utils.isCollectionEmpty(callables)) {
            mDownloadMap.put(edition.mId, new DownloadQueue());
            initPageDownloads(edition);
            initWidgetDownloads(edition);
            invokeEditionDownloadInitialized(edition.mId);
        }

    }

    private void initPageDownloads(Edition edition) {

        List<DownloadableFile> filesToDownload = getFilesToDownload(edition, PageDownloadCallable.class);
        addDownloadsToQueue(filesToDownload, edition.mId);

    }

    /**
     * Example: pages 1, 2 and 3 with file 2 on disk yield [1, 3]. The class argument picks both
     * the source list, pages or downloadable widgets, and the file kind that FileHelper looks for
     * on disk.
     */
    private List<DownloadableFile> getFilesToDownload(Edition edition, Class<? extends DownloadCallable> clazz) {

        List<DownloadableFile> allDownloadables =
                new ArrayList<DownloadableFile>(clazz == PageDownloadCallable.class
                        ? edition.getPages() : edition.getDownloadableWidgets());
        // A separate copy is edited because removing from the ArrayList being iterated would throw
        // ConcurrentModificationException.
        List<DownloadableFile> filesToDownload = new ArrayList<DownloadableFile>(allDownloadables);

        List<Long> idsOfFilesOnDisk = FileHelper.getIdsOfFilesOnDiskOfEdition(edition.mId, clazz);

        for (DownloadableFile fileToDownload : allDownloadables) {

            for (long idOnDisk : idsOfFilesOnDisk) {

                if (fileToDownload.getId() == idOnDisk) {

                    filesToDownload.remove(fileToDownload);

                }

            }

        }

        return filesToDownload;

    }

    /**
     * Nothing is added when the list is empty or when the edition's queue reports active, which
     * keeps a queue mid-pass from being refilled with duplicates.
     */
    private void addDownloadsToQueue(List<DownloadableFile> downloadables, long editionId) {

        if (downloadables.size() > 0 && !isDownloadQueueActive(editionId)) {

            for (DownloadableFile downloadable : downloadables) {

                addDownloadToQueue(createDownloadCallable(downloadable), editionId);

            }

        }

    }

    /**
     * Anything that is not a Page is cast to Widget, so another DownloadableFile subtype would
     * throw ClassCastException here.
     */
    private DownloadCallable createDownloadCallable(DownloadableFile downloadable) {
        return downloadable instanceof Page ? createPageDownloadCallable((Page) downloadable)
                : createWidgetDownloadCallable((Widget) downloadable);
    }

    private boolean isDownloadQueueActive(long editionId) {

        DownloadQueue queue = getDownloadQueue(editionId);

        return queue.isActive();

    }

    private void addDownloadToQueue(DownloadCallable downloadCallable, long editionId) {

        DownloadQueue queue = getDownloadQueue(editionId);
        queue.add(downloadCallable);

    }

    /**
     * Protected so subclasses can supply their own page and widget callables; downloadSeparatePage
     * and downloadSeparateWidget use the same factories.
     */
    protected PageDownloadCallable createPageDownloadCallable(Page page) {
        return new PageDownloadCallable(page);
    }

    protected WidgetDownloadCallable createWidgetDownloadCallable(Widget widget) {
        return new WidgetDownloadCallable(widget);
    }

    private void initWidgetDownloads(Edition edition) {

        List<DownloadableFile> filesToDownload = getFilesToDownload(edition, WidgetDownloadCallable.class);

        addDownloadsToQueue(filesToDownload, edition.mId);

    }

    private void invokeEditionDownloadInitialized(long editionId) {
        mHandler.invokeEditionDownloadInitialized(editionId);
    }

    /**
     * A restart that fails, for example because the cover is missing, is reported as a failed
     * edition download.
     */
    private void tryRestartEditionDownload(long editionId) {

        try {
            restartEditionDownload(editionId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryRestartEditionDownload ::" + e, e);
            invokeEditionDownloadFailed();
        }

    }
    
    /**
     * Clearing the stored edition JSON URL makes shouldRequestEditionUpdate return true on the
     * next response, so the edition is rebuilt through the EditionUpdater.
     */
    private void restartEditionDownload(long editionId) throws CoverNotFoundException {

        Cover cover = DatabaseHelper.getCover(editionId);

        cover.mEditionJsonUrl = null;
        DatabaseHelper.updateCover(cover);

        startEditionDownloadAsync(cover);

    }

    /**
     * Another edition's running queue is stopped before the active id changes. If a request for
     * the same URL is already in flight, none is sent, but the active id is still set so that
     * request's response is accepted.
     */
    public void startEditionDownloadAsync(Cover cover) {

        stopActiveDownloadIfNeeded(cover.mEditionId);

        mActiveEditionId = cover.mEditionId;
        mEditionRequestUrl = cover.mEditionRequestUrl;

        if (!ServerHelper.isEditionUrlRequestRunning(cover.mEditionRequestUrl)) {
            sendEditionRequestUrlRequest(cover.mEditionRequestUrl,
                    createEditionRequestUrlRequestListener(cover.mEditionId));
        }

    }

    /**
     * A stopped queue ends the submission loop in handleFileDownloads, stays in the map and never
     * triggers the finished event.
     */
    private void stopActiveDownloadIfNeeded(long newEditionId) {

        if (mActiveEditionId != newEditionId && isDownloadRunning(mActiveEditionId)) {
            getDownloadQueue(mActiveEditionId).stop();
        }

    }

    /**
     * Protected so subclasses can replace the server call.
     */
    protected void sendEditionRequestUrlRequest(String editionRequestUrl,
            RequestListener<Reader> requestListener) {

        ServerHelper.sendEditionRequestUrlRequest(editionRequestUrl, requestListener);

    }

    private RequestListener<Reader> createEditionRequestUrlRequestListener(final long editionId) {
        return new RequestListener<Reader>() {

            // A 304 means nothing changed, so empty metadata takes the unchanged path and the
            // response body is not parsed.
            @Override
            public void onResponse(Reader responseReader, int statusCode) {

                if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    tryHandleEmptyResponseAsync(editionId, EditionMetaData.createEmptyMetaData());
                } else {
                    tryHandleRequestEditionUpdateAsync(responseReader, editionId);
                }

            }

            @Override
            public void onResponseFailed(Exception exception) {

                Log.e(LOG_TAG, " :: onResponseFailed :: ");
                invokeEditionRequestFailed(exception.getMessage());

            }

        };
    }

    /**
     * Database reads and queue setup run on a new thread rather than in the request listener.
     */
    private void tryHandleEmptyResponseAsync(final long editionId,
            final EditionMetaData editionMetaData) {

        new Thread() {

            @Override
            public void run() {
                tryHandleEmptyResponse(editionId, editionMetaData);
            }

        }.start();

    }

    /**
     * An edition missing from the database leads to a full restart through its cover.
     */
    private void tryHandleEmptyResponse(long editionId, EditionMetaData editionMetaData) {

        try {
            handleEmptyResponse(editionId, editionMetaData);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryHandleEmptyResponse ::" + e, e);
            tryRestartEditionDownload(editionId);
        }

    }

    /**
     * Order: optional metadata write, then the did-not-change event, then queuing and submission
     * of any files still missing on disk.
     */
    private void handleEmptyResponse(long editionId, EditionMetaData editionMetaData)
            throws EditionNotFoundException {

        Edition edition = DatabaseHelper.getEdition(editionId);

        updateEditionIfNeeded(edition, editionMetaData);
        invokeNothingDidChange(edition);
        initAndExecuteDownloadsIfNeeded(edition);

    }

    /**
     * Only the text-mode flag is copied. The empty metadata from the 304 path causes no database
     * write.
     */
    private void updateEditionIfNeeded(Edition edition, EditionMetaData editionMetaData) {

        if (!editionMetaData.isEmpty()) {
            edition.mIsTextModeEnabled = editionMetaData.mIsTextModeEnabled;
            DatabaseHelper.createOrUpdateEditionWithCurrentPage(edition);
        }

    }

    private void invokeNothingDidChange(Edition edition) {
        mHandler.invokeEditionDidNotChange(edition);
    }

    private void tryHandleRequestEditionUpdateAsync(final Reader responseReader, final long editionId) {

        new Thread() {

            @Override
            public void run() {
                tryHandleRequestEditionUpdate(responseReader, editionId);
            }

        }.start();

    }

    private void tryHandleRequestEditionUpdate(Reader responseReader, long editionId) {

        try {

            handleRequestEditionUpdate(responseReader, editionId);

        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleRequestEditionUpdate ::", e);
            invokeEditionPersistingFailed();
        }

    }

    /**
     * A response for an edition that is no longer active, or one that arrives while the updater is
     * running, is dropped without being parsed.
     */
    private void handleRequestEditionUpdate(Reader responseReader, long editionId)
            throws Exception {

        if (mActiveEditionId == editionId && !mEditionUpdater.isRunning()) {

            EditionDownloadResponse editionDownloadResponse =
                    GsonHelper.parseEditionDownloadResponseFromReader(responseReader);

            if (shouldRequestEditionUpdate(editionId, editionDownloadResponse.getEditionJsonUrl())) {
                requestEditionUpdate(editionId, editionDownloadResponse);
            } else {
                tryHandleEmptyResponseAsync(editionId, editionDownloadResponse.getMetaData());
            }

        }

    }

    /**
     * Example: response URL "a" and cover URL "a" give false, so the unchanged path runs with the
     * response's metadata. An empty URL on either side, or a missing cover, gives true, so the
     * updater runs.
     */
    private boolean shouldRequestEditionUpdate(long editionId, String downloadUrl) {
        boolean shouldRequest = true;
        try {
            Cover cover = DatabaseHelper.getCover(editionId);
            if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(cover.mEditionJsonUrl)
                    && downloadUrl.equals(cover.mEditionJsonUrl)) {
                shouldRequest = false;
            }
        } catch (CoverNotFoundException e) {
            // Returns true on exception!
        }
        return shouldRequest;
    }

    /**
     * The updater is fully configured before requestUpdate; the listener captures editionId and
     * the metadata for its did-not-change path.
     */
    private void requestEditionUpdate(final long editionId,
            EditionDownloadResponse editionDownloadResponse) throws DataNotInJsonException {

        EditionMetaData editionMetaData = editionDownloadResponse.getMetaData();
        mEditionUpdater.setEditionId(editionId);
        mEditionUpdater.setEditionMetaData(editionMetaData);
        mEditionUpdater.setEditionsJsonUrl(editionDownloadResponse.getEditionJsonUrl());
        mEditionUpdater.setUpdateListener(createEditionUpdateListener(editionId, editionMetaData));
        mEditionUpdater.requestUpdate();

    }

    private UpdateListener<Edition> createEditionUpdateListener(final long editionId,
            final EditionMetaData editionMetaData) {
        return new UpdateListener<Edition>() {

            @Override
            public void onNothingDidChange() {
                tryHandleEmptyResponseAsync(editionId, editionMetaData);
            }

            // Downloads are queued and submitted on a new thread right after the parsed edition is
            // reported.
            @Override
            public void onJsonParsed(final Edition data) {
                invokeEditionParsed(data);
                initAndExecuteDownloadsAsync(data);
            }

            @Override
            public void onResponseFailed(String errorMessage) {
                invokeEditionRequestFailed(errorMessage);
            }

            // Storing the updater's JSON URL on the cover after the write lets the next response
            // with the same URL skip the updater.
            @Override
            public void onDatabaseUpdated(Edition edition) {
                invokeEditionUpdated(edition.mId);
                tryUpdateCoverWithEditionJsonUrl(editionId, mEditionUpdater.getEditionsJsonUrl());
            }

            @Override
            public void onDatabaseUpdateFailed() {
                invokeEditionPersistingFailed();
            }

        };
    }

    private void initAndExecuteDownloadsAsync(final Edition edition) {

        new Thread() {
            @Override
            public void run() {
                initAndExecuteDownloadsIfNeeded(edition);
            }
        }.start();

    }

    /**
     * Skipped only while the edition's queue is both non-empty and active. After setup, other
     * editions' leftover queues are also tried.
     */
    private void initAndExecuteDownloadsIfNeeded(Edition edition) {

        if (!isDownloadRunning(edition.mId)) {
            initDownloads(edition);
            handleFileDownloadsIfAllowed(edition.mId);
            handleExecuteRemainingQueues(edition.mId);
        }

    }

    /**
     * A queue activated by handleFileDownloads stops counting as running once emptied, and an
     * unknown edition's fresh queue never counts.
     */
    public boolean isDownloadRunning(long editionId) {

        DownloadQueue downloadQueue = getDownloadQueue(editionId);

        return !downloadQueue.isEmpty() && downloadQueue.isActive();

    }

    private void invokeEditionParsed(Edition data) {
        mHandler.invokeEditionParsed(data);
    }

    private void invokeEditionUpdated(final long editionId) {
        mHandler.invokeEditionUpdated(editionId);
    }

    private void tryUpdateCoverWithEditionJsonUrl(long editionId, String downloadUrl) {
        try {
            DatabaseHelper.updateCoverWithEditionJsonUrl(editionId, downloadUrl);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryUpdateCoverWithEditionJsonUrl ::", e);
        }
    }

    private void invokeEditionPersistingFailed() {
        mHandler.invokeEditionPersistingFailed();
    }

    private void invokeEditionRequestFailed(String failMessage) {
        mHandler.invokeEditionRequestFailed(failMessage);
    }

    /**
     * With the Wi-Fi-only preference on and no Wi-Fi, nothing is submitted and the queue stays in
     * the map for a later call such as handleDownloadOfInitializedEditions.
     */
    private void handleFileDownloadsIfAllowed(long editionId) {

        if (!isDownloadOnlyViaWifiActive() || NetworkHelper.isConnectedToWifi()) {
            handleFileDownloadsForEdition(editionId);
        }

    }

    private boolean isDownloadOnlyViaWifiActive() {
        return PreferencesHelper.isDownloadOnlyViaWifi();
    }

    /**
     * Sets this edition as active before submitting, which moves setPageCallableToHighPriority to
     * its queue.
     */
    private void handleFileDownloadsForEdition(long editionId) {

        mActiveEditionId = editionId;
        DownloadQueue queue = getDownloadQueue(editionId);

        handleFileDownloadsIfNeeded(queue);

        // Once everything is submitted with network available the queue leaves the map, so later
        // lookups for this edition get a fresh, unstored queue. Retries added during the pass keep
        // it.
        if (!queue.isStopped() && isNetworkAvailable() && queue.isEmpty()) {
            mDownloadMap.remove(editionId);
        }

    }

    protected boolean isNetworkAvailable() {
        return NetworkHelper.isNetworkAvailable();
    }

    private void handleFileDownloadsIfNeeded(DownloadQueue queue) {

        if (queue != null && !queue.isEmpty()) {
            handleFileDownloads(queue);
        }

    }

    /**
     * The loop is bounded by the starting size because failures put callables back at the head.
     * Example: with three queued files whose head keeps failing, the pass makes at most three
     * attempts instead of looping. The loop also ends when the queue is stopped or the network
     * drops.
     */
    private void handleFileDownloads(DownloadQueue queue) {

        int downloadAmount = queue.size();

        // Activated before any submission so addDownloadsToQueue will not refill the queue during
        // the pass.
        queue.activate();

        for (int i = 0; i < downloadAmount && !queue.isEmpty() && !queue.isStopped()
                && isNetworkAvailable(); i++) {

            tryHandleFileDownload(queue);

        }

    }

    /**
     * A file found on disk is only removed from the queue. A start failure puts the callable back
     * at the head, is counted and reported; handleDownloadRetryCounter drops it on the fourth.
     */
    private void tryHandleFileDownload(DownloadQueue queue) {

        if (!queue.isEmpty()) {

            DownloadCallable downloadCallable = queue.poll();

            try {
                startFileDownloadIfNotOnDisk(downloadCallable);
            } catch (Exception e) {
                Log.e(LOG_TAG, ":: tryHandleFileDownload ::", e);
                queue.addFirst(downloadCallable);
                handleDownloadRetryCounter(queue);
                invokeDownloadFailed(downloadCallable);
            }
        }

    }

    private void startFileDownloadIfNotOnDisk(DownloadCallable downloadCallable) throws Exception {

        if (!downloadCallable.hasResourceOnDisk()) {
            startFileDownload(downloadCallable);
        }

    }

    /**
     * Start logging is checked before submission, while the executor may still be empty; the
     * completion check afterwards covers files that finish very quickly.
     */
    private void startFileDownload(DownloadCallable downloadCallable) throws Exception {

        logFlurryDownloadStartedIfNeeded(downloadCallable);
        mDownloadExecutor.execute(downloadCallable);
        checkIfEditionDownloadFinished(downloadCallable.getEdition());

    }

    /**
     * Only page downloads count. The start event is logged when FileHelper.getAllFiles returns
     * null for the edition's pages folder and the executor is empty, which ties it to the first
     * page of a fresh edition.
     */
    private void logFlurryDownloadStartedIfNeeded(DownloadCallable callable)
            throws EditionNotFoundException, PageNotFoundException {

        if (isPageDownload(callable)) {
            Edition edition = callable.getEdition();
            String[] pages = FileHelper.getAllFiles(FileHelper.getPagesFolderPath(edition.mId));
            if (pages == null && mDownloadExecutor.isEmpty()) {
                logFlurryDownloadStarted(edition);
            }
        }

    }

    private void logFlurryDownloadStarted(Edition edition) {
        FlurryHelper.logReaderEvent("edition_download", edition);
    }

    private void invokeEditionDownloadFailed() {
        mHandler.invokeEditionDownloadFailed();
    }

    private void removeFirstIfQueueNotEmpty(DownloadQueue queue) {

        if (!queue.isEmpty()) {
            queue.removeFirst();
        }

    }

    /**
     * Skipped when the edition's queue was stopped, for example by switching to another edition,
     * or when the network is unavailable.
     */
    private void handleExecuteRemainingQueues(long editionId) {

        if (!isDownloadStopped(editionId)
                && isNetworkAvailable()) {
            executeRemainingQueues();
        }

    }

    /**
     * ConcurrentHashMap iterators tolerate removals made by handleFileDownloadsForEdition during
     * the loop without ConcurrentModificationException.
     */
    private void executeRemainingQueues() {

        for (Map.Entry<Long, DownloadQueue> entry : mDownloadMap.entrySet()) {

            long editionId = entry.getKey();
            DownloadQueue pagesQueue = entry.getValue();

            executeRemainingCallablesIfPossible(editionId, pagesQueue);

        }

    }

    private boolean isDownloadStopped(long editionId) {
        return getDownloadQueue(editionId).isStopped();
    }

    /**
     * Changes the active edition to each non-empty queue in turn before handling it.
     */
    private void executeRemainingCallablesIfPossible(long editionId, DownloadQueue queue) {

        if (queue != null && !queue.isEmpty()) {
            mActiveEditionId = editionId;
            handleFileDownloadsIfAllowed(editionId);
        }

    }
    
    /**
     * Trace from 0: failures one to three raise the counter to 3, and the fourth removes the head
     * callable, which is the one just put back, and resets the counter to 0. Because the counter
     * is shared, failures from different callables and editions add up.
     */
    private void handleDownloadRetryCounter(DownloadQueue queue) {

        if (mDownloadRetryCounter < 3) {

            mDownloadRetryCounter++;

        } else {

            removeFirstIfQueueNotEmpty(queue);
            mDownloadRetryCounter = 0;

        }

    }

    /**
     * Runs on the caller's thread and bypasses the queues and executor; any exception, including
     * one from thumbnail creation, is reported as a failed page download.
     */
    public void downloadSeparatePage(Page page) {

        PageDownloadCallable pageCallable = createPageDownloadCallable(page);

        try {

            pageCallable.call();
            createAndSavePageThumbnail(pageCallable);
            invokePageDownloadFinished(pageCallable);

        } catch (Exception e) {
            invokePageDownloadFailed(pageCallable);
        }

    }

    /**
     * Synchronous like downloadSeparatePage, but without a thumbnail step.
     */
    public void downloadSeparateWidget(Widget widget) {

        WidgetDownloadCallable widgetCallable = createWidgetDownloadCallable(widget);

        try {

            widgetCallable.call();
            invokeWidgetDownloadFinished(widgetCallable);

        } catch (Exception e) {
            invokeWidgetDownloadFailed(widgetCallable);
        }

    }

    /**
     * Works on the active edition's queue, so it has no effect if another edition is active.
     */
    public void setPageCallableToHighPriority(long pageId) {

        DownloadQueue queue = getDownloadQueue(mActiveEditionId);

        setCallableToHighPriority(pageId, queue);

    }

    /**
     * Moves the match to second place, not first. Example: [A,B,C,D] with target C becomes
     * [A,B,D], then [B,D], then [C,B,D], then [A,C,B,D]. If the target is the head, [A,B,C]
     * becomes [B,A,C]. The loop breaks right after changing the queue so iteration does not
     * continue over it.
     */
    private void setCallableToHighPriority(long downloadId, DownloadQueue queue) {

        if (queue != null) {

            DownloadCallable tmpCallable;

            for (DownloadCallable callable : queue) {

                if (callable.getFileId() == downloadId && queue.size() > 1) {
                    queue.remove(callable);
                    tmpCallable = queue.removeFirst();
                    queue.addFirst(callable);
                    queue.addFirst(tmpCallable);
                    break;
                }

            }

        }

    }

    /**
     * A running download, or the edition's last files still in the executor, is cancelled
     * through the executor, whose cancel callbacks delete the files. Otherwise the folder is
     * deleted here at once. In both cases the queue is cleared.
     */
    public void cancelEditionDownload(long editionId) {

        // Cancelling the executor is not limited to this edition; every callable in it is subject
        // to the same cancel.
        if (isDownloadRunning(editionId) || mDownloadExecutor.hasDownloadOfEdition(editionId)) {
            mDownloadExecutor.cancel();
        } else {
            FileHelper.deleteFile(FileHelper.getPathToEdition(editionId));
            invokeEditionDownloadCancelled();
        }

        removeDownloadFromQueue(editionId);

    }

    /**
     * Only a non-empty queue is cleared and removed; an empty stored queue stays in the map.
     */
    public void removeDownloadFromQueue(long editionId) {

        DownloadQueue queue = getDownloadQueue(editionId);

        if (queue != null && !queue.isEmpty()) {
            queue.clear();
            mDownloadMap.remove(editionId);
        }

    }

    /**
     * Under HTTP, a 304 only answers a conditional request, so dropping the stored ETags for both
     * URLs leaves the next requests unconditional and the interrupted update is not taken as
     * unchanged.
     */
    public void cancelEditionUpdaterIfRunning() {

        if (mEditionUpdater.isRunning()) {
            mEditionUpdater.cancel();
            ETagCache.removeETag(mEditionUpdater.getEditionsJsonUrl());
            ETagCache.removeETag(mEditionRequestUrl);
        }

    }

    public boolean isDownloadInQueue(long editionId) {

        return !getDownloadQueue(editionId).isEmpty();

    }

    /**
     * True whenever any queue is stored, even an empty one, such as one left behind by Wi-Fi
     * gating or a stop.
     */
    public boolean areEditionDownloadsInProgress() {
        return !mDownloadMap.isEmpty();
    }

    public void setActiveEditionId(long editionId) {
        mActiveEditionId = editionId;
    }

    /**
     * Submits every stored queue; handleFileDownloadsForEdition may remove entries during the
     * loop, which the concurrent map's iterator tolerates.
     */
    public void handleDownloadOfInitializedEditions() {

        for (Map.Entry<Long, DownloadQueue> entry : mDownloadMap.entrySet()) {

            long editionId = entry.getKey();

            handleFileDownloadsForEdition(editionId);

        }

    }

    /**
     * After a restart of the service the map is empty, so queues are first rebuilt from the
     * edition folders on disk.
     */
    public void handleInternetReconnection() {

        if (mDownloadMap.isEmpty()) {
            initRemainingEditionDownloads();
        }

        handleDownloadOfInitializedEditions();

    }

    public void setPersistingEnabled(boolean isPersistingEnabled) {
        mEditionUpdater.setPersistingEnabled(isPersistingEnabled);
    }

    /**
     * Local binder returned by onBind; clients in the same process call getService to reach the
     * service directly.
     */
    public class DownloadServiceBinder extends Binder {

        public DownloadService getService() {
            return DownloadService.this;
        }

    }

    /**
     * Only editions whose queue still holds callables are listed; files already in the executor do
     * not count.
     */
    public List<Long> getDownloadingEditionIds() {

        ArrayList<Long> editionIds = new ArrayList<Long>();

        for (Map.Entry<Long, DownloadQueue> entry : mDownloadMap.entrySet()) {

            if (!entry.getValue().isEmpty()) {
                editionIds.add(entry.getKey());
            }

        }

        return editionIds;

    }

    /**
     * Example: for the active queue [A,B,C] it returns B's file id, the slot
     * setPageCallableToHighPriority moves a page into. With fewer than two entries it throws.
     */
    public long getFileIdOfSecondDownloadInQueue() throws Exception {
        DownloadQueue queue = getDownloadQueue(mActiveEditionId);
        int i = 0;

        for (DownloadCallable callable : queue) {
            if (i == 1) {
                Utils.validateObject(callable);
                return callable.getFileId();
            }
            i++;
        }

        throw new Exception("download queue is empty");

    }

    public boolean isEditionUpdaterRunning() {
        return mEditionUpdater.isRunning();
    }

}
