package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltafen.pmx_client.PMXApplication;

import java.io.InvalidObjectException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers used all over the app: background tasks, null-safe checks, formatting, browsers and
 * the device orientation.
 */
public final class Utils {

    private static final long REVIEW_INTERVAL_IN_DAYS = 7;

    private Utils() {
    }

    /**
     * Runs the task on the parallel pool. Tasks may block on each other (the CallableExecutor waits
     * for free slots on a pool thread), so the serial executor would deadlock them.
     */
    @SafeVarargs
    public static <Params> void executeBackgroundTask(AsyncTask<Params, ?, ?> task, Params... params) {
        // The task is started here; the same task cannot be executed twice.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * @return true if the collection is null or has no element
     */
    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * @throws Exception if the object is null
     */
    public static void validateObject(Object object) throws Exception {
        if (object == null) {
            // A plain Exception, so callers must catch or declare Exception.
            throw new Exception("object is null");
        }
    }

    /**
     * Null-safe comparison: two nulls are equal, a null and a text are not.
     */
    public static boolean equals(String first, String second) {
        return TextUtils.equals(first, second);
    }

    public static long getReviewIntervalInMilliSec() {
        // 7 days give 604,800,000 ms.
        return TimeUnit.DAYS.toMillis(REVIEW_INTERVAL_IN_DAYS);
    }

    /**
     * @return the date in the device's medium date format, e.g. "Jan 12, 2015"
     * @throws InvalidObjectException if there is no date
     */
    public static String formatDate(Date date) throws InvalidObjectException {
        if (date == null) {
            throw new InvalidObjectException("no date to format");
        }
        // Follows the default locale at the time of the call. A new instance per call is never
        // shared between threads.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * @param currency ISO 4217 code, e.g. "EUR"
     * @return the price with its currency in the device's format, e.g. "€2.99"
     * @throws InvalidObjectException if there is no price or the currency code is unknown
     */
    public static String formatPrice(Number price, String currency) throws InvalidObjectException {
        if (price == null || currency == null) {
            throw new InvalidObjectException("no price or currency to format");
        }
        try {
            // The layout follows the default locale, e.g. "2,99 €" in a German locale for the same
            // price.
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(currency));
            return format.format(price.doubleValue());
        } catch (IllegalArgumentException e) {
            // Currency.getInstance rejects codes that are not ISO 4217; the rejection becomes the
            // checked exception callers already handle.
            throw new InvalidObjectException("unknown currency " + currency);
        }
    }

    /**
     * Opens the url in the device's browser, outside the app.
     */
    public static void openExternalBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity needs NEW_TASK, or the
        // platform throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the url inside the app, in a full screen dialog with a web view that keeps following
     * links itself. Back closes it.
     */
    public static void openInternalBrowser(Context context, String url) {
        WebView webView = new WebView(context);
        // Without a WebViewClient, tapped links would leave for the external browser; with one
        // they load in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        // A theme without an action bar gives the dialog the whole screen.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar);
        dialog.setContentView(webView);
        dialog.show();
    }

    public static boolean isDeviceInPortrait() {
        return getOrientation() == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isDeviceInLandscape() {
        return getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static int getOrientation() {
        // The application's configuration follows the device's current orientation.
        return PMXApplication.getInstance().getResources().getConfiguration().orientation;
    }
}
