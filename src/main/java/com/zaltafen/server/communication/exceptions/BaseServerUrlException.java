package com.zaltafen.server.communication.exceptions;

/**
 * Thrown when the base server URL cannot be given.
 */
public class BaseServerUrlException extends Exception {

    /**
     * Only getBaseServerUrl throws it; createServerUrl rethrows its message as
     * ApiNotInitializedException.
     */
    public BaseServerUrlException(String message) {
        super(message);
    }
}
