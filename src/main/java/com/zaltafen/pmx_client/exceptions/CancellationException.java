package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when a running download is cancelled.
 */
public class CancellationException extends Exception {

    public CancellationException() {
        super("Download was cancelled");
    }
}
