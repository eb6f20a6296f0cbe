/*
 * Routes grid item clicks to a normal handler or a delete handler, depending on whether the
 * subclass's image adapter is in delete mode, and lets a long click switch that mode. Each entry
 * point re-reads the adapter from getGridAdapter() into mGridAdapter before using it. Switching
 * mode first updates the adapter and then posts an enable or disable event on the shared event
 * bus.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.view.View;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EnableDeleteModeEvent;

/**
 * base class for fragments with a grid view,
 * where image delete feature can be enabled
 */
public abstract class BaseDeletableGridFragment<Item> extends BaseGridFragment {
	/**
	 * Holds the adapter from the latest getGridAdapter() lookup, refreshed by each click, toggle,
	 * enable and disable call.
	 */
	private BaseDeletableImageAdapter<Item> mGridAdapter;

	public BaseDeletableGridFragment(int layoutResId, int gridViewId) {
		super(layoutResId, gridViewId);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mGridAdapter = getGridAdapter();
		handleClickOnItem(position);
	}

	/**
	 * Relies on onItemClick having just refreshed mGridAdapter; position indexes that adapter's
	 * items.
	 */
	private void handleClickOnItem(int position) {
		Item clickedItem = mGridAdapter.getItem(position);
		handleClickRegardingDeleteMode(clickedItem);
	}

	private void handleClickRegardingDeleteMode(Item clickedItem) {
		if (mGridAdapter.isInDeleteMode()) {
			onItemClickToDelete(clickedItem);
		} else {
			onItemClick(clickedItem);
		}
	}

	public abstract BaseDeletableImageAdapter<Item> getGridAdapter();

	public abstract void onItemClick(Item clickedItem);

	public abstract void onItemClickToDelete(Item clickedItem);

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		toggleDeleteMode();
		// Returning true marks the long click as consumed.
		return true;
	}

	public void toggleDeleteMode() {
		mGridAdapter = getGridAdapter();

		if (mGridAdapter.isInDeleteMode()) {
			disableDeleteMode();
		} else {
			enableDeleteMode();
		}
	}

	public void disableDeleteMode() {
		mGridAdapter = getGridAdapter();

		// With no adapter yet, both the mode change and the event are skipped.
		if (mGridAdapter != null) {
			mGridAdapter.disableDeleteMode();
			EventBusProvider.getInstance().post(new DisableDeleteModeEvent());
		}
	}

	protected void enableDeleteMode() {
		mGridAdapter = getGridAdapter();

		if (mGridAdapter != null) {
			mGridAdapter.enableDeleteMode();
			EventBusProvider.getInstance().post(new EnableDeleteModeEvent());
		}
	}
}
