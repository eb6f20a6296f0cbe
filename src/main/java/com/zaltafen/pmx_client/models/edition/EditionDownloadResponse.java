package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.hal.links.JsonHalLink;

import java.util.Map;

/**
 * Answer to the edition request of a cover: the edition's metadata and, as the "edition" link,
 * the URL of its edition JSON.
 */
public class EditionDownloadResponse {
    @SerializedName("meta_data")
    private EditionMetaData mMetaData;

    @SerializedName("_links")
    private Map<String, JsonHalLink> mLinks;

    public EditionMetaData getMetaData() throws DataNotInJsonException {
        // Missing metadata throws instead of returning null.
        if (mMetaData == null)
            throw new DataNotInJsonException("meta_data");
        return mMetaData;
    }

    public String getEditionJsonUrl() throws DataNotInJsonException {
        // A missing links map and a missing "edition" link are treated alike.
        JsonHalLink editionLink = mLinks == null ? null : mLinks.get("edition");
        if (editionLink == null)
            throw new DataNotInJsonException("edition");
        return editionLink.getUrl();
    }
}
