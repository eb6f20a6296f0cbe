package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no (matching) cover is stored.
 */
public class CoverNotFoundException extends Exception {

    public CoverNotFoundException() {
        super("No cover found");
    }

    public CoverNotFoundException(long editionId) {
        super("No cover found with edition id: " + editionId);
    }
}
