/*
 * Holds one page of covers as the server returns it, with its page number, page count and links;
 * getNextUrl reads the next page's URL from the links map.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.links.JsonHalLink;

import java.util.List;
import java.util.Map;

/**
 * One page of a covers list; the last page has no "next" link.
 */
public class CoversContainer {
    @SerializedName("covers")
    private List<Cover> mCovers;
    @SerializedName("current_page")
    public int mCurrentPageNumber;
    @SerializedName("total_pages")
    public int mTotalPages;

    @SerializedName("_links")
    private Map<String, JsonHalLink> mLinks;

    public List<Cover> getCovers() {
        return mCovers;
    }

    /**
     * Throws LinkNotInJsonException when _links or its "next" entry is absent, as on the last
     * page.
     */
    public String getNextUrl() throws LinkNotInJsonException {
        return JsonHalLink.getUrl(mLinks, "next");
    }
}
