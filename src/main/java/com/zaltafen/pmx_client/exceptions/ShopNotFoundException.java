package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no shop is stored for an edition.
 */
public class ShopNotFoundException extends Exception {

    public ShopNotFoundException(long editionId) {
        super("No shop found for edition with id: " + editionId);
    }
}
