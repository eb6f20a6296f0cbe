package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * The "_links" of an SMS purchase response; "self" is polled for the purchase status.
 */
public class SMSPurchaseResponseLinks {
    @SerializedName("self")
    private JsonHalLink mSelfLink;

    /**
     * Throws rather than returning null when the response carried no "self" link.
     */
    public String getSelfUrl() throws LinkNotInJsonException {
        if (mSelfLink == null)
            throw new LinkNotInJsonException("self");
        return mSelfLink.getUrl();
    }
}
