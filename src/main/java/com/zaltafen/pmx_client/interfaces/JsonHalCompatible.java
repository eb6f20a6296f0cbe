package com.zaltafen.pmx_client.interfaces;

/**
 * A model parsed from HAL JSON, whose URLs come from its "_links" object. The parser calls
 * {@link #initUrlsFromJsonHalLinks()} once the object is read.
 */
public interface JsonHalCompatible {

    /**
     * Implementations derive their URL fields from the parsed links here.
     */
    void initUrlsFromJsonHalLinks();
}
