package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no topic is stored for a category.
 */
public class TopicNotFoundException extends Exception {

    public TopicNotFoundException(long categoryId) {
        super("No topic found for category with id: " + categoryId);
    }
}
