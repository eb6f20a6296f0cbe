package com.zaltafen.pmx_client.exceptions.json;

/**
 * Thrown when a JSON response lacks a HAL link; the message names it.
 */
public class LinkNotInJsonException extends Exception {

    public LinkNotInJsonException(String linkName) {
        super("Link not in JSON: " + linkName);
    }
}
