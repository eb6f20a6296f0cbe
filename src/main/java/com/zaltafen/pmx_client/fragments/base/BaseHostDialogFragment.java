/*
 * Subclasses supply the first fragment through createFragment, which onCreateView puts into the
 * host container through the child fragment manager. showFragment swaps it later without a back
 * stack entry, so back still closes the whole dialog.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;

/**
 * Dialog without a title that shows one fragment; back or a tap outside closes it.
 */
public abstract class BaseHostDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.launcher_host_dialog, container, false);
		// Only on first creation: after a recreation the child fragment manager restores the shown
		// fragment itself, so adding one here would stack a second copy.
		if (savedInstanceState == null) {
			showFragment(createFragment());
		}
		return root;
	}

	protected abstract Fragment createFragment();

	/**
	 * Replaces the shown fragment.
	 */
	protected void showFragment(Fragment fragment) {
		getChildFragmentManager().beginTransaction()
				.replace(R.id.host_dialog_container, fragment)
				.commit();
	}
}
