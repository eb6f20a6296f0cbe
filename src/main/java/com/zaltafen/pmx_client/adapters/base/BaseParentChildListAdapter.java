package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.views.ParentChildListItemLayout;

/**
 * List of one level of a tree: the first row is the parent node, the rows below are its children.
 * One node of the tree is selected.
 * <ul>
 * <li>Tapping a child selects it; a child with children of its own becomes the new parent row.</li>
 * <li>Tapping the parent row selects it; when it is selected already, the list goes one level up
 * and selects the node above.</li>
 * </ul>
 * Each row holds a {@link ParentChildListItemLayout} (the container view id given to the
 * constructor) whose colour shows the selected row, the parent row and the child rows.
 */
public abstract class BaseParentChildListAdapter<T extends AbstractNodeData> extends BaseAdapter {

    private static final int PARENT_ITEM_POSITION = 0;

    protected Context mContext;
    private int mContainerViewId;
    private TreeNode<T> mParentNode;
    private TreeNode<T> mSelectedNode;

    /**
     * @param containerViewId id of the {@link ParentChildListItemLayout} inside the row layout
     * @param startNode the selected node; the list shows its children, or its siblings when it has
     *                  none
     */
    public BaseParentChildListAdapter(Context context, int containerViewId, TreeNode<T> startNode) {
        mContext = context;
        mContainerViewId = containerViewId;
        mSelectedNode = startNode;
        // A start node without children gets its parent as the parent row, so it appears among its
        // siblings. A root without children is its own parent row, with no rows below.
        mParentNode = startNode.mChildren.isEmpty() && startNode.mParent != null ? startNode.mParent : startNode;
    }

    @Override
    public int getCount() {
        // Always at least 1, for the parent row.
        return 1 + mParentNode.mChildren.size();
    }

    @Override
    public TreeNode<T> getItem(int position) {
        // Child rows start at position 1.
        return position == PARENT_ITEM_POSITION ? mParentNode : mParentNode.mChildren.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).mData.getId();
    }

    public TreeNode<T> getSelectedNode() {
        return mSelectedNode;
    }

    /**
     * Applies a tap on the row at the position (see the class comment) and redraws the list.
     */
    public void onItemClicked(int position) {
        TreeNode<T> node = getItem(position);
        // Going up needs a tap on the parent row while it is already selected. At the root, which
        // has no parent, the tap only keeps it selected.
        if (position == PARENT_ITEM_POSITION && node == mSelectedNode && node.mParent != null) {
            mParentNode = node.mParent;
            mSelectedNode = node.mParent;
        } else {
            mSelectedNode = node;
            // A child without children is selected, but the list keeps its level.
            if (!node.mChildren.isEmpty()) {
                mParentNode = node;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView != null ? convertView : inflateItemView(parent);
        TreeNode<T> node = getItem(position);
        bindItemView(itemView, node, position == PARENT_ITEM_POSITION);
        applySelectionState((ParentChildListItemLayout) itemView.findViewById(mContainerViewId), node, position);
        return itemView;
    }

    private void applySelectionState(ParentChildListItemLayout container, TreeNode<T> node, int position) {
        // Checked first, so a selected parent row shows as selected rather than as the parent row.
        if (node == mSelectedNode) {
            container.setListItemSelected();
        } else if (position == PARENT_ITEM_POSITION) {
            container.setParentItemUnselected();
        } else {
            container.setListItemUnselected();
        }
    }

    protected abstract View inflateItemView(ViewGroup parent);

    /**
     * @param isParentItem whether the row is the parent row at the top
     */
    protected abstract void bindItemView(View itemView, TreeNode<T> node, boolean isParentItem);
}
