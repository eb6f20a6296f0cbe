package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the grid adapters whose image cells can be deleted: holds the items and the delete mode.
 * Entering or leaving delete mode redraws the cells, which then show or hide their delete marker.
 *
 * @param <Item> the model shown by one cell
 */
public abstract class BaseDeletableImageAdapter<Item> extends BaseAdapter {

    protected final Context mContext;
    protected final LayoutInflater mInflater;

    private List<Item> mItems = new ArrayList<>();
    private boolean mIsInDeleteMode;

    protected BaseDeletableImageAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    protected void setItems(List<Item> items) {
        // Does not redraw; subclasses call notifyDataSetChanged after it.
        mItems = items;
    }

    protected List<Item> getItems() {
        // Returns the list itself, not a copy.
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions, so ids are not stable: after a change the same id may belong to another item.
        return position;
    }

    public boolean isInDeleteMode() {
        return mIsInDeleteMode;
    }

    public void enableDeleteMode() {
        mIsInDeleteMode = true;
        // Redraws every cell so each one can show or hide its marker.
        notifyDataSetChanged();
    }

    public void disableDeleteMode() {
        mIsInDeleteMode = false;
        notifyDataSetChanged();
    }

    /**
     * The marker shows only in delete mode and only on cells whose item can be deleted.
     */
    protected void handleDeleteMarkerVisibility(View deleteMarker, boolean isDeletable) {
        deleteMarker.setVisibility(mIsInDeleteMode && isDeletable ? View.VISIBLE : View.GONE);
    }
}
