/*
 * Subclasses pass their form layout, supply the two toasts, validate with isInputValid and send
 * their request with this fragment as its RequestListener. The response arrives in onResponse or
 * onResponseFailed. Both paths end by dismissing the shared progress dialog and the fragment's own
 * one. So the form's spinner goes away whether the request, the parsing or the storing failed.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ValidationHelper;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

/**
 * Email and password form whose request (login or registration) answers with the user. On success
 * the user is stored, marked as logged in and UserRequestSuccessEvent is posted.
 */
public abstract class BaseSigningFragment extends BaseFragment implements RequestListener<Reader> {

    private static final String LOG_TAG = BaseSigningFragment.class.getSimpleName();

    private final int mLayoutResId;

    protected EditText mEmail;
    protected EditText mPassword;

    public BaseSigningFragment(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(mLayoutResId, container, false);
        initViews(root);
        return root;
    }

    protected void initViews(View root) {
        initEmailInput(root);
        initPasswordInput(root);
    }

    protected void initEmailInput(View root) {
        mEmail = (EditText) root.findViewById(R.id.signing_input_email);
    }

    private void initPasswordInput(View root) {
        mPassword = (EditText) root.findViewById(R.id.signing_input_password);
    }

    protected abstract void showSuccessToast();

    protected abstract void showFailToast();

    /**
     * Every field is checked, so each empty one shows its error.
     */
    protected boolean isInputValid() {
        String emptyError = getString(R.string.error_text_input_empty);
        boolean valid = ValidationHelper.isFilled(mEmail, emptyError);
        // The non-short-circuit &= keeps the password check running after a failed email check.
        valid &= ValidationHelper.isFilled(mPassword, emptyError);
        return valid;
    }

    /**
     * Overloads the inherited getString(int) to read a field's current text as a String.
     */
    protected String getString(EditText editText) {
        return editText.getText().toString();
    }

    @Override
    public void onResponse(Reader response, int statusCode) {
        // Any exception from parsing, storing or posting ends in the fail toast. The logged-in
        // flag is set only after parsing and storing, so a failure in either leaves the user
        // logged out.
        try {
            handleUserResponse(response);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: onResponse ::", e);
            showFailToast();
        }
        dismissProgressDialogs();
    }

    private void handleUserResponse(Reader response) throws Exception {
        User user = GsonHelper.parseUserFromReader(response);
        // Stored before the flag is set, so the flag is never turned on for a user whose storing
        // threw.
        new PersistUserCallable(user).call();
        PreferencesHelper.setUserIsLoggedIn(true);
        showSuccessToast();
        // Posted last, so subscribers such as the signing dialog act only once the user is stored
        // and flagged.
        EventBusProvider.getInstance().post(new UserRequestSuccessEvent());
    }

    @Override
    public void onResponseFailed(Exception e) {
        Log.w(LOG_TAG, ":: onResponseFailed :: " + e.getMessage());
        showFailToast();
        dismissProgressDialogs();
    }

    /**
     * LoginFragment shows the shared progress dialog, RegisterFragment its own one.
     */
    private void dismissProgressDialogs() {
        ProgressDialogHelper.dismiss();
        dismissProgressDialog();
    }
}
