package com.zaltafen.pmx_client.enums;

/**
 * What an in-app purchase buys; it picks the server endpoint and the analytics event.
 */
public enum PurchaseType {
    /**
     * Persisted or compared by name, so renaming a constant changes what matches.
     */
    COVER,
    SUBSCRIPTION
}
