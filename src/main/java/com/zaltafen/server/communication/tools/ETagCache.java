package com.zaltafen.server.communication.tools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ETags of the last responses, by request URL. A request to a URL with an ETag is sent with
 * If-None-Match, so an unchanged resource comes back as 304. Removing the ETag of a URL forces
 * its next response to carry the full body. Null URLs are ignored.
 */
public class ETagCache {

    /**
     * ConcurrentHashMap takes neither null keys nor null values, hence the null checks below.
     */
    private static final Map<String, String> sETags = new ConcurrentHashMap<String, String>();

    private ETagCache() {
    }

    public static String getETag(String url) {
        // ConcurrentHashMap.get(null) would throw, so a null URL reads as having no ETag.
        return url == null ? null : sETags.get(url);
    }

    public static void putETag(String url, String eTag) {
        // A null ETag leaves any older ETag of that URL in place.
        if (url != null && eTag != null) {
            sETags.put(url, eTag);
        }
    }

    public static void removeETag(String url) {
        if (url != null) {
            sETags.remove(url);
        }
    }

    /**
     * Tests call this to start each run with no ETags.
     */
    public static void removeAllETags() {
        sETags.clear();
    }
}
