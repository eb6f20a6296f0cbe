/*
 * Inflates and binds the rows of one level of the category tree in the left menu. Each row shows
 * the category title and an arrow icon, chosen by whether the node is shown as the parent row and
 * by its place in the tree. The base class is given the container view id and the starting node.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseParentChildListAdapter;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.views.IconView;

/**
 * One category tree of the left menu. A parent row that can go up shows a back arrow, a child with
 * sub-categories a forward arrow.
 */
public class CategoryParentChildListAdapter extends BaseParentChildListAdapter<Category> {

    public CategoryParentChildListAdapter(Context context, int containerViewId, TreeNode<Category> startNode) {
        super(context, containerViewId, startNode);
    }

    @Override
    protected View inflateItemView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.category_menu_item, parent, false);
    }

    @Override
    protected void bindItemView(View itemView, TreeNode<Category> node, boolean isParentItem) {
        ((TextView) itemView.findViewById(R.id.category_menu_item_title)).setText(node.mData.getTitle());
        IconView icon = (IconView) itemView.findViewById(R.id.category_menu_item_icon);
        // For example, a root node shown as the parent row has mParent null and gets no back
        // arrow. A leaf child has no children and gets no forward arrow. Both cases fall to the
        // else branch.
        if (isParentItem && node.mParent != null) {
            icon.setIcon(R.string.icon_arrow_left);
        } else if (!isParentItem && !node.mChildren.isEmpty()) {
            icon.setIcon(R.string.icon_arrow_right);
        } else {
            // The empty text makes sure no arrow glyph stays on a row that needs none.
            icon.setText("");
        }
    }
}
