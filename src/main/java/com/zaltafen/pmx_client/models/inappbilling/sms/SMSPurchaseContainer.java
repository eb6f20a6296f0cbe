package com.zaltafen.pmx_client.models.inappbilling.sms;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Body of an SMS purchase request: the edition to buy.
 */
public class SMSPurchaseContainer {
    @SerializedName("edition_id")
    private long mEditionId;

    public SMSPurchaseContainer(long editionId) {
        mEditionId = editionId;
    }

    /**
     * Gives {"edition_id": n}. The id is a primitive long, so it is always written, even when it
     * is 0.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
