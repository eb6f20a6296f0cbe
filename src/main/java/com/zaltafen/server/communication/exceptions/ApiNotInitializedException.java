package com.zaltafen.server.communication.exceptions;

/**
 * Thrown when a server URL is needed before the API URLs are set.
 */
public class ApiNotInitializedException extends Exception {

    /**
     * Also thrown when the base URL or a profile URL is empty.
     */
    public ApiNotInitializedException(String message) {
        super(message);
    }
}
