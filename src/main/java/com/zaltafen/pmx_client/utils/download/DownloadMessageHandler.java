/*
 * Turns download progress calls, which may come from any thread, into events posted on the event
 * bus. Each invoke method queues a Message whose what is one of the codes below and whose obj, if
 * any, is the payload. handleMessage later maps each code to one event type and casts obj back to
 * its type. The no-argument Handler constructor binds to the Looper of the constructing thread.
 * That thread must therefore have a Looper, and all events are posted from it.
 */
package com.zaltafen.pmx_client.utils.download;

import android.os.Handler;
import android.os.Message;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadCancelledEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadInitializedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionPersistingFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionUpdatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailCreatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;

public class DownloadMessageHandler {

    /**
     * Message codes. Each value must be unique, because handleMessage chooses the event by this
     * number alone.
     */
    private static final int EDITION_DID_NOT_CHANGE = 1000;
    private static final int EDITION_PARSED = 1001;
    private static final int EDITION_PERSISTING_FAILED = 1002;
    private static final int PAGE_THUMBNAIL_CREATED = 1003;
    private static final int PAGE_DOWNLOAD_FINISHED = 1004;
    private static final int WIDGET_DOWNLOAD_FINISHED = 1005;
    private static final int PAGE_DOWNLOAD_FAILED = 1006;
    private static final int WIDGET_DOWNLOAD_FAILED = 1007;
    private static final int EDITION_DOWNLOAD_FINISHED = 1008;
    private static final int EDITION_REQUEST_FAILED = 1009;
    private static final int EDITION_DOWNLOAD_INITIALIZED = 1010;
    private static final int EDITION_DOWNLOAD_FAILED = 1011;
    private static final int EDITION_UPDATED = 1012;
    private static final int EDITION_DOWNLOAD_CANCELLED = 1013;

    /**
     * Created once in the constructor and used both to queue and to handle messages. Messages are
     * handled one at a time, in the order they were queued.
     */
    private Handler mHandler;

