package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

/**
 * Creates the device's account on the server. The server answers with the account and its auth
 * token, which {@link PersistUserCallable} stores; every later request carries it.
 */
public class AccountHelper {

    private static final String LOG_TAG = AccountHelper.class.getSimpleName();

    private AccountHelper() {
    }

    /**
     * The listener is called on the main thread.
     *
     * @param activity the screen that asks; the request itself needs only the application
     */
    public static void handleCreateAccountRequest(Activity activity, AccountCreationListener listener) {
        try {
            // The device information is sent as a JSON string in the request.
            ServerHelper.sendCreateAccountRequest(new DeviceInformation().toJsonString(),
                    createAccountRequestListener(listener));
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: handleCreateAccountRequest ::", e);
            listener.onAccountCreationFailed();
        }
    }

    private static RequestListener<Reader> createAccountRequestListener(final AccountCreationListener listener) {
        return new RequestListener<Reader>() {

            @Override
            public void onResponse(Reader response, int statusCode) {
                // The status code is not checked here. Parsing and storing alone decide between
                // success and failure.
                tryStoreAccount(response, listener);
            }

            @Override
            public void onResponseFailed(Exception e) {
                Log.e(LOG_TAG, ":: onResponseFailed ::", e);
                listener.onAccountCreationFailed();
            }
        };
    }

    private static void tryStoreAccount(Reader response, AccountCreationListener listener) {
        try {
            storeAccount(response);
            // Called only after the user is stored, so the listener can rely on the auth token
            // being present.
            listener.onAccountCreatedOrUpdated();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryStoreAccount ::", e);
            listener.onAccountCreationFailed();
        }
    }

    private static void storeAccount(Reader response) throws Exception {
        User user = GsonHelper.parseUserFromReader(response);
        // call() runs directly on the current thread, not through an executor.
        new PersistUserCallable(user).call();
    }
}
