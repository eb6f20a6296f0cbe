package com.zaltafen.pmx_client.listener;

/**
 * Told whether the device account could be created or updated.
 */
public interface AccountCreationListener {
    /**
     * This covers both a newly created and an updated account.
     */
    void onAccountCreatedOrUpdated();

    void onAccountCreationFailed();
}
