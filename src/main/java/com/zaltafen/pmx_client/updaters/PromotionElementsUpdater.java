/*
 * Fetches the promotion elements from the URL held by ServerUrlHolder and stores them through
 * PersistPromotionsResponseTask, which replaces the stored elements as a whole.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistPromotionsResponseTask;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

/**
 * Fetches the promotions the profile links to and stores them with
 * {@link PersistPromotionsResponseTask}.
 */
public class PromotionElementsUpdater extends BaseUpdater<PromotionsContainer> {

    public PromotionElementsUpdater(UpdateListener<PromotionsContainer> updateListener) {
        super(updateListener);
    }

    public void requestUpdate() {
        try {
            // Throws ApiNotInitializedException when the server API has not been set up yet. In
            // that case no request goes out, the running flag is never set, and the listener gets
            // onResponseFailed through handleUrlMissing.
            requestUpdate(ServerUrlHolder.getPromotionUrl());
        } catch (ApiNotInitializedException e) {
            handleUrlMissing(e);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<PromotionsContainer> createPersistTask(
            BaseTask.TaskListener<PromotionsContainer> taskListener) {
        return new PersistPromotionsResponseTask(taskListener);
    }
}
