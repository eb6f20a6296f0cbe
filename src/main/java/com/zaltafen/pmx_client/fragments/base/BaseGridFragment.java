package com.zaltafen.pmx_client.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Base of the fragments built around one grid: inflates the given layout, finds the grid in it
 * and receives the grid's item clicks and long clicks.
 */
public abstract class BaseGridFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	protected GridView mGridView;

	private final int mLayoutResId;
	private final int mGridViewId;

	/**
	 * The layout must hold a GridView with gridViewId. Otherwise initGridView fails on the cast or
	 * on the null view.
	 */
	public BaseGridFragment(int layoutResId, int gridViewId) {
		mLayoutResId = layoutResId;
		mGridViewId = gridViewId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(mLayoutResId, container, false);
		initViews(layout);
		return layout;
	}

	/**
	 * Subclasses add their views after calling super; mGridView is set when it returns.
	 */
	protected void initViews(View layout) {
		initGridView(layout);
	}

	protected void initGridView(View layout) {
		mGridView = (GridView) layout.findViewById(mGridViewId);
		// The fragment receives both clicks and long clicks itself, so subclasses must implement
		// both.
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
	}
}
