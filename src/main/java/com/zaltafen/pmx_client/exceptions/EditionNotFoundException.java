package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no edition is stored for an id or a page.
 */
public class EditionNotFoundException extends Exception {

    public EditionNotFoundException() {
        super("No edition found");
    }

    public EditionNotFoundException(long editionId) {
        super("No edition found with id: " + editionId);
    }
}
