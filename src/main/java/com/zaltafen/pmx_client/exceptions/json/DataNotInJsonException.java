package com.zaltafen.pmx_client.exceptions.json;

/**
 * Thrown when a JSON response lacks a value; the message names it.
 */
public class DataNotInJsonException extends Exception {

    public DataNotInJsonException(String dataName) {
        super("Data not in JSON: " + dataName);
    }
}
