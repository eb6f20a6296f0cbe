package com.zaltafen.pmx_client.models;

/**
 * A model object that is known by its id.
 */
public abstract class AbstractDataObject {

    /**
     * TreeNode keys its nodes by this id, so ids within one tree must be unique.
     */
    public abstract long getId();
}
