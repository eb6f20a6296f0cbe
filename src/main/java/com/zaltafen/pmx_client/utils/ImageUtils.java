package com.zaltafen.pmx_client.utils;

import android.net.Uri;

/**
 * Builds image urls of the content server.
 */
public final class ImageUtils {

    private static final String QUERY_PARAMETER_WIDTH = "width";

    private ImageUtils() {
    }

    /**
     * @return the url of the same image scaled by the server to the given width in pixels, e.g.
     * {@code http://host/pages/7.jpg?width=100}
     */
    public static String getSizedImageUrlByWidth(String imageUrl, int width) {
        return Uri.parse(imageUrl).buildUpon()
                .appendQueryParameter(QUERY_PARAMETER_WIDTH, String.valueOf(width))
                .build()
                .toString();
    }
}
