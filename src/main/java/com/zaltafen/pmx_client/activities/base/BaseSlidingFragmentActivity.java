package com.zaltafen.pmx_client.activities.base;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.views.CustomProgressDialog;

/**
 * Base of the activities that lie above a SlidingMenu: one progress dialog per activity and the
 * registration on the event bus.
 */
public abstract class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

	private CustomProgressDialog mProgressDialog;

	/**
	 * Shows the activity's progress dialog. A call while it is already showing keeps that one, so
	 * dialogs never stack.
	 */
	protected void showProgressDialog() {
		// The dialog is made on the first show and kept, so later shows reuse it.
		if (mProgressDialog == null) {
			mProgressDialog = new CustomProgressDialog(this);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * Does nothing when the dialog was never made or is already hidden.
	 */
	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	protected void tryRegisterEventBus() {
		EventBusProvider.tryRegister(this);
	}

	protected void tryUnregisterEventBus() {
		EventBusProvider.tryUnregister(this);
	}

	/**
	 * A dialog still showing would outlive its window.
	 */
	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy, while the window still exists.
		dismissProgressDialog();
		super.onDestroy();
	}
}
