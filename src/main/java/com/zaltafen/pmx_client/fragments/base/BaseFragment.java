package com.zaltafen.pmx_client.fragments.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.views.CustomProgressDialog;

/**
 * Base of the app's fragments: the activity as mContext, toasts, a progress dialog and the
 * registration on the event bus.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * The activity the fragment is attached to, set before onCreateView.
	 */
	protected Context mContext;

	/**
	 * This is created on the first show and then reused, so the fragment has at most one dialog.
	 */
	private CustomProgressDialog mProgressDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Dialogs and toasts built with mContext use the activity, so they need the fragment
		// attached.
		mContext = activity;
	}

	/**
	 * The dialog belongs to the activity's window, so it goes with the fragment.
	 */
	@Override
	public void onDestroy() {
		dismissOwnProgressDialog();
		super.onDestroy();
	}

	protected void tryRegisterEventBus() {
		EventBusProvider.tryRegister(this);
	}

	protected void tryUnregisterEventBus() {
		EventBusProvider.tryUnregister(this);
	}

	protected void toastShort(int stringResId) {
		// This is the only toast built on mContext. The toastLong variants go through Toaster
		// instead.
		Toast.makeText(mContext, stringResId, Toast.LENGTH_SHORT).show();
	}

	protected void toastLong(int stringResId) {
		Toaster.toastLong(stringResId);
	}

	protected void toastLong(int stringResId, String formatArg) {
		Toaster.toastLong(stringResId, formatArg);
	}

	protected void toastLong(String text) {
		Toaster.toastLong(text);
	}

	/**
	 * Shows the fragment's progress dialog; a call while it is showing keeps that one.
	 */
	protected void showProgressDialog() {
		if (mProgressDialog == null) {
			// The dialog is created with the activity, so the first show needs the fragment
			// attached.
			mProgressDialog = new CustomProgressDialog(mContext);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	protected void dismissProgressDialog() {
		dismissOwnProgressDialog();
	}

	// Subclasses may show progress elsewhere and override the protected methods; the own dialog
	// is still closed on destroy.
	private void dismissOwnProgressDialog() {
		// Closing before any show, or closing twice, does nothing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	protected boolean isProgressDialogShowing() {
		return mProgressDialog != null && mProgressDialog.isShowing();
	}
}
