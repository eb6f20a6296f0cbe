package com.zaltafen.pmx_client.callables.persistence;

import android.text.TextUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import java.util.concurrent.Callable;

/**
 * Stores the account the server answered with: its email and auth token in the preferences, its
 * subscriptions in place of the stored ones. An answer without a token keeps the stored token.
 */
public class PersistUserCallable implements Callable<Void> {

    private User mUser;

    public PersistUserCallable(User user) {
        mUser = user;
    }

    @Override
    public Void call() throws Exception {
        // The email is written as the answer gives it.
        PreferencesHelper.setUserEmail(mUser.mEmail);
        // A null or empty token leaves the stored token as it is.
        if (!TextUtils.isEmpty(mUser.mAuthToken)) {
            PreferencesHelper.setAuthToken(mUser.mAuthToken);
        }
        replaceSubscriptions();
        return null;
    }

    private void replaceSubscriptions() {
        RuntimeExceptionDao<Subscription, Integer> subscriptionsDao =
                DatabaseAdapter.getInstance().getSubscriptionsDao();
        // All stored subscriptions are deleted first, even when the answer has none. A null list
        // therefore leaves no subscription stored.
        subscriptionsDao.delete(subscriptionsDao.queryForAll());
        if (mUser.mSubscriptions != null) {
            for (Subscription subscription : mUser.mSubscriptions) {
                // create, not createOrUpdate, is enough, because the table was emptied above.
                subscriptionsDao.create(subscription);
            }
        }
    }
}
