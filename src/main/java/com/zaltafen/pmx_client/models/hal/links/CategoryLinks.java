package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * The "_links" of a category: its covers list ("editions", as in the profile), the next page of
 * that list and its image.
 */
public class CategoryLinks {
    /**
     * The exceptions below name these JSON keys, not the field names, so the messages match what
     * the server sent.
     */
    @SerializedName("editions")
    private JsonHalLink mCoversLink;
    @SerializedName("next")
    private JsonHalLink mNextCoversLink;
    @SerializedName("image")
    private JsonHalLink mImageLink;

    /**
     * Throws rather than returning null when the category JSON had no "editions" link.
     */
    public String getCoversUrl() throws LinkNotInJsonException {
        if (mCoversLink == null)
            throw new LinkNotInJsonException("editions");
        return mCoversLink.getUrl();
    }

    /**
     * Throws rather than returning null when no "next" link was sent.
     */
    public String getNextCoversUrl() throws LinkNotInJsonException {
        if (mNextCoversLink == null)
            throw new LinkNotInJsonException("next");
        return mNextCoversLink.getUrl();
    }

    public String getImageUrl() throws LinkNotInJsonException {
        if (mImageLink == null)
            throw new LinkNotInJsonException("image");
        return mImageLink.getUrl();
    }
}
