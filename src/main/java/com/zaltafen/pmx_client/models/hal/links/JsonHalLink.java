package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

import java.util.Map;

/**
 * One link of a HAL "_links" object: {"href": "url"}.
 */
public class JsonHalLink {
    @SerializedName("href")
    private String mUrl;

    /**
     * Null if the link object had no "href".
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * The URL of the named link of a "_links" object read as a map.
     */
    public static String getUrl(Map<String, JsonHalLink> links, String linkName) throws LinkNotInJsonException {
        // A null map, as from an absent "_links", is reported as a missing link rather than
        // failing with a NullPointerException.
        JsonHalLink link = links == null ? null : links.get(linkName);
        if (link == null)
            throw new LinkNotInJsonException(linkName);
        return link.getUrl();
    }
}
