package com.zaltafen.pmx_client.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.otto.Bus;

/**
 * Gives the one Otto bus of the app. Subscribers register on the main thread; an event posted
 * from another thread is handed to the main thread first, so it always reaches them there.
 */
public final class EventBusProvider {

    private static final String LOG_TAG = EventBusProvider.class.getSimpleName();

    /**
     * A plain Otto Bus accepts calls only on the main thread, so posting from another thread would
     * throw.
     */
    private static final Bus BUS = new MainThreadBus();

    private EventBusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }

    /**
     * Registers the subscriber; one that is registered already stays as it is.
     */
    public static void tryRegister(Object subscriber) {
        try {
            BUS.register(subscriber);
        } catch (IllegalArgumentException e) {
            // Otto throws IllegalArgumentException for a subscriber that is already registered;
            // the warning is logged and the call returns normally.
            Log.w(LOG_TAG, ":: tryRegister :: " + e.getMessage());
        }
    }

    /**
     * Unregisters the subscriber; one that is not registered is left alone.
     */
    public static void tryUnregister(Object subscriber) {
        try {
            BUS.unregister(subscriber);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, ":: tryUnregister :: " + e.getMessage());
        }
    }

    private static class MainThreadBus extends Bus {

        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void post(final Object event) {
            // On the main thread, subscribers run before post returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // From another thread, post returns at once and the subscribers run later. Posts
                // from the same thread keep their order, because the Handler queue is FIFO.
                mMainHandler.post(createPostRunnable(event));
            }
        }

        private Runnable createPostRunnable(final Object event) {
            return new Runnable() {
                @Override
                public void run() {
                    // Calls Bus.post directly; this.post would just check the thread again.
                    MainThreadBus.super.post(event);
                }
            };
        }
    }
}
