package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no matching category selection is stored.
 */
public class CategorySelectionNotFoundException extends Exception {

    public CategorySelectionNotFoundException() {
        super("No category selection found");
    }
}
