package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no file name can be taken from a URL or path.
 */
public class FileNameExtractionException extends Exception {

    public FileNameExtractionException(String message) {
        super(message);
    }
}
