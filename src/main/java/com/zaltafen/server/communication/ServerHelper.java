/*
 * Each public method picks an HTTP method, a URL and an optional JSON body and passes them to
 * sendRequest, which reads the auth token on the caller's thread and queues the request on a
 * shared thread pool. On that thread, executeRequest opens the connection, sets headers and writes
 * the body, and handleResponse reads the whole body and stores the response ETag for that URL. Any
 * exception along the way is caught and turned into a failure callback. Both outcomes are posted
 * to the main looper, so listeners run on the main thread, and edition URL requests are also
 * tracked in a shared set while they run.
 */
package com.zaltafen.server.communication;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.IOUtils;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the app's requests to the server. Every request runs on a background thread and reports
 * to its {@link RequestListener} on the main thread: 2xx and 304 through {@code onResponse} (with
 * the fully read body, empty for 304), error statuses and connection failures through
 * {@code onResponseFailed}.
 * <p>
 * Each request carries the device's auth token when one is stored, and the ETag of the last
 * response from its URL (If-None-Match), so an unchanged resource comes back as 304.
 */
public class ServerHelper {

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";

    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String AUTHORIZATION_SCHEME = "Token ";
    private static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    private static final String HEADER_ETAG = "ETag";
    private static final String HEADER_ACCEPT = "Accept";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Applied to both connecting and reading, so a stalled request fails after at most 15 seconds
     * in either phase.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Any status from 400 up is a failure; statuses below it, including redirects and 304, go to
     * onResponse.
     */
    private static final int FIRST_ERROR_STATUS_CODE = 400;

    /**
     * A cached pool starts threads as needed, so requests run in parallel and may finish in any
     * order.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    /**
     * Synchronized because URLs are added on the caller's thread, removed on the main thread and
     * queried from any thread.
     */
    private static final Set<String> sRunningEditionUrlRequests = Collections.synchronizedSet(new HashSet<String>());

    private ServerHelper() {
    }

    /**
     * The declared exception can only come from the ServerUrlHolder getter, since sendRequest
     * declares none; it is thrown on the caller's thread before anything is queued.
     */
    public static void sendCreateAccountRequest(String deviceJson, RequestListener<Reader> listener)
            throws ApiNotInitializedException {
        sendRequest(METHOD_POST, ServerUrlHolder.getAccountUrl(), deviceJson, listener);
    }

    public static void sendLoginUserRequest(String userJson, RequestListener<Reader> listener)
            throws ApiNotInitializedException {
        sendRequest(METHOD_POST, ServerUrlHolder.getLoginUrl(), userJson, listener);
    }

    public static void sendRegisterUserRequest(String userJson, RequestListener<Reader> listener)
            throws ApiNotInitializedException {
        sendRequest(METHOD_POST, ServerUrlHolder.getRegistrationUrl(), userJson, listener);
    }

    public static void sendLogoutUserRequest(String deviceJson, RequestListener<Reader> listener)
            throws ApiNotInitializedException {
        sendRequest(METHOD_POST, ServerUrlHolder.getLogoutUrl(), deviceJson, listener);
    }

    public static void sendCoverRequest(long editionId, RequestListener<Reader> listener)
            throws ApiNotInitializedException {
        sendRequest(METHOD_GET, ServerUrlHolder.getCoverUrl(editionId), null, listener);
    }

    public static void sendAmazonCoverPurchaseResponseToServer(String purchaseResponseJson,
            RequestListener<Reader> listener) throws ApiNotInitializedException {
        sendRequest(METHOD_POST, ServerUrlHolder.getAmazonCoverPurchasesUrl(), purchaseResponseJson, listener);
    }

    public static void sendAmazonSubscriptionPurchaseResponseToServer(String purchaseResponseJson,
            RequestListener<Reader> listener) throws ApiNotInitializedException {
        sendRequest(METHOD_POST, ServerUrlHolder.getAmazonSubscriptionPurchasesUrl(), purchaseResponseJson, listener);
    }

    public static void sendAmazonRestoreRequest(String receiptsJson, RequestListener<Reader> listener)
            throws ApiNotInitializedException {
        sendRequest(METHOD_POST, ServerUrlHolder.getAmazonRestoreUrl(), receiptsJson, listener);
    }

    public static void sendGoogleCoverPurchaseResponseToServer(String receiptJson,
            RequestListener<Reader> listener) throws ApiNotInitializedException {
        sendRequest(METHOD_POST, ServerUrlHolder.getGoogleCoverPurchasesUrl(), receiptJson, listener);
    }

    public static void sendGoogleSubscriptionPurchaseResponseToServer(String receiptJson,
            RequestListener<Reader> listener) throws ApiNotInitializedException {
        sendRequest(METHOD_POST, ServerUrlHolder.getGoogleSubscriptionPurchasesUrl(), receiptJson, listener);
    }

    public static void sendGoogleRestoreRequest(String receiptsJson, RequestListener<Reader> listener)
            throws ApiNotInitializedException {
        sendRequest(METHOD_POST, ServerUrlHolder.getGoogleRestoreUrl(), receiptsJson, listener);
    }

    public static void sendSMSPurchaseRequest(String smsJson, RequestListener<Reader> listener)
            throws ApiNotInitializedException {
        sendRequest(METHOD_POST, ServerUrlHolder.getSMSPurchasesUrl(), smsJson, listener);
    }

    /**
     * Takes a full URL and so needs no URL from ServerUrlHolder, unlike the typed methods above.
     */
    public static void sendSimpleGetRequest(String url, RequestListener<Reader> listener) {
        sendRequest(METHOD_GET, url, null, listener);
    }

