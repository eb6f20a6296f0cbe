/*
 * Writes the server communication's errors to Android's error log under this class's simple name
 * as tag, optionally with a throwable's stack trace.
 */
package com.zaltafen.server.communication.tools;

import android.util.Log;

/**
 * Error logging of the server communication under one tag.
 */
public class DebugLogger {

    private static final String LOG_TAG = DebugLogger.class.getSimpleName();

    private DebugLogger() {
    }

    public static void e(String message) {
        // A null message is logged as the text "null".
        Log.e(LOG_TAG, String.valueOf(message));
    }

    public static void e(String message, Throwable throwable) {
        Log.e(LOG_TAG, String.valueOf(message), throwable);
    }
}
