package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when a tree holds no node with the wanted id.
 */
public class NodeNotFoundException extends Exception {

    public NodeNotFoundException() {
        super("No node found");
    }
}
