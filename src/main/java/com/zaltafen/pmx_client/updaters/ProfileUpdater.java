/*
 * Fetches the profile from the server's base URL and stores it through PersistProfileResponseTask.
 * Every outcome reaches the listener by the base class's usual path.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistProfileResponseTask;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;

/**
 * Fetches the profile, which the server serves at its base URL, and stores it with
 * {@link PersistProfileResponseTask}.
 */
public class ProfileUpdater extends BaseUpdater<Profile> {

    public ProfileUpdater(UpdateListener<Profile> updateListener) {
        super(updateListener);
    }

    public void requestUpdate() {
        try {
            // If the base URL cannot be obtained, BaseServerUrlException is caught and no request
            // is sent. The running flag is never set, and the listener gets onResponseFailed with
            // the exception's message.
            requestUpdate(ServerUrlHolder.getBaseServerUrl());
        } catch (BaseServerUrlException e) {
            handleUrlMissing(e);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<Profile> createPersistTask(BaseTask.TaskListener<Profile> taskListener) {
        return new PersistProfileResponseTask(taskListener);
    }
}
