package com.zaltafen.pmx_client.exceptions;

import com.zaltafen.pmx_client.models.edition.Page;

/**
 * Thrown when no bookmark is stored for a page or bookmark id.
 */
public class BookmarkNotFoundException extends Exception {

    public BookmarkNotFoundException() {
        super("No bookmark found");
    }

    /**
     * page must not be null, since its id is read for the message.
     */
    public BookmarkNotFoundException(Page page) {
        super("No bookmark found for page with id: " + page.mId);
    }
}
