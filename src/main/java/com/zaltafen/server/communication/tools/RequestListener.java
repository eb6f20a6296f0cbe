package com.zaltafen.server.communication.tools;

/**
 * Receives the outcome of a server request. Both methods are called on the main thread.
 *
 * @param <T> the type of the response body, a {@code java.io.Reader} for every request
 */
public interface RequestListener<T> {

    /**
     * A successful response (2xx) or 304 Not Modified, in which case the body is empty. The body
     * is fully read, so it stays readable after this method returns.
     */
    void onResponse(T response, int statusCode);

    /**
     * The server could not be reached or answered with an error status.
     */
    void onResponseFailed(Exception e);
}
