/*
 * The register flag given to show is kept in the arguments, so it survives recreation.
 * createFragment reads it to choose the login form with or without its register button. The bus
 * subscriptions then swap in RegisterFragment or dismiss the whole dialog.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.fragments.base.BaseHostDialogFragment;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.ShowRegisterFragmentEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;

/**
 * Dialog that shows the login form and, on ShowRegisterFragmentEvent, the registration form in its
 * place. It closes once a login or registration succeeded.
 */
public class SigningDialogFragment extends BaseHostDialogFragment {

    private static final String TAG = "signing_dialog";
    private static final String BUNDLE_KEY_REGISTER_BUTTON_VISIBLE = "bundle_key_register_button_visible";

    public static void show(FragmentActivity activity, boolean isRegisterButtonVisible) {
        SigningDialogFragment dialog = new SigningDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_REGISTER_BUTTON_VISIBLE, isRegisterButtonVisible);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    protected Fragment createFragment() {
        // True gives the plain LoginFragment with its register button, false the variant built
        // without it.
        if (getArguments().getBoolean(BUNDLE_KEY_REGISTER_BUTTON_VISIBLE)) {
            return new LoginFragment();
        }
        return LoginFragment.instantiateWithoutRegisterButton();
    }

    /**
     * Listens to the bus only while resumed, like the activities.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs the register in onResume, so the dialog receives no bus events while it is paused.
        EventBusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onShowRegisterFragment(ShowRegisterFragmentEvent event) {
        // Replaces the login form inside this same dialog. No back stack entry is added, so back
        // then closes the dialog rather than returning to login.
        showFragment(new RegisterFragment());
    }

    @Subscribe
    public void onUserRequestSuccess(UserRequestSuccessEvent event) {
        // Closes the host dialog and, with it, whichever signing form it shows.
        dismiss();
    }
}