    /**
     * No body is written, so this POST goes out without a Content-Type header.
     */
    public static void sendSimplePostRequest(String url, RequestListener<Reader> listener) {
        sendRequest(METHOD_POST, url, null, listener);
    }

    /**
     * The URL counts as running until just before the listener is called.
     */
    public static void sendEditionRequestUrlRequest(final String url, final RequestListener<Reader> listener) {
        // Added before the request is queued, so isEditionUrlRequestRunning is true at once. The
        // set holds each URL only once: if the same URL is sent twice, the first answer removes it
        // while the second request is still running.
        sRunningEditionUrlRequests.add(url);
        sendRequest(METHOD_GET, url, null, new RequestListener<Reader>() {

            @Override
            public void onResponse(Reader response, int statusCode) {
                // Removed before the caller's listener runs, so that listener sees the URL as no
                // longer running and may send it again.
                sRunningEditionUrlRequests.remove(url);
                listener.onResponse(response, statusCode);
            }

            @Override
            public void onResponseFailed(Exception e) {
                sRunningEditionUrlRequests.remove(url);
                listener.onResponseFailed(e);
            }
        });
    }

    public static boolean isEditionUrlRequestRunning(String url) {
        return sRunningEditionUrlRequests.contains(url);
    }

    private static void sendRequest(final String method, final String url, final String jsonBody,
            final RequestListener<Reader> listener) {
        // Read here rather than on the worker thread, so the request uses the token stored at the
        // moment it was sent.
        final String authToken = PreferencesHelper.getAuthToken();
        sExecutor.execute(new Runnable() {

            @Override
            public void run() {
                tryExecuteRequest(method, url, jsonBody, authToken, listener);
            }
        });
    }

    private static void tryExecuteRequest(String method, String url, String jsonBody, String authToken,
            RequestListener<Reader> listener) {
        try {
            executeRequest(method, url, jsonBody, authToken, listener);
        } catch (Exception e) {
            // Catches every exception, including the IOException for error statuses and the one
            // for a malformed URL, and reports it as a failure. Listener calls are posted rather
            // than made here, so an exception thrown by a listener never ends up in this catch.
            postResponseFailed(listener, e);
        }
    }

    private static void executeRequest(String method, String url, String jsonBody, String authToken,
            RequestListener<Reader> listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            initConnection(connection, method, url, authToken);
            if (jsonBody != null) {
                writeBody(connection, jsonBody);
            }
            handleResponse(connection, url, listener);
        } finally {
            // Runs after the body has been read into memory, so the Reader handed to the listener
            // does not depend on the connection.
            connection.disconnect();
        }
    }

    private static void initConnection(HttpURLConnection connection, String method, String url, String authToken)
            throws IOException {
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Keeps the platform's HTTP cache out of the way; conditional requests are handled through
        // ETagCache instead.
        connection.setUseCaches(false);
        connection.setRequestProperty(HEADER_ACCEPT, "application/json");
        if (!TextUtils.isEmpty(authToken)) {
            connection.setRequestProperty(HEADER_AUTHORIZATION, AUTHORIZATION_SCHEME + authToken);
        }
        // Looked up by the exact URL string, so the same resource with a different query has its
        // own ETag.
        String eTag = ETagCache.getETag(url);
        if (eTag != null) {
            connection.setRequestProperty(HEADER_IF_NONE_MATCH, eTag);
        }
    }

    private static void writeBody(HttpURLConnection connection, String jsonBody) throws IOException {
        // setDoOutput must be called before getOutputStream; only requests with a body reach this
        // method.
        connection.setDoOutput(true);
        connection.setRequestProperty(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);
        OutputStream outputStream = connection.getOutputStream();
        try {
            outputStream.write(jsonBody.getBytes(UTF_8));
        } finally {
            IOUtils.closeOutputStream(outputStream);
        }
    }

    private static void handleResponse(HttpURLConnection connection, String url, RequestListener<Reader> listener)
            throws IOException {
        int statusCode = connection.getResponseCode();
        if (statusCode >= FIRST_ERROR_STATUS_CODE) {
            // E.g. a 404 becomes an IOException whose message is "HTTP 404" plus the server's
            // reason phrase, and that message reaches onResponseFailed.
            throw new IOException("HTTP " + statusCode + " " + connection.getResponseMessage());
        }
        // A 304 has no body, so the listener gets an empty Reader together with the status and
        // must keep using its earlier data.
        String body = statusCode == HttpURLConnection.HTTP_NOT_MODIFIED ? "" : readBody(connection);
        // Stored only after the body was read successfully, so a failed read leaves the previous
        // ETag in place.
        ETagCache.putETag(url, connection.getHeaderField(HEADER_ETAG));
        postResponse(listener, new StringReader(body), statusCode);
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        InputStream inputStream = connection.getInputStream();
        try {
            // The whole body is buffered and decoded as UTF-8, whatever charset the response
            // declares.
            return new String(IOUtils.readFully(inputStream), UTF_8);
        } finally {
            IOUtils.closeInputStream(inputStream);
        }
    }

    private static void postResponse(final RequestListener<Reader> listener, final Reader response,
            final int statusCode) {
        // A Handler on the main looper moves the callback onto the main thread after the worker
        // thread has finished with the connection.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                listener.onResponse(response, statusCode);
            }
        });
    }

    private static void postResponseFailed(final RequestListener<Reader> listener, final Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                listener.onResponseFailed(e);
            }
        });
    }
}
