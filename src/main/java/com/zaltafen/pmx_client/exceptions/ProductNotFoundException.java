package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when the app store knows no product with the given id.
 */
public class ProductNotFoundException extends Exception {

    public ProductNotFoundException(String productId) {
        super("No product found with id: " + productId);
    }
}