    public DownloadMessageHandler() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                // The payload cast must match what the invoke method sent. The two edition events
                // take an Edition, the page and widget codes take a DownloadCallable, the edition
                // id codes take a Long, and the request failure takes a String. A mismatch throws
                // ClassCastException on the Handler's thread.
                switch (message.what) {
                    case EDITION_DID_NOT_CHANGE:
                        EventBusProvider.getInstance().post(new EditionDidNotChangeEvent((Edition) message.obj));
                        break;
                    case EDITION_PARSED:
                        EventBusProvider.getInstance().post(new EditionParsedEvent((Edition) message.obj));
                        break;
                    case EDITION_PERSISTING_FAILED:
                        EventBusProvider.getInstance().post(new EditionPersistingFailedEvent());
                        break;
                    case PAGE_THUMBNAIL_CREATED:
                        EventBusProvider.getInstance().post(new PageThumbnailCreatedEvent((DownloadCallable) message.obj));
                        break;
                    case PAGE_DOWNLOAD_FINISHED:
                        EventBusProvider.getInstance().post(new PageDownloadedEvent((DownloadCallable) message.obj));
                        break;
                    case WIDGET_DOWNLOAD_FINISHED:
                        EventBusProvider.getInstance().post(new WidgetDownloadedEvent((DownloadCallable) message.obj));
                        break;
                    case PAGE_DOWNLOAD_FAILED:
                        EventBusProvider.getInstance().post(new PageDownloadFailedEvent((DownloadCallable) message.obj));
                        break;
                    case WIDGET_DOWNLOAD_FAILED:
                        EventBusProvider.getInstance().post(new WidgetDownloadFailedEvent((DownloadCallable) message.obj));
                        break;
                    case EDITION_DOWNLOAD_FINISHED:
                        // The long passed to invokeEditionDownloadFinished arrives here boxed as a
                        // Long, because sendMessage(int, Object) autoboxes it. The initialized and
                        // updated cases work the same way.
                        EventBusProvider.getInstance().post(new EditionDownloadFinishedEvent((Long) message.obj));
                        break;
                    case EDITION_REQUEST_FAILED:
                        EventBusProvider.getInstance().post(new EditionRequestFailedEvent((String) message.obj));
                        break;
                    case EDITION_DOWNLOAD_INITIALIZED:
                        EventBusProvider.getInstance().post(new EditionDownloadInitializedEvent((Long) message.obj));
                        break;
                    case EDITION_DOWNLOAD_FAILED:
                        EventBusProvider.getInstance().post(new EditionDownloadFailedEvent());
                        break;
                    case EDITION_UPDATED:
                        EventBusProvider.getInstance().post(new EditionUpdatedEvent((Long) message.obj));
                        break;
                    case EDITION_DOWNLOAD_CANCELLED:
                        EventBusProvider.getInstance().post(new EditionDownloadCancelledEvent());
                        break;
                    // Any code not listed, such as one from a message sent to this Handler by
                    // other code, is dropped without an event.
                    default:
                        // nothing to do here
                        break;
                }
            }


        };
    }

    public void invokeEditionDidNotChange(Edition edition) {
        sendMessage(EDITION_DID_NOT_CHANGE, edition);
    }

    public void invokeEditionParsed(Edition edition) {
        sendMessage(EDITION_PARSED, edition);
    }

    /**
     * Persisting failure, download failure and cancellation carry no data, so their messages have
     * no obj.
     */
    public void invokeEditionPersistingFailed() {
        sendMessage(EDITION_PERSISTING_FAILED);
    }

    public void invokeEditionRequestFailed(String failMessage) {
        sendMessage(EDITION_REQUEST_FAILED, failMessage);
    }

    public void invokeEditionDownloadInitialized(long editionId) {
        sendMessage(EDITION_DOWNLOAD_INITIALIZED, editionId);
    }

    public void invokePageThumbnailCreated(DownloadCallable downloadCallable) {
        sendMessage(PAGE_THUMBNAIL_CREATED, downloadCallable);
    }

    public void invokePageDownloadFinished(DownloadCallable downloadCallable) {
        sendMessage(PAGE_DOWNLOAD_FINISHED, downloadCallable);
    }

    public void invokeWidgetDownloadFinished(DownloadCallable downloadCallable) {
        sendMessage(WIDGET_DOWNLOAD_FINISHED, downloadCallable);
    }

    public void invokePageDownloadFailed(DownloadCallable downloadCallable) {
        sendMessage(PAGE_DOWNLOAD_FAILED, downloadCallable);
    }

    public void invokeWidgetDownloadFailed(DownloadCallable downloadCallable) {
        sendMessage(WIDGET_DOWNLOAD_FAILED, downloadCallable);
    }

    public void invokeEditionDownloadFinished(long editionId) {
        sendMessage(EDITION_DOWNLOAD_FINISHED, editionId);
    }

    public void invokeEditionDownloadFailed() {
        sendMessage(EDITION_DOWNLOAD_FAILED);
    }

    public void invokeEditionUpdated(long editionId) {
        sendMessage(EDITION_UPDATED, editionId);
    }

    public void invokeEditionDownloadCancelled() {
        sendMessage(EDITION_DOWNLOAD_CANCELLED);
    }

    private void sendMessage(int constant) {
        // obtainMessage reuses a Message from the shared pool instead of allocating one, and sets
        // its target to this Handler and its what to the code.
        Message message = mHandler.obtainMessage(constant);
        // Only queues the message and returns at once. The event is posted later, when the Looper
        // reaches this message.
        mHandler.sendMessage(message);
    }

    private void sendMessage(int constant, Object obj) {
        // obj is stored by reference, so the event receives the same payload object that was sent.
        Message message = mHandler.obtainMessage(constant, obj);
        mHandler.sendMessage(message);
    }
}
