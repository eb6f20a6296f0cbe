package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when an expected fragment is not there.
 */
public class FragmentNotFoundException extends Exception {

    public FragmentNotFoundException(String message) {
        super(message);
    }
}
