package com.zaltafen.pmx_client.listener;

import android.view.View;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.adapters.base.BaseParentChildListAdapter;
import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.TreeNode;

/**
 * Row click listener of a parent-child list: lets the adapter apply the tap (select, go down or
 * up), then reports the tapped node.
 */
public class ParentChildItemClickHandler<T extends AbstractNodeData> implements AdapterView.OnItemClickListener {

    private BaseParentChildListAdapter<T> mAdapter;
    private OnItemClickListener<T> mListener;

    public ParentChildItemClickHandler(BaseParentChildListAdapter<T> adapter, OnItemClickListener<T> listener) {
        mAdapter = adapter;
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read before the adapter handles the click, since going down or up can change what sits
        // at this position.
        TreeNode<T> node = mAdapter.getItem(position);
        mAdapter.onItemClicked(position);
        // The listener gets the node that was tapped, not the one now at this position.
        mListener.onItemClick(parent, view, position, node);
    }

    public interface OnItemClickListener<T extends AbstractNodeData> {

        void onItemClick(AdapterView<?> parent, View view, int position, TreeNode<T> node);
    }
}
