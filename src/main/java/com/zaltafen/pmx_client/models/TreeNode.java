package com.zaltafen.pmx_client.models;

import com.zaltafen.pmx_client.exceptions.NodeNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Node of a tree of data objects, e.g. the category tree of the left menu.
 */
public class TreeNode<T extends AbstractNodeData> {

    public T mData;
    public TreeNode<T> mParent;
    /**
     * Public and mutable; addChild keeps mParent in step, and a direct add to this list does not.
     */
    public List<TreeNode<T>> mChildren = new ArrayList<>();

    public TreeNode(T data) {
        mData = data;
    }

    /**
     * Builds the trees of the given objects by their parent ids. Children keep the order of the
     * given list; an object whose parent is not in the list becomes a root.
     *
     * @return the root nodes
     */
    public static <T extends AbstractNodeData> List<TreeNode<T>> createTrees(List<T> dataObjects) {
        Map<Long, TreeNode<T>> nodesById = new HashMap<>();
        // The first pass creates every node, so a parent that comes later in the list is still
        // found.
        for (T data : dataObjects) {
            nodesById.put(data.getId(), new TreeNode<>(data));
        }

        List<TreeNode<T>> rootNodes = new ArrayList<>();
        for (T data : dataObjects) {
            TreeNode<T> node = nodesById.get(data.getId());
            // A parent id missing from the list makes the node a root, like a null parent id.
            TreeNode<T> parent = data.getParentId() == null ? null : nodesById.get(data.getParentId());
            if (parent == null) {
                rootNodes.add(node);
            } else {
                parent.addChild(node);
            }
        }
        return rootNodes;
    }

    public void addChild(TreeNode<T> child) {
        child.mParent = this;
        mChildren.add(child);
    }

    /**
     * Searches this node and its subtree.
     */
    public TreeNode<T> getNodeById(long id) throws NodeNotFoundException {
        TreeNode<T> node = findNode(id);
        if (node == null) {
            throw new NodeNotFoundException();
        }
        return node;
    }

    private TreeNode<T> findNode(long id) {
        // Depth-first, this node before its children, so the first match found is returned.
        if (mData.getId() == id) {
            return this;
        }
        for (TreeNode<T> child : mChildren) {
            TreeNode<T> node = child.findNode(id);
            if (node != null) {
                return node;
            }
        }
        return null;
    }
}
