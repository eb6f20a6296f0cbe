package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no (matching) page is stored.
 */
public class PageNotFoundException extends Exception {

    public PageNotFoundException() {
        super("No page found");
    }

    public PageNotFoundException(long pageId) {
        super("No page found with id: " + pageId);
    }
}
