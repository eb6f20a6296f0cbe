/*
 * Holds the HAL "_links" entries of a profile response as Gson fills them, and exposes each one as
 * a URL string. Every getter checks that its link was present in the JSON. If it was absent, the
 * getter throws LinkNotInJsonException naming that link, so callers learn which entry was missing
 * instead of receiving null.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Wrapper around Json Hal Links: Model to retrieve links from json
 */
public class ProfileLinks {
    /**
     * Filled from the JSON key "editions" and returned by getCoversUrl.
     */
    @SerializedName("editions")
        private JsonHalLink mCoversLink;
    
    @SerializedName("icon")
        private JsonHalLink mIconLink;
    @SerializedName("vouchers")
        private JsonHalLink mVouchersLink;
    /**
     * Filled from "push_tokens" and returned by getGCMRegisterIdUrl.
     */
    @SerializedName("push_tokens")
    private JsonHalLink mGCMRegisterIdLink;
    
    @SerializedName("search")
        private JsonHalLink mSearchLink;
    
    @SerializedName("promotions")
        private JsonHalLink mPromotionLink;
   
    

    /**
     * Only null is checked; for a present link the result is whatever JsonHalLink.getUrl returns.
     */
    public String getIconUrl() throws LinkNotInJsonException {
        if (mIconLink == null)
            throw new LinkNotInJsonException("icon");
        return mIconLink.getUrl();
    }
    
    public String getCoversUrl() throws LinkNotInJsonException {
        if (mCoversLink == null)
            throw new LinkNotInJsonException("covers");
        return mCoversLink.getUrl();
    }
    

    public String getVouchersUrl() throws LinkNotInJsonException {
        if (mVouchersLink == null)
            throw new LinkNotInJsonException("vouchers");
        return mVouchersLink.getUrl();
    }
    
     public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        if (mGCMRegisterIdLink == null)
            throw new LinkNotInJsonException("push_tokens");
        return mGCMRegisterIdLink.getUrl();
    }
    
    
    public String getSearchUrl() throws LinkNotInJsonException {
        if (mSearchLink == null)
            throw new LinkNotInJsonException("search");
        return mSearchLink.getUrl();
    }
    
    public String getPromotionUrl() throws LinkNotInJsonException {
        if (mPromotionLink == null)
            throw new LinkNotInJsonException("promotion");
        return mPromotionLink.getUrl();
    }
    
}
