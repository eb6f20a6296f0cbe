/*
 * Registration screen built on the shared signing fragment, adding a password-confirm field and a
 * register button. A click checks the network, then validates the base fields plus the confirm
 * field. If validation passes, it shows the progress dialog and clears old field errors. It then
 * removes cached ETags for the registration and base URLs and sends the email and password as JSON
 * to ServerHelper, passing this fragment along. An exception toasts its message and dismisses the
 * dialog.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.view.View;
import android.widget.EditText;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ValidationHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ETagCache;

public class RegisterFragment extends BaseSigningFragment {

    public final static String LOG_TAG = RegisterFragment.class.getSimpleName();

    private EditText mPasswordConfirm;

    public RegisterFragment() {
        super(R.layout.register_fragment_layout);
    }

    @Override
    protected void showSuccessToast() {
        toastLong(R.string.toast_register_success);
    }

    @Override
    protected void showFailToast() {
        toastLong(R.string.toast_register_failed);
    }


    @Override
    protected void initViews(View root) {
        super.initViews(root);
        initPasswordConfirm(root);
        initRegisterButton(root);
    }

    private void initPasswordConfirm(View root) {
        mPasswordConfirm = (EditText) root.findViewById(R.id.signing_input_password_confirm);
    }

    private void initRegisterButton(View root) {
        View button = root.findViewById(R.id.register_fragment_register_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickRegisterButton();
            }
        });
    }

    private void onClickRegisterButton() {
        try {
            registerUserIfNetwork();
        } catch (Exception e) {
            toastLong(e.getMessage());
            dismissProgressDialog();
        }
    }

    private void registerUserIfNetwork() throws Exception {
        if (NetworkHelper.isNetworkAvailable()) {
            registerUser();
        } else {
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    /**
     * Public, but it needs initViews to have run first, because validation and error clearing both
     * use mPasswordConfirm.
     */
    public void registerUser() throws Exception {
        if (isInputValid()) {
            showProgressDialog();
            sendRegisterUserRequest();
        }
    }

    @Override
    protected boolean isInputValid() {
        // The &= operator does not short-circuit, so every check runs and each failing field gets
        // its error. For example, a bad email together with an empty confirm field marks both
        // fields at once.
        boolean valid = super.isInputValid();
        valid &= ValidationHelper.isFilled(mPasswordConfirm, getString(R.string.error_text_input_empty));
        valid &= ValidationHelper.isPasswordMatching(mPassword, mPasswordConfirm, getString(R.string.error_password_not_match));
        return valid;
    }

    private void sendRegisterUserRequest() throws Exception {
        // Runs only after validation has passed, so it removes errors left from earlier attempts;
        // the password field's error is not cleared here.
        clearErrorMessages();
        removeImportantEtags();
        User user = new User(getString(mEmail), getString(mPassword));
        ServerHelper.sendRegisterUserRequest(user.toJsonString(), this);
    }

    private void clearErrorMessages() {
        mEmail.setError(null);
        mPasswordConfirm.setError(null);
    }

    private void removeImportantEtags() throws Exception {
        ETagCache.removeETag(ServerUrlHolder.getRegistrationUrl());
        ETagCache.removeETag(ServerUrlHolder.getBaseServerUrl());
    }


}
