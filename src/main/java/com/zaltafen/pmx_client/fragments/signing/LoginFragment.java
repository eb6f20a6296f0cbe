/*
 * Login screen built on the shared signing fragment. initViews wires a login button and, unless
 * the fragment came from instantiateWithoutRegisterButton, a register button. A login click checks
 * the network and validates input, then shows a progress dialog, clears two cached ETags and sends
 * the email and password as JSON to ServerHelper, passing this fragment along. Any exception on
 * that path dismisses the dialog and toasts the exception's message. The register button only
 * posts a ShowRegisterFragmentEvent on the shared bus, and the email field is prefilled from
 * stored preferences.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ShowRegisterFragmentEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ETagCache;

public class LoginFragment extends BaseSigningFragment {

    public static final String LOG_TAG = LoginFragment.class.getSimpleName();

    /**
     * Decides whether the register button is shown and which label the tap_login event carries; it
     * is changed only by the factory, right after construction and before any views exist.
     */
    private boolean mIsRegisterButtonVisible = true;

    public LoginFragment() {
        super(R.layout.login_fragment_layout);
    }

    public static LoginFragment instantiateWithoutRegisterButton() {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.mIsRegisterButtonVisible = false;
        return loginFragment;
    }


    @Override
    protected void initViews(View root) {
        super.initViews(root);
        initLoginButton(root);
        initRegisterButtonIfNeeded(root);
    }

    private void initLoginButton(View root) {
        View button = root.findViewById(R.id.login_fragment_login_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Catches exceptions from ETag removal, JSON building or sending. The dialog may
                // already be showing at that point, so it is dismissed before the message is
                // toasted.
                try {
                    loginUserIfNetwork();
                } catch (Exception e) {
                    ProgressDialogHelper.dismiss();
                    toastLong(e.getMessage());
                }
            }
        });
    }

    private void loginUserIfNetwork() throws Exception {
        if (NetworkHelper.isNetworkAvailable()) {
            loginUser();
        } else {
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    private void loginUser() throws Exception {
        // Invalid input stops here, so no dialog is shown and no analytics event is logged.
        if (isInputValid()) {
            ProgressDialogHelper.show(mContext, false);
            sendLoginUserRequest();
            // Logged only after the request call returns, so an exception while sending skips it.
            // With the register button visible the label is kiosk; without it the label is reader.
            FlurryHelper.logEvent("tap_login", mIsRegisterButtonVisible ? "kiosk" : "reader");
        }
    }

    private void sendLoginUserRequest() throws Exception {
        // Runs before the user object is built, so an exception here means no request is sent.
        removeImportantEtags();
        User user = new User(getString(mEmail), mPassword.getText().toString());
        ServerHelper.sendLoginUserRequest(user.toJsonString(), this);
    }

    private void removeImportantEtags() throws Exception {
        ETagCache.removeETag(ServerUrlHolder.getLoginUrl());
        ETagCache.removeETag(ServerUrlHolder.getBaseServerUrl());
    }

    private void initRegisterButtonIfNeeded(View root) {
        if (mIsRegisterButtonVisible) {
            initRegisterButton(root);
        }
    }

    private void initRegisterButton(View root) {
        View button = root.findViewById(R.id.login_fragment_register_button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBusProvider.getInstance().post(new ShowRegisterFragmentEvent());
            }
        });
    }

    @Override
    protected void showSuccessToast() {
        toastLong(R.string.toast_login_success);
    }

    @Override
    protected void showFailToast() {
        toastLong(R.string.toast_login_failed);
    }

    @Override
    protected void initEmailInput(View root) {
        super.initEmailInput(root);
        String email = PreferencesHelper.getUserEmail();
        // emails of temporary accounts are not prefilled
        if (email != null && !email.contains("tmp")) {
            mEmail.setText(email);
        }
    }
}
