/*
 * All three overloads end in the String version: resource ids are first resolved to text against
 * the application instance on the caller's thread. The String version then shows the toast right
 * away when it runs on the main looper, and otherwise posts the same call to a handler bound to
 * that looper.
 */
package com.zaltafen.pmx_client.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zaltafen.pmx_client.PMXApplication;

/**
 * Shows long toasts with the application context. Callers on other threads (billing observers,
 * request callbacks) are served on the main thread.
 */
public final class Toaster {

    /**
     * Bound to the main looper when the class loads, whichever thread loads it.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Toaster() {
    }

    public static void toastLong(int stringResId) {
        toastLong(PMXApplication.getInstance().getString(stringResId));
    }

    public static void toastLong(int stringResId, Object... formatArgs) {
        toastLong(PMXApplication.getInstance().getString(stringResId, formatArgs));
    }

    public static void toastLong(final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast(text);
        } else {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    showToast(text);
                }
            });
        }
    }

    private static void showToast(String text) {
        Toast.makeText(PMXApplication.getInstance(), text, Toast.LENGTH_LONG).show();
    }
}
