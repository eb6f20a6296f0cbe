package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when a filter date is needed but not set; the message names the date.
 */
public class DateNotSetException extends Exception {

    public DateNotSetException(String dateName) {
        super("Date not set: " + dateName);
    }
}
