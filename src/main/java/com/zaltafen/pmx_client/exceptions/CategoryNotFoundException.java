package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no category is stored with the given id.
 */
public class CategoryNotFoundException extends Exception {

    public CategoryNotFoundException(long categoryId) {
        super("No category found with id: " + categoryId);
    }
}
