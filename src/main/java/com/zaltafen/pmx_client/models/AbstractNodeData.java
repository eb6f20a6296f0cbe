package com.zaltafen.pmx_client.models;

/**
 * Data of a {@link TreeNode}: the parent id places it in the tree, position and title show it.
 */
public abstract class AbstractNodeData extends AbstractDataObject {

    /**
     * @return the id of the parent, or null for a root
     */
    public abstract Long getParentId();

    /**
     * TreeNode does not sort by this; children keep the order of the given list.
     */
    public abstract int getPosition();

    public abstract String getTitle();
}
