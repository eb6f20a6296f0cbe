package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when a bitmap cannot be loaded; the message gives the cause.
 */
public class LoadBitmapException extends Exception {

    public LoadBitmapException(String message) {
        super(message);
    }
}
