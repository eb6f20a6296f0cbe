/*
 * Gson model of the server's reply to an SMS purchase: id, TAN, short number and status, plus HAL
 * links from which only the self URL is read.
 */
package com.zaltafen.pmx_client.models.inappbilling.sms;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.links.SMSPurchaseResponseLinks;

public class SMSPurchaseResponse {
    @SerializedName("id")
    public long mId;
    @SerializedName("tan")
    public long mTan;
    @SerializedName("shortnumber")
    public long mShortNumber;
    @SerializedName("status")
    public String mStatus;
    
    @SerializedName("_links")
    private SMSPurchaseResponseLinks mLinks;
	
	/**
	 * Throws LinkNotInJsonException("self") when the reply had no "_links" object.
	 */
	public String getSelfUrl() throws LinkNotInJsonException {
        if (mLinks == null)
            throw new LinkNotInJsonException("self");
        return mLinks.getSelfUrl();
    }
  
}
