/*
 * Opens a host dialog whose single content is the default UserSubscriptionsFragment, created when
 * the dialog first builds its view.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zaltafen.pmx_client.fragments.base.BaseHostDialogFragment;

/**
 * Dialog with the user's subscriptions.
 */
public class UserSubscriptionsDialogFragment extends BaseHostDialogFragment {

    /**
     * The tag under which the dialog is added to the activity's fragment manager.
     */
    private static final String TAG = "user_subscriptions_dialog";

    public static void show(FragmentActivity activity) {
        new UserSubscriptionsDialogFragment().show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    protected Fragment createFragment() {
        return UserSubscriptionsFragment.instantiateDefault(getActivity());
    }
}
